package com.zalvelor.app

private suspend fun deleteAccountDevice(api: ApiClient, device: AccountDevice): Account? {
    api.deleteDevice(device.hwid)
    // Always null; a deletion gives the caller no account.
    return null
}
