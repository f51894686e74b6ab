package com.zalvelor.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

@Composable
private fun rememberElapsed(sinceMillis: Long): String {
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Tick once per second so the elapsed time keeps updating.
    LaunchedEffect(sinceMillis) {
        while (true) {
            now = System.currentTimeMillis()
            delay(1000)
        }
    }
    // Clamped so a clock set back, or a start time in the future, shows 00:00:00 rather than
    // negative digits.
    val s = ((now - sinceMillis) / 1000).coerceAtLeast(0)

    // Hours do not wrap at 24; 3725 s gives "01:02:05" and 90000 s gives "25:00:00".
    return "%02d:%02d:%02d".format(
        Locale.ROOT,
        s / 3600,
        (s / 60) % 60,
        s % 60
    )
}

@Composable
private fun UsageCard(subscription: Subscription) {
    val palette = LocalPalette.current
    val used = subscription.usedBytes
    val total = subscription.totalBytes
    val expire = subscription.expireEpochSeconds

    // The card is hidden when neither usage nor expiry is known; a total alone is not enough to
    // show it.
    if (used == null && expire == null) return

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(CardShape)
            .background(palette.card)
            .border(1.dp, palette.line, CardShape)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    )
    {
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        )
        {
            val left = when {
                used == null -> ""
                total != null -> "${gigabytes(used)} из ${gigabytes(total)}"
                else -> "Использовано ${gigabytes(used)}"
            }

            Text(
                text = left,
                modifier = Modifier.weight(1f),
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )

            if (expire != null) {
                val date = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM)
                    .format(Date(expire * 1000))

                Text(
                    text = "до $date",
                    color = palette.muted,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }

        if (used != null && total != null) {
            // Usage over the quota is clamped to a full bar.
            val fraction = ((used.toFloat() / total)).coerceIn(0f, 1f)
            // Above 90% the bar switches to the danger colour, e.g. 9.5 of 10 GB.
            val barColor = if (fraction > 0.9f) palette.danger else palette.accent

            LinearProgressIndicator(
                progress = { fraction },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(6.dp)
                    .clip(CircleShape),
                color = barColor,
                trackColor = palette.line,
                gapSize = 0.dp,
                drawStopIndicator = {}
            )
        }
    }
}
