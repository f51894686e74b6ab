package com.zalvelor.app

/** Устройство аккаунта. hwid — идентификатор устройства. */
data class AccountDevice(val hwid: String, val title: String)
