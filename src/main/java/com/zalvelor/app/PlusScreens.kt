package com.zalvelor.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver lets this lambda be passed directly as Button content.
 */
private val loginLabel: @Composable RowScope.() -> Unit = { Text("Войти в аккаунт") }
