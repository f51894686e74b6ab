/*
 * Persists the app's settings and the current subscription in a private SharedPreferences file.
 * Each simple setting uses one key, the subscription is stored as a single JSON string, and the
 * routing mode is stored as its enum ordinal. Every write goes through apply(), which updates the
 * in-memory value at once and writes to disk in the background.
 */
package com.zalvelor.app

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

class Storage(context: Context) {
    /**
     * applicationContext keeps the preferences from holding on to a short-lived context.
     */
    private val prefs = context.applicationContext
        .getSharedPreferences("zalvelor", Context.MODE_PRIVATE)

    fun loadSubscription(): Subscription? {
        val raw = prefs.getString(KEY_SUBSCRIPTION, null) ?: return null
        // Malformed JSON or any missing required field (servers, url, or a server's name or
        // outbound) makes runCatching return null, the same as having no subscription.
        return runCatching {
            val obj = JSONObject(raw)
            val arr = obj.getJSONArray("servers")
            val url = obj.getString("url")
            val title = obj.optStringOrNull("title")
            val usedBytes = obj.optLongOrNull("used")
            val totalBytes = obj.optLongOrNull("total")
            val expireEpochSeconds = obj.optLongOrNull("expire")
            // Absent fields fall back to defaults: interval to 12 hours and updatedAt to 0.
            val updateIntervalHours = obj.optInt("interval", 12)
            val updatedAtMillis = obj.optLong("updatedAt")
            val servers = (0 until arr.length()).map { i ->
                val s = arr.getJSONObject(i)
                Server(s.getString("name"), s.getString("outbound"))
            }
            Subscription(
                url = url,
                title = title,
                usedBytes = usedBytes,
                totalBytes = totalBytes,
                expireEpochSeconds = expireEpochSeconds,
                updateIntervalHours = updateIntervalHours,
                updatedAtMillis = updatedAtMillis,
                servers = servers,
            )
        }.getOrNull()
    }

    fun saveSubscription(subscription: Subscription) {
        val arr = JSONArray()
        subscription.servers.forEach {
            arr.put(JSONObject().put("name", it.name).put("outbound", it.outbound))
        }
        // put with a null value removes the key, so a null title, used, total or expire is absent
        // from the JSON and is read back as null.
        val obj = JSONObject()
            .put("url", subscription.url)
            .put("title", subscription.title)
            .put("used", subscription.usedBytes)
            .put("total", subscription.totalBytes)
            .put("expire", subscription.expireEpochSeconds)
            .put("interval", subscription.updateIntervalHours)
            .put("updatedAt", subscription.updatedAtMillis)
            .put("servers", arr)
        prefs.edit().putString(KEY_SUBSCRIPTION, obj.toString()).apply()
    }

    fun removeSubscription() {
        // The selected server is removed along with the subscription, since it names a server from
        // that list.
        prefs.edit().remove(KEY_SUBSCRIPTION).remove(KEY_SELECTED).apply()
    }

    /**
     * Setting null removes the key, so the getter returns null again.
     */
    var selectedServer: String?
        get() = prefs.getString(KEY_SELECTED, null)
        set(value) = prefs.edit().putString(KEY_SELECTED, value).apply()

    var routingMode: RoutingMode
        get() {
            val modes = RoutingMode.values()
            // Reordering the enum constants would change what saved values mean. An unset key or
            // an index outside values() gives RUSSIA_DIRECT.
            val i = prefs.getInt(KEY_MODE, RoutingMode.RUSSIA_DIRECT.ordinal)
            return if (i in modes.indices) modes[i] else RoutingMode.RUSSIA_DIRECT
        }
        set(value) = prefs.edit().putInt(KEY_MODE, value.ordinal).apply()

    var bypassApps: Set<String>
        get() = prefs.getStringSet(KEY_BYPASS_APPS, emptySet()) ?: emptySet()
        set(value) = prefs.edit().putStringSet(KEY_BYPASS_APPS, value).apply()

    var vpnApps: Set<String>
        get() = prefs.getStringSet(KEY_VPN_APPS, emptySet()) ?: emptySet()
        set(value) = prefs.edit().putStringSet(KEY_VPN_APPS, value).apply()

    /** Сайты, обходящие VPN. */
    var directSites: String
        get() = prefs.getString(KEY_SITES, "") ?: ""
        set(value) = prefs.edit().putString(KEY_SITES, value).apply()

    var lightTheme: Boolean
        get() = prefs.getBoolean(KEY_LIGHT, false)
        set(value) = prefs.edit().putBoolean(KEY_LIGHT, value).apply()

    /**
     * isNull is true for a missing key and for JSON null, so both become null instead of
     * optString's empty string.
     */
    private fun JSONObject.optStringOrNull(key: String) =
        if (isNull(key)) null else optString(key)

    private fun JSONObject.optLongOrNull(key: String) =
        if (isNull(key)) null else optLong(key)

    private companion object {
        const val KEY_SUBSCRIPTION = "subscription"
        const val KEY_SELECTED = "selected_server"
        const val KEY_MODE = "routing_mode"
        const val KEY_BYPASS_APPS = "bypass_apps"
        const val KEY_VPN_APPS = "vpn_apps"
        const val KEY_SITES = "direct_sites"
        const val KEY_LIGHT = "light_theme"
    }
}
