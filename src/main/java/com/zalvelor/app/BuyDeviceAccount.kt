package com.zalvelor.app

/**
 * Returns the account the server reports after the device purchase.
 */
private suspend fun buyDeviceAccount(api: ApiClient): Account = api.buyDevice()
