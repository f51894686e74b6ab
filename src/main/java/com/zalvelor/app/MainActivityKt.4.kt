package com.zalvelor.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Builds the scrollable list content of the main screen: header, owl block,
// error line, account or usage card, server actions and the server rows.
fun LazyListScope.mainScreenContent(
    subscription: Subscription,
    account: Account?,
    state: VpnState,
    server: Server?,
    accountInfo: Int?,
    palette: Palette,
    pings: Map<String, String?>,
    pinging: Boolean,
    refreshing: Boolean,
    errorText: String?,
    onOwl: () -> Unit,
    onDisconnect: () -> Unit,
    onOpenAccount: () -> Unit,
    onOpenSettings: () -> Unit,
    onPing: () -> Unit,
    onRefresh: () -> Unit,
    onSelectServer: (Server?) -> Unit,
) {
    item {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The title takes the remaining width and is cut to one line. This keeps the account
            // and settings buttons visible when the name is long.
            Text(
                subscription.title ?: "ZalveLor Plus",
                modifier = Modifier.weight(1f),
                fontSize = 20.sp,
                fontWeight = FontWeight.ExtraBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            if (account != null) {
                TextButton(onClick = onOpenAccount) {
                    Text("Аккаунт", fontWeight = FontWeight.SemiBold)
                }
            }
            IconTile(R.drawable.ic_settings, "Настройки", onOpenSettings)
        }
    }
    item { OwlBlock(state, server, onOwl, onDisconnect) }

    // The error row is added only when there is text, so no empty gap appears.
    if (errorText != null) {
        item {
            Text(
                errorText,
                modifier = Modifier.fillMaxWidth(),
                color = palette.danger,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
        }
    }

    // This slot always holds one card: the account card when signed in, otherwise the usage card.
    item {
        val acc = account
        if (acc != null) {
            AccountCard(acc, accountInfo, onOpenAccount)
        } else {
            UsageCard(subscription)
        }
    }

    item {
        Row(
            modifier = Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Серверы", modifier = Modifier.weight(1f), fontSize = 15.sp, fontWeight = FontWeight.Bold)
            // The button is disabled while a ping runs, so repeated taps cannot start a second
            // check. The label shows the progress instead.
            SmallAction(
                R.drawable.ic_ping, if (pinging) "Проверка…" else "Пинг",
                enabled = !pinging, onClick = onPing,
            )
            // Refresh follows the same rule: it stays disabled and shows loading text until
            // refreshing is false.
            SmallAction(
                R.drawable.ic_refresh, if (refreshing) "Загрузка…" else "Обновить",
                enabled = !refreshing, onClick = onRefresh,
            )
        }
    }

    // Each server row is keyed by its name, so rows keep their state when the list is refreshed.
    // Compose requires unique keys, so two servers with the same name would make the list throw.
    items(subscription.servers, key = { it.name }) { s ->
        serverRow(s, subscription.servers, server, pings, pinging, state, onSelectServer)
    }
}
