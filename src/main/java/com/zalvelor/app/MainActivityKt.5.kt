package com.zalvelor.app

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun OwlBlock(
    state: VpnState,
    server: Server,
    onConnect: () -> Unit,
    onDisconnect: () -> Unit,
) {
    val p = LocalPalette.current
    val connected = state is VpnState.Connected
    val busy = state is VpnState.Connecting
    // The transition runs in every state, but its value only matters while connecting.
    val pulse = rememberInfiniteTransition(label = "glow")
    val glow by pulse.animateFloat(
        initialValue = 0.35f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(900), RepeatMode.Reverse), label = "glow",
    )
    // Failed falls through to else, so a failed attempt shows no glow, the same as Disconnected.
    val glowAlpha = when {
        connected -> 0.55f
        // glow swings between 0.35 and 1, so while connecting the alpha pulses from about 0.19 to
        // 0.55, taking 900 ms each way.
        busy -> 0.55f * glow
        else -> 0f
    }
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The 24 dp margin on each side of the button is the only room the glow has to show.
        Box(Modifier.size(280.dp), contentAlignment = Alignment.Center) {
            // Мягкое свечение за кнопкой.
            Canvas(Modifier.fillMaxSize()) {
                if (glowAlpha > 0f) {
                    // The 280 dp box gives a radius of 140 dp, and the colour is solid up to 98
                    // dp. The 232 dp button covers 116 dp, so only a ring fading from 116 to 140
                    // dp shows.
                    drawCircle(Brush.radialGradient(
                        0.7f to p.accent.copy(alpha = glowAlpha),
                        1f to Color.Transparent,
                        radius = size.minDimension / 2f,
                    ))
                }
            }
            // Taps are ignored while connecting, so connect can't be started twice. Failed and
            // Disconnected both call onConnect.
            Box(
                Modifier
                    .size(232.dp)
                    .clip(CircleShape)
                    .background(DarkPalette.bg)
                    .border(3.dp, if (connected || busy) p.accent else p.line, CircleShape)
                    .clickable(enabled = !busy) { if (connected) onDisconnect() else onConnect() },
                contentAlignment = Alignment.Center,
            ) {
                // Лого обрезано по кругу (ContentScale.Crop) и чуть увеличено.
                // Пока нет ни подключения, ни попытки подключиться — в чёрно-белом.
                Image(
                    painter = painterResource(R.drawable.logo),
                    contentDescription = if (connected) "Отключить VPN" else "Подключить VPN",
                    modifier = Modifier.fillMaxSize().graphicsLayer { scaleX = 1.24f; scaleY = 1.24f },
                    contentScale = ContentScale.Crop,
                    colorFilter = if (connected || busy) null
                        else ColorFilter.colorMatrix(ColorMatrix(GREYSCALE)),
                )
                if (busy) {
                    CircularProgressIndicator(
                        Modifier.size(72.dp), color = p.accent,
                    )
                }
            }
        }
        Text(
            when (state) {
                // This when has no else branch, so a new VpnState subtype must be handled here and
                // in the subtitle below for this to compile.
                VpnState.Disconnected -> "Отключено"
                VpnState.Connecting -> "Подключение…"
                is VpnState.Connected -> "Защищено"
                is VpnState.Failed -> "Ошибка подключения"
            },
            color = when (state) {
                is VpnState.Connected -> p.accent
                is VpnState.Failed -> p.danger
                else -> p.text
            },
            fontSize = 24.sp, fontWeight = FontWeight.ExtraBold,
        )
        Text(
            when (state) {
                is VpnState.Connected ->
                    "${title(server).name} · ${rememberElapsed(state.sinceMillis)}"
                is VpnState.Failed -> state.message
                VpnState.Connecting -> title(server).name
                VpnState.Disconnected -> "Нажмите на сову, чтобы подключиться"
            },
            color = p.muted, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        // The speed line is composed only while connected.
        if (connected) SpeedLine()
    }
}
