/*
 * Wraps the account server's JSON HTTP API. Each public suspend method builds a JSON body, sends
 * it through call on the IO dispatcher, and maps the reply into Account, AccountDevice or
 * HistoryItem values. The Bearer token lives in the private plus_session preferences: verify
 * stores it, call attaches it while it is present, and logout, testReset or any HTTP 401 erase it.
 * So requestCode and then verify must run before the account methods, which otherwise go out
 * without an Authorization header. Server and network failures surface as ApiException.
 */
package com.zalvelor.app

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.OffsetDateTime

// Пределы пополнения баланса, ₽.
const val MIN_TOP_UP_RUB = 10
const val MAX_TOP_UP_RUB = 50000

/**
 * HTTP-клиент к серверу аккаунтов. Ходит по API напрямую.
 * Auth — Bearer-токен, который сервер возвращает при верификации кода.
 */
class ApiClient(context: Context) {

    /**
     * BASE_URL is a getter, so the system property is read again on every request and a change
     * applies from the next call.
     */
    private companion object {
        // The setting zalvelor.api points the client at another server (a local stand-in).
        val BASE_URL: String get() = System.getProperty("zalvelor.api") ?: "https://api.service.example"
        const val KEY_TOKEN = "token"
    }

    private val appContext = context.applicationContext
    /**
     * The token is read and written through these preferences rather than held in a field, so
     * every ApiClient built on the same application context shares one session.
     */
    private val prefs = appContext.getSharedPreferences("plus_session", Context.MODE_PRIVATE)

    /** Id устройства, который выдаёт SubscriptionLoader. */
    val deviceId: String by lazy { SubscriptionLoader.deviceId(appContext) }

    /**
     * This reads the preferences each time, so it turns false as soon as clearSession runs or call
     * sees a 401.
     */
    val hasSession: Boolean get() = token != null
    private var token: String?
        get() = prefs.getString(KEY_TOKEN, null)
        /**
         * apply() writes to disk asynchronously, but the in-memory preferences change at once, so
         * the next read sees the new value; null removes the key.
         */
        private set(v) { prefs.edit().putString(KEY_TOKEN, v).apply() }

    fun clearSession() { token = null }

    // — Auth —

    /** Если сервер отдал test_code в ответе — возвращает его, иначе null. */
    suspend fun requestCode(email: String, register: Boolean): String? {
        // The e-mail is trimmed here and in verify, so both requests name the same address.
        val body = JSONObject().put("email", email.trim())
            .put("purpose", if (register) "register" else "login")
        val res = call("POST", "/v1/auth/request-code", body) as JSONObject
        // optString gives an empty string when test_code is absent, and ifEmpty turns that into
        // null.
        return res.optString("test_code").ifEmpty { null }
    }

    suspend fun verify(email: String, code: String) {
        val body = JSONObject().put("email", email.trim()).put("code", code)
            .put("device_id", deviceId)
        // getString throws JSONException if the reply has no token; this line is outside call's
        // try, so that exception reaches the caller unchanged.
        val res = call("POST", "/v1/auth/verify", body) as JSONObject
        token = res.getString("token")
    }

    suspend fun logout() {
        // The session is cleared in finally, so the user is logged out locally even when the
        // request fails or the network is down.
        try { call("POST", "/v1/auth/logout") } finally { clearSession() }
    }

    // — Аккаунт —

    suspend fun me(): Account = parseAccount(call("GET", "/v1/me") as JSONObject)

    suspend fun startTrial(): Account {
        val body = JSONObject().put("device_id", deviceId)
        return parseAccount(call("POST", "/v1/trial", body) as JSONObject)
    }

    suspend fun redeemPromo(code: String): Account {
        val body = JSONObject().put("code", code.trim())
        return parseAccount(call("POST", "/v1/promo", body) as JSONObject)
    }

    // — Подписка —

    suspend fun renew(): Account = parseAccount(call("POST", "/v1/subscription/renew") as JSONObject)

    suspend fun buyDevice(): Account = parseAccount(call("POST", "/v1/devices/buy") as JSONObject)

    suspend fun devices(): List<AccountDevice> {
        // Для своего HWID подсказываем «это телефон» — юзер не гадает, какое устройство отвязывает.
        val arr = (call("GET", "/v1/devices") as JSONObject).getJSONArray("devices")
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            val hwid = o.getString("hwid")
            // The isNull check keeps a JSON null model from becoming the title; a missing, null or
            // empty model gives Устройство.
            var name = o.optString("model").takeIf { !o.isNull("model") && it.isNotEmpty() } ?: "Устройство"
            // deviceId is the id sent by verify and startTrial, so for example model A1 with this
            // phone's hwid becomes A1 · это телефон.
            if (hwid == deviceId) name += " · это телефон"
            AccountDevice(hwid = hwid, title = name)
        }
    }

    suspend fun deleteDevice(hwid: String) { call("DELETE", "/v1/devices/${hwid}") }

    suspend fun history(): List<HistoryItem> {
        val arr = (call("GET", "/v1/history") as JSONObject).getJSONArray("items")
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // Integer division turns kopeks into whole rubles, so 12345 kopeks show as 123.
            HistoryItem(
                kind = o.getString("kind"),
                amountRub = (o.getInt("amount_kopeks") / 100),
                atMillis = millis(o.getString("created_at")),
            )
        }
    }

    // — Тест-пополнение (тест-режим сервера) —

    suspend fun fakeTopUp(amountRub: Int): Account {
        // The server counts in kopeks, so 150 ₽ is sent as 15000.
        val body = JSONObject().put("amount_kopeks", amountRub * 100)
        val top = call("POST", "/v1/top-ups", body) as JSONObject
        // The top-up is created first, then confirmed by the id from that reply; the account in
        // the confirm reply is returned.
        return parseAccount(call("POST", "/v1/test/top-ups/${top.getString("id")}/confirm") as JSONObject)
    }

    suspend fun testExpire(): Account = parseAccount(call("POST", "/v1/test/expire") as JSONObject)

    /**
     * Unlike logout, the session is cleared only if the reset request succeeds.
     */
    suspend fun testReset() { call("POST", "/v1/test/reset"); clearSession() }

    // — транспорт —

    private fun parseAccount(j: JSONObject): Account {
        // Any status other than the three known strings maps to NONE, which makes active false.
        val status = when (j.getString("status")) {
            "trial" -> AccountStatus.TRIAL
            "paid" -> AccountStatus.PAID
            "expired" -> AccountStatus.EXPIRED
            else -> AccountStatus.NONE
        }
        // Kopek amounts are divided by 100 and truncated, so 99950 becomes 999; a null expires_at
        // becomes 0.
        return Account(
            email = j.getString("email"),
            panelUsername = if (j.isNull("panel_username")) null else j.getString("panel_username"),
            status = status,
            balanceRub = (j.getLong("balance_kopeks") / 100).toInt(),
            expiresAtMillis = if (j.isNull("expires_at")) 0L else millis(j.getString("expires_at")),
            deviceLimit = j.getInt("device_limit"),
            subscriptionUrl = if (j.isNull("subscription_url")) null else j.getString("subscription_url"),
            trialAvailable = j.getBoolean("trial_available"),
            renewalRub = (j.getLong("renewal_price_kopeks") / 100).toInt(),
            extraDeviceRub = if (j.isNull("extra_device_price_kopeks")) null
                else (j.getLong("extra_device_price_kopeks") / 100).toInt(),
        )
    }

    /**
     * Needs an ISO-8601 timestamp with an offset; other text throws DateTimeParseException, which
     * call does not catch.
     */
    private fun millis(iso: String): Long =
        OffsetDateTime.parse(iso).toInstant().toEpochMilli()

    /**
     * JSON-тело ответа. Возвращает JSONObject либо JSONArray. При HTTP 4xx/5xx
     * с JSON {code,message} бросает ApiException(message из бэкенда).
     * Сеть недоступна — ApiException("Нет связи...").
     */
    private suspend fun call(method: String, path: String, body: JSONObject? = null): Any =
        withContext(Dispatchers.IO) {
            val conn = (URL("$BASE_URL$path").openConnection() as HttpURLConnection)
            try {
                conn.requestMethod = method
                conn.connectTimeout = 15_000
                conn.readTimeout = 40_000
                conn.setRequestProperty("Accept", "application/json")
                token?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
                if (body != null) {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json")
                    // The body must be written before responseCode is read, because reading the
                    // code sends the request.
                    conn.outputStream.use { it.write(body.toString().toByteArray()) }
                }
                val code = conn.responseCode
                // errorStream can be null; the ?. chain and orEmpty turn that into an empty
                // string.
                val raw = (if (code < 400) conn.inputStream else conn.errorStream)
                    ?.bufferedReader()?.readText().orEmpty()
                // ApiException is not an IOException or a JSONException, so it passes the catch
                // blocks below unchanged.
                if (code >= 400) {
                    // A non-JSON error body leaves err null, so code is empty and the message
                    // falls back to Ошибка сервера.
                    val err = runCatching { JSONObject(raw) }.getOrNull()
                    // The token is cleared before the throw, so hasSession is already false when
                    // the caller catches it.
                    if (code == 401) clearSession()   // токен протух/отозван — выходим
                    throw ApiException(
                        status = code,
                        code = err?.optString("code").orEmpty(),
                        message = err?.optString("message").takeIf { !it.isNullOrBlank() }
                            ?: "Ошибка сервера",
                    )
                }
                // An empty or blank success body becomes an empty JSONObject; a body that starts
                // with [ becomes a JSONArray.
                if (raw.startsWith("[")) JSONArray(raw) else JSONObject(raw.ifBlank { "{}" })
            } catch (e: IOException) {
                // IOException is mapped to status 0 with code "network".
                throw ApiException(0, "network", "Нет связи с сервером. Проверьте интернет")
            } catch (e: JSONException) {
                // A success body that is not JSON (such as a public network's login page).
                throw ApiException(0, "bad_response", "Ошибка сервера")
            } finally {
                // disconnect runs on every path, including after a thrown ApiException.
                conn.disconnect()
            }
        }
}
