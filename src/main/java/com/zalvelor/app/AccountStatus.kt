package com.zalvelor.app

// ─── Аккаунт (e-mail вход, пополняемый баланс) ───

enum class AccountStatus { NONE, TRIAL, PAID, EXPIRED }
