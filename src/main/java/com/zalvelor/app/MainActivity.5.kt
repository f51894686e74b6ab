package com.zalvelor.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Draws one selectable server entry: its flag, name, transport label,
// and a delay, no-response or progress indicator.
@Composable
fun ServerRow(
    server: Server,
    selected: Boolean,
    measured: Boolean,
    delay: Long?,
    pinging: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val palette = localPalette.current

    // Recomputed only when the name changes, and the subtitle only when the outbound changes.
    // Other server fields do not refresh these values.
    val title = remember(server.name) { title(server) }
    val subtitle = remember(server.outbound) { transportLabel(server) }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(cardShape)
            .background(palette.card)
            .border(
                width = if (selected) 2.dp else 1.dp,
                color = if (selected) palette.accent else palette.line,
                shape = cardShape,
            )
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The gap is added only together with a flag, so flagless rows start flush with the name.
        title.flag?.let { flag ->
            Text(flag, fontSize = 24.sp)
            Spacer(Modifier.width(12.dp))
        }
        // Takes all leftover width so the indicator stays at the end. Long names are cut to one
        // line.
        Column(Modifier.weight(1f)) {
            Text(
                text = title.name,
                fontWeight = FontWeight.Bold,
                fontSize = 15.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (subtitle.isNotEmpty()) {
                Text(
                    text = subtitle,
                    color = palette.muted,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        // Order matters: a known delay wins over every other state, a finished measurement with no
        // delay means no response, and the spinner shows only while nothing has been measured yet.
        // When none of these hold, nothing is drawn here.
        when {
            delay != null -> Text(
                text = "$delay мс",
                color = palette.accent,
                fontWeight = FontWeight.Bold,
                fontSize = 13.sp,
            )
            measured -> Text(
                text = "нет ответа",
                color = palette.danger,
                fontWeight = FontWeight.SemiBold,
                fontSize = 12.sp,
            )
            pinging -> CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                strokeWidth = 2.dp,
            )
        }
    }
}
