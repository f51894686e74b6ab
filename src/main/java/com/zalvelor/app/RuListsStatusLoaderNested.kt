/*
 * Makes the same suspend RoutingLists.status(context) call as RuListsStatusLoader, bound to one
 * Context.
 */
package com.zalvelor.app

import android.content.Context

internal class RuListsStatusLoaderNested(private val context: Context) {
    suspend operator fun invoke(): String = RoutingLists.status(context)
}
