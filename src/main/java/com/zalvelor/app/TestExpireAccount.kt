package com.zalvelor.app

/**
 * Returns the account the server reports after the test expiry call.
 */
private suspend fun testExpireAccount(api: ApiClient): Account = api.testExpire()
