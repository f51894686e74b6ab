/*
 * Defines the app's dark and light color palettes, a composition local that carries the active
 * one, the Manrope font family, two corner shapes, and three small composable controls styled from
 * them. Each control reads LocalPalette.current when it composes and takes all its colors from it,
 * so switching themes means providing a different palette above these controls. All three controls
 * clip to ControlShape, so their fill and click ripple share the same rounded outline.
 */
package com.zalvelor.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Dark palette. */
val DarkPalette = Palette(
    bg = Color(0xFF0A0510),
    card = Color(0xFF141820),
    line = Color(0xFF27323A),
    text = Color(0xFFF1F5F5),
    muted = Color(0xFFA9B6BA),
    accent = Color(0xFF19D3C5),
    onAccent = Color(0xFF06201E),
    danger = Color(0xFFFF6B6B),
    isLight = false,
)

/** Light palette. */
val LightPalette = Palette(
    bg = Color(0xFFF2F7F7),
    card = Color(0xFFFFFFFF),
    line = Color(0xFFD5E0E1),
    text = Color(0xFF0E1A1C),
    muted = Color(0xFF526266),
    accent = Color(0xFF007F76),
    onAccent = Color(0xFFFFFFFF),
    danger = Color(0xFFC62828),
    isLight = true,
)

/**
 * With no CompositionLocalProvider above, readers get DarkPalette. Because the local is static,
 * providing a new palette recomposes the whole subtree under the provider, not only the
 * composables that read it.
 */
val LocalPalette = staticCompositionLocalOf { DarkPalette }

/**
 * Manrope, built from the bundled variable font R.font.manrope at weights
 * 500..800, each with a matching weight variation setting.
 */
val Manrope = FontFamily(
    listOf(500, 600, 700, 800).map { w ->
        Font(
            resId = R.font.manrope,
            weight = FontWeight(w),
            variationSettings = FontVariation.Settings(FontVariation.weight(w)),
        )
    },
)

/** Corner shape for cards. */
val CardShape = RoundedCornerShape(16.dp)

/** Corner shape for controls (icon tiles, small actions, primary button). */
val ControlShape = RoundedCornerShape(14.dp)

/** Icon-only action button; the label is used as click label and content description. */
@Composable
fun IconTile(@androidx.annotation.DrawableRes icon: Int, label: String, onClick: () -> Unit) {
    val p = LocalPalette.current
    // clip comes before background and clickable so the fill and the ripple both stay inside the
    // rounded corners; the border is drawn with the same shape to match.
    Box(
        Modifier
            .size(44.dp)
            .clip(ControlShape)
            .background(p.card)
            .border(1.dp, p.line, ControlShape)
            .clickable(onClick = onClick, onClickLabel = label),
        contentAlignment = Alignment.Center,
    ) {
        // The label is reused as the content description because the tile shows no text, so screen
        // readers would otherwise have nothing to announce.
        Icon(
            painter = painterResource(icon),
            contentDescription = label,
            modifier = Modifier.size(20.dp),
            tint = p.muted,
        )
    }
}

/** Small icon + label action chip. */
@Composable
fun SmallAction(
    @androidx.annotation.DrawableRes icon: Int,
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val p = LocalPalette.current
    // clickable comes before padding, so the whole 44dp-high chip, including its 12dp side
    // padding, is the touch target.
    Row(
        Modifier
            .height(44.dp)
            .clip(ControlShape)
            .background(p.card)
            .border(1.dp, p.line, ControlShape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Content description is null because the Text beside it already names the action; the
        // icon is decorative here.
        Icon(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = p.accent,
        )
        // Colors here do not depend on enabled; only clickability does.
        Text(label, color = p.text, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

/** Primary action — full-width button, accent-filled when enabled. */
@Composable
fun PrimaryButton(text: String, enabled: Boolean, onClick: () -> Unit) {
    val p = LocalPalette.current
    // When disabled, the fill falls back to the line color and clicks are turned off, so the
    // button is visibly inert.
    Box(
        Modifier
            .fillMaxWidth()
            .height(54.dp)
            .clip(ControlShape)
            .background(if (enabled) p.accent else p.line)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The text color tracks the fill: onAccent on the accent fill, muted on the line-colored
        // fill.
        Text(
            text,
            color = if (enabled) p.onAccent else p.muted,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
