package com.zalvelor.app

// Пределы пополнения баланса, ₽.
const val MIN_TOP_UP_RUB = 10
/**
 * Top-up bounds in whole rubles, like the Int balance fields.
 */
const val MAX_TOP_UP_RUB = 50000
