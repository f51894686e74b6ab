/*
 * handle runs every request while holding the AccountStub companion, which the @Synchronized test
 * hooks also lock, so the static maps are never changed by two threads at once. route keys each
 * request by method and path without a trailing slash and checks the Bearer token where a call
 * needs it. A Fail becomes its status with a code and message body, and any other exception
 * becomes a 500. json reports an account as expired once its expiry is not after now, and only an
 * active account gets a subscription_url.
 */
package com.zalvelor.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.UUID
import kotlin.random.Random

/**
 * Stand-in for the account server (ApiClient.BASE_URL), which can't be had here. Runs in test
 * mode, keeps everything in memory: log-in codes per e-mail (returned as test_code), Bearer
 * tokens, accounts with their devices, history, top-ups and used promo codes, and the devices
 * that had a trial. Like a billing stand-in it answers unpaid: a top-up's confirmation credits
 * nothing and there are no promo codes, unless a test's own call (allowPayments, addPromo) says
 * otherwise. The trial is granted once per device id, across accounts; forgetTrial is a test's
 * call. Mounted by StubServers at "/v1/".
 */
class AccountStub : HttpHandler {

    private class Fail(val status: Int, val code: String, message: String) : Exception(message)

    private class Acct(val email: String) {
        var status = "none"
        var balance = 0L
        var expiresAt: Long? = null
        var deviceLimit = 2
        var trialUsed = false
        var paymentsPass = false
        val devices = LinkedHashSet<String>()
        val promos = HashSet<String>()
        val history = ArrayList<JSONObject>()

        fun log(kind: String, kopeks: Long) {
            history.add(
                0,
                JSONObject().put("kind", kind).put("amount_kopeks", kopeks).put("created_at", iso(now())),
            )
        }
    }

    private class TopUp(val email: String, val kopeks: Long) {
        var confirmed = false
    }

    override fun handle(ex: HttpExchange) {
        val (status, body) = try {
            synchronized(AccountStub) { 200 to route(ex) }
        } catch (e: Fail) {
            e.status to error(e.code, e.message.orEmpty())
        } catch (e: Exception) {
            500 to error("internal", e.toString())
        }
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange): JSONObject {
        val raw = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = if (raw.isBlank()) JSONObject() else JSONObject(raw)
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val auth = {
            tokens[token]?.let { accounts[it] }
                ?: throw Fail(401, "unauthorized", "Сессия истекла. Войдите снова")
        }
        val key = "${ex.requestMethod} ${ex.requestURI.path.removeSuffix("/")}"
        val device = Regex("DELETE /v1/devices/([^/]+)").matchEntire(key)?.groupValues?.get(1)
        val topUp = Regex("POST /v1/test/top-ups/([^/]+)/confirm").matchEntire(key)?.groupValues?.get(1)
        return when {
            key == "POST /v1/auth/request-code" -> requestCode(body)
            key == "POST /v1/auth/verify" -> verify(body)
            key == "POST /v1/auth/logout" -> { auth(); tokens.remove(token); JSONObject() }
            key == "GET /v1/me" -> json(auth())
            key == "POST /v1/trial" -> auth().let { a ->
                val hwid = body.optString("device_id")
                if (a.trialUsed || hwid in trialDevices) {
                    throw Fail(409, "trial_used", "Пробный период уже использован")
                }
                bind(a, hwid)
                trialDevices += hwid
                a.trialUsed = true
                a.status = "trial"
                a.expiresAt = now() + 3 * DAY
                json(a)
            }
            key == "POST /v1/promo" -> promo(auth(), body.optString("code").trim().uppercase())
            key == "POST /v1/subscription/renew" -> auth().let { a ->
                pay(a, RENEWAL_KOPEKS, "renewal")
                extend(a, 30)
                json(a)
            }
            key == "POST /v1/devices/buy" -> auth().let { a ->
                pay(a, EXTRA_DEVICE_KOPEKS, "device")
                a.deviceLimit++
                json(a)
            }
            key == "GET /v1/devices" -> JSONObject().put(
                "devices",
                JSONArray(auth().devices.map { JSONObject().put("hwid", it).put("model", JSONObject.NULL) }),
            )
            device != null -> auth().let { a ->
                if (!a.devices.remove(device)) throw Fail(404, "device_not_found", "Устройство не найдено")
                JSONObject()
            }
            key == "GET /v1/history" -> JSONObject().put("items", JSONArray(auth().history))
            key == "POST /v1/top-ups" -> {
                val id = UUID.randomUUID().toString()
                topUps[id] = TopUp(auth().email, body.getLong("amount_kopeks"))
                JSONObject().put("id", id)
            }
            topUp != null -> auth().let { a ->
                val t = topUps[topUp]?.takeIf { it.email == a.email }
                    ?: throw Fail(404, "top_up_not_found", "Платёж не найден")
                if (t.confirmed) throw Fail(409, "top_up_confirmed", "Платёж уже зачислен")
                if (!a.paymentsPass) throw Fail(402, "payment_not_paid", "Платёж не оплачен")
                t.confirmed = true
                a.balance += t.kopeks
                a.log("topup", t.kopeks)
                json(a)
            }
            key == "POST /v1/test/expire" -> auth().let { a -> a.expiresAt = now() - 60_000; json(a) }
            key == "POST /v1/test/reset" -> auth().let { a ->
                accounts.remove(a.email)
                tokens.values.removeAll(setOf(a.email))
                JSONObject()
            }
            else -> throw Fail(404, "not_found", "Не найдено")
        }
    }

    private fun requestCode(b: JSONObject): JSONObject {
        val email = b.getString("email")
        val register = b.optString("purpose") == "register"
        if (register && email in accounts) throw Fail(409, "account_exists", "Аккаунт с этой почтой уже есть")
        if (!register && email !in accounts) throw Fail(404, "account_not_found", "Аккаунт не найден")
        val code = (100_000 + Random.nextInt(900_000)).toString()
        codes[email] = code
        return JSONObject().put("test_code", code)
    }

    private fun verify(b: JSONObject): JSONObject {
        val email = b.getString("email")
        if (codes[email] == null || codes[email] != b.optString("code").trim()) {
            throw Fail(400, "invalid_code", "Неверный код")
        }
        val a = accounts.getOrPut(email) { Acct(email) }
        bind(a, b.optString("device_id"))
        codes.remove(email)
        val token = UUID.randomUUID().toString()
        tokens[token] = email
        return JSONObject().put("token", token)
    }

    private fun promo(a: Acct, code: String): JSONObject {
        val (kopeks, days) = promos[code] ?: throw Fail(404, "promo_not_found", "Промокод не найден")
        if (!a.promos.add(code)) throw Fail(409, "promo_used", "Промокод уже использован")
        a.balance += kopeks
        if (days > 0) extend(a, days)
        a.log("promo", kopeks)
        return json(a)
    }

    private fun bind(a: Acct, hwid: String) {
        if (hwid.isEmpty() || hwid in a.devices) return
        if (a.devices.size >= a.deviceLimit) {
            throw Fail(403, "device_limit", "Достигнут лимит устройств. Отвяжите одно из устройств")
        }
        a.devices += hwid
    }

    private fun pay(a: Acct, kopeks: Long, kind: String) {
        if (a.balance < kopeks) {
            throw Fail(402, "insufficient_funds", "Недостаточно средств: нужно ${kopeks / 100} ₽")
        }
        a.balance -= kopeks
        a.log(kind, kopeks)
    }

    private fun extend(a: Acct, days: Int) {
        a.status = "paid"
        a.expiresAt = maxOf(now(), a.expiresAt ?: 0) + days * DAY
    }

    private fun json(a: Acct): JSONObject {
        val expired = a.status != "none" && (a.expiresAt ?: 0) <= now()
        val active = a.status != "none" && !expired
        return JSONObject()
            .put("email", a.email)
            .put("panel_username", if (a.status == "none") JSONObject.NULL else "zl_${a.email.substringBefore('@')}")
            .put("status", if (expired) "expired" else a.status)
            .put("balance_kopeks", a.balance)
            .put("expires_at", a.expiresAt?.let { iso(it) } ?: JSONObject.NULL)
            .put("device_limit", a.deviceLimit)
            .put("subscription_url", if (active) "${StubServers.baseUrl}/sub/base64" else JSONObject.NULL)
            .put("trial_available", !a.trialUsed)
            .put("renewal_price_kopeks", RENEWAL_KOPEKS)
            .put("extra_device_price_kopeks", EXTRA_DEVICE_KOPEKS)
    }

    private fun error(code: String, message: String) = JSONObject().put("code", code).put("message", message)

    companion object {
        private const val DAY = 24 * 60 * 60 * 1000L
        private const val RENEWAL_KOPEKS = 29_900L
        private const val EXTRA_DEVICE_KOPEKS = 9_900L
        private val accounts = HashMap<String, Acct>()
        private val codes = HashMap<String, String>()
        private val tokens = HashMap<String, String>()
        private val topUps = HashMap<String, TopUp>()
        private val trialDevices = HashSet<String>()
        private val promos = HashMap<String, Pair<Long, Int>>()

        private fun now() = System.currentTimeMillis()

        private fun iso(millis: Long) =
            OffsetDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneOffset.UTC).toString()

        /** Test hook: the account's expiry becomes [millis] (epoch). */
        @Synchronized
        fun setExpiry(email: String, millis: Long) { accounts.getValue(email).expiresAt = millis }

        /** Test hook: the account's balance becomes [kopeks]. */
        @Synchronized
        fun setBalance(email: String, kopeks: Long) { accounts.getValue(email).balance = kopeks }

        /** Test hook: the account's top-ups are paid when confirmed. */
        @Synchronized
        fun allowPayments(email: String) { accounts.getValue(email).paymentsPass = true }

        /** Test hook: [code] gives [kopeks] of balance and [days] of paid subscription. */
        @Synchronized
        fun addPromo(code: String, kopeks: Long, days: Int) { promos[code] = kopeks to days }

        /** Test hook: the device [deviceId] may start a trial again. */
        @Synchronized
        fun forgetTrial(deviceId: String) { trialDevices.remove(deviceId) }
    }
}
