/*
 * Snapshot of one account built from a server reply; active holds only for TRIAL or PAID, never
 * NONE or EXPIRED.
 */
package com.zalvelor.app

data class Account(
    val email: String,
    val panelUsername: String?,
    val status: AccountStatus,
    val balanceRub: Int,
    val expiresAtMillis: Long,
    val deviceLimit: Int,
    val subscriptionUrl: String?,
    val trialAvailable: Boolean,
    val renewalRub: Int,
    val extraDeviceRub: Int?,
) {
    val active: Boolean get() = status == AccountStatus.TRIAL || status == AccountStatus.PAID
}
