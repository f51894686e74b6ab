package com.zalvelor.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

class MainScreenItemContent(
    private val items: List<Any?>,
    private val selectedServer: Server,
    private val pings: Map<String, Long?>,
    private val pinging: Boolean,
    private val vpnState: VpnState,
    private val onSelect: (Server) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty: Int
        // Scope state unknown: 4 marks it changed, 2 unchanged.
        if ((changed and 6) == 0) {
            dirty =
                changed or (if (composer.changed(scope)) 4 else 2)
        } else {
            dirty = changed
        }
        // Index state unknown: 32 marks it changed, 16 unchanged.
        if (((changed and 48) == 0)) {
            dirty =
                dirty or (if (composer.changed(index)) 32 else 16)
        }
        // The row is skipped only when nothing is reported changed and no forced run is requested.
        if (composer.shouldExecute((dirty and 147) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // Every item must be a Server, otherwise this cast throws.
            val server = this.items[index] as Server
            composer.startReplaceGroup(-580075431)
            sourceInformation(composer, "CN(server)*560@21962L20,553@21631L366:MainActivity.kt#3iuiuy")
            // Matched by name, so two servers with the same name would both show as selected.
            val isSelected: Boolean = server.name == this.selectedServer.name
            // Kept apart from ping because a name may map to null.
            val hasPing: Boolean = this.pings.containsKey(server.name)
            val ping: Long? = this.pings[server.name]
            val isPinging: Boolean = this.pinging
            // Rows can't be picked while a connection is in progress.
            val enabled: Boolean = this.vpnState !is VpnState.Connecting
            sourceInformationMarkerStart(composer, 812582128, "CC(remember):MainActivity.kt#9igjgp")
            val invalid: Boolean = composer.changed(this.onSelect) or composer.changedInstance(server)
            var rememberedValue = composer.rememberedValue()
            // The callback is rebuilt only when onSelect or server changes, so the row keeps the
            // same click handler across recompositions.
            if (invalid || rememberedValue === Composer.Empty) {
                rememberedValue = SelectServerAction(this.onSelect, server)
                composer.updateRememberedValue(rememberedValue)
            }
            val onClick = rememberedValue as () -> Unit
            sourceInformationMarkerEnd(composer)
            ServerRow(server, isSelected, hasPing, ping, isPinging, enabled, onClick, composer, Server.`$stable`)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
