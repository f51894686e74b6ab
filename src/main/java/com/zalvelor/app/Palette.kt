package com.zalvelor.app

import androidx.compose.ui.graphics.Color

/**
 * isLight records whether this is the light theme; the colors alone don't say.
 */
data class Palette(
    val bg: Color,
    val card: Color,
    val line: Color,
    val text: Color,
    val muted: Color,
    val accent: Color,
    val onAccent: Color,
    val danger: Color,
    val isLight: Boolean,
)
