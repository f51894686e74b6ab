package com.zalvelor.app

/**
 * The code goes to the server as given, with no local checks.
 */
private suspend fun redeemPromoCode(api: ApiClient, code: String): Account =
    api.redeemPromo(code)
