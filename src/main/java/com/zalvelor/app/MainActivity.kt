package com.zalvelor.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Private top-level vals are visible only in their own file, so this repeats the account-screen
 * label.
 */
private val mainCabinetLabel: @Composable RowScope.() -> Unit = { Text("Кабинет") }
private val subscriptionLinkLabel: @Composable () -> Unit = { Text("Ссылка подписки") }
private val insertLabel: @Composable RowScope.() -> Unit = { Text("Вставить") }
