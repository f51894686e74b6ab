package com.zalvelor.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle

class MainActivity : ComponentActivity() {
    /**
     * Runs on every stop, so a near-term check is requested each time the activity stops, not only
     * at launch.
     */
    override fun onStop() {
        super.onStop()
        SubscriptionCheckJob.scheduleSoon(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs again whenever the activity is recreated, not just on first launch.
        SubscriptionCheckJob.schedule(this)
        val storage = Storage(this)
        setContent {
            // The stored theme is read only when this state is first created. After that, this
            // state holds the theme, and the toggle writes it back to storage.
            var isLight by remember { mutableStateOf(storage.lightTheme) }
            val palette = if (isLight) lightPalette else darkPalette
            // Match the system bar style to the active theme.
            SideEffect {
                // SideEffect runs after every successful recomposition, so the bar style follows
                // each theme toggle.
                val style = if (isLight) {
                    // A zero colour is fully transparent, so neither bar gets a scrim over the
                    // edge-to-edge content.
                    SystemBarStyle.light(0, 0)
                } else {
                    SystemBarStyle.dark(0)
                }
                enableEdgeToEdge(style, style)
            }
            MaterialTheme(
                colorScheme = (if (isLight) lightColorScheme() else darkColorScheme()).copy(
                    primary = palette.accent,
                    background = palette.bg,
                    onBackground = palette.text,
                    surface = palette.card,
                    onSurface = palette.text,
                    error = palette.danger,
                ),
            ) {
                CompositionLocalProvider(LocalPalette provides palette) {
                    ProvideTextStyle(TextStyle(color = palette.text, fontFamily = Manrope)) {
                        Box(Modifier.fillMaxSize().background(palette.bg)) {
                            AppRoot(
                                storage = storage,
                                onThemeToggle = {
                                    isLight = it
                                    storage.lightTheme = it
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}
