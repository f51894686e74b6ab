package com.zalvelor.app

/**
 * Invalid outbound JSON is tolerated; transportLabel then returns an empty string.
 */
data class Server(
    val name: String,
    /** JSON outbound сервера. */
    val outbound: String,
)
