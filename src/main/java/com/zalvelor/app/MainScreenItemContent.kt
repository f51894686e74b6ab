/*
 * Builds each row from shared list state: the index picks the server, and selection and ping are
 * matched by server name before ServerRow draws it.
 */
package com.zalvelor.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

// One row of the main screen's server list: the server at the index, marked when selected.
class MainScreenItemContent(
    private val items: List<Server>,
    private val selectedServer: Server,
    private val pings: Map<String, Long?>,
    private val pinging: Boolean,
    private val vpnState: VpnState,
    private val onSelect: (Server) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val server = this.items[index]
        val isSelected: Boolean = server.name == this.selectedServer.name
        // Needed because pings[name] returns null both for a missing entry and for a stored null
        // ping.
        val hasPing: Boolean = this.pings.containsKey(server.name)
        val ping: Long? = this.pings[server.name]
        // Rows stay clickable except while the VPN is connecting.
        val enabled: Boolean = this.vpnState !is VpnState.Connecting
        val onClick = remember(this.onSelect, server) { SelectServerAction(this.onSelect, server) }
        ServerRow(server, isSelected, hasPing, ping, this.pinging, enabled, onClick)
    }
}
