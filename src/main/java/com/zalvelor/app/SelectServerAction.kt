/*
 * Binds one server to a selection callback as a no-argument click handler.
 */
package com.zalvelor.app

class SelectServerAction(
    private val onSelect: (Server) -> Unit,
    private val server: Server,
) : () -> Unit {
    override fun invoke() {
        onSelect(server)
    }
}
