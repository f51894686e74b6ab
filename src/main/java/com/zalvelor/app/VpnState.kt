package com.zalvelor.app

/** Состояние VPN-подключения, которое публикует ZalveLorService. */
sealed class VpnState {
    object Disconnected : VpnState()
    object Connecting : VpnState()
    data class Connected(val sinceMillis: Long) : VpnState()
    data class Failed(val message: String) : VpnState()
}
