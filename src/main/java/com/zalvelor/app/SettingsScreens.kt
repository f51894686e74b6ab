package com.zalvelor.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Clears the busy flag in every outcome, and shows RuListsException messages instead of throwing.
 */
private suspend fun runRuListsUpdate(
    context: Context,
    rulistsStatus: MutableState<String>,
    rulistsMessage: MutableState<String?>,
    rulistsBusy: MutableState<Boolean>,
) {
    try {
        val updated = withContext(Dispatchers.IO) { RoutingLists.update(context) }
        rulistsStatus.value = withContext(Dispatchers.IO) { RoutingLists.loadStatusText(context) }
        rulistsMessage.value = if (updated)
            "Обновлено. Переподключитесь к VPN"
        else
            "Уже самая свежая версия"
    } catch (e: RuListsException) {
        rulistsMessage.value = e.message
    } finally {
        // This also runs when something other than RuListsException is thrown, so the busy flag
        // never stays set.
        rulistsBusy.value = false
    }
}
