/*
 * Moves the blocking subscription load onto the IO dispatcher and suspends the caller until it
 * finishes.
 */
package com.zalvelor.app

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadSubscription(context: Context, url: String): Subscription =
    withContext(Dispatchers.IO) { SubscriptionLoader.load(context, url) }
