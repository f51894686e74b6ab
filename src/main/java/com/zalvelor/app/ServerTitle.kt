/*
 * Holds a server's flag emoji, null when absent, and display name, as split by title.
 */
package com.zalvelor.app

data class ServerTitle(val flag: String?, val name: String)
