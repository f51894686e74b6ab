package com.zalvelor.app

import android.content.Context

/**
 * Suspends until the loader returns; must be called from a coroutine.
 */
suspend fun loadSubscription(context: Context, url: String): Subscription = SubscriptionLoader.load(context, url)
