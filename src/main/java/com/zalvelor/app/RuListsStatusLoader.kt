/*
 * Wraps RoutingLists.status(context) as a suspend callable returning its status string.
 */
package com.zalvelor.app

import android.content.Context

internal class RuListsStatusLoader(private val context: Context) {
    suspend operator fun invoke(): String = RoutingLists.status(context)
}
