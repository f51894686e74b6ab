/*
 * Holds the network, domain and package lists that parse has already validated.
 */
package com.zalvelor.app

data class RuLists(
    val ips: List<String>,
    val domains: List<String>,
    val apps: List<String>,
)
