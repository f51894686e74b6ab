/*
 * Holds one stored subscription: its source URL, optional title, usage and expiry, refresh timing,
 * and servers.
 */
package com.zalvelor.app

data class Subscription(
    val url: String,
    val title: String?,
    val usedBytes: Long?,
    val totalBytes: Long?,
    val expireEpochSeconds: Long?,
    val updateIntervalHours: Int,
    val updatedAtMillis: Long,
    val servers: List<Server>,
)
