/*
 * Wraps loadInstalledApps(context) as a suspend callable bound to one Context.
 */
package com.zalvelor.app

import android.content.Context

internal class AppsScreenLoadInstalledApps(private val context: Context) {
    suspend operator fun invoke(): List<InstalledApp> = loadInstalledApps(context)
}
