package com.zalvelor.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Plain lambdas fit text-field label slots and RowScope receivers fit Button content, so moving a
 * label between slots means changing its type.
 */
private val emailLabel: @Composable () -> Unit = { Text("Почта") }
private val codeFromEmailLabel: @Composable () -> Unit = { Text("Код из письма") }
private val cabinetLabel: @Composable RowScope.() -> Unit = { Text("Кабинет") }
private val logoutLabel: @Composable RowScope.() -> Unit = { Text("Выйти из аккаунта") }
private val unlinkLabel: @Composable RowScope.() -> Unit = { Text("Отвязать") }
private val promoCodeLabel: @Composable () -> Unit = { Text("Промокод") }
private val applyLabel: @Composable RowScope.() -> Unit = { Text("Применить") }
private val amountLabel: @Composable () -> Unit = { Text("Сумма, ₽") }
