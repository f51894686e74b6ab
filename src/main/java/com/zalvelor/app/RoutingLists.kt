/*
 * Downloads, checks and caches a routing list of networks, domains and app packages in the app's
 * files directory. update sends the cached version as a query, treats a not-modified reply as
 * current, and on success reads a size-capped body, validates it with parse, then saves it through
 * a temporary file. load and status read the same cached file, falling back to null or a default
 * message when it is missing or invalid.
 */
package com.zalvelor.app

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONObject

object RoutingLists {
    /**
     * Evaluated on each access, so a system property can replace the list address at runtime.
     */
    private val URL_LISTS: String get() = System.getProperty("zalvelor.lists") ?: "https://lists.example/v1/routing/ru"
    private const val FILE_NAME = "ru_lists.json"
    private const val MIN_NETWORKS = 5000
    private const val MAX_BYTES = 5_000_000
    private val NETWORK = Regex("^[0-9a-fA-F:.]+/\\d{1,3}$")
    private val DOMAIN = Regex("^domain:[a-z0-9.-]+$")
    private val PACKAGE = Regex("^[a-zA-Z][a-zA-Z0-9_]*(\\.[a-zA-Z0-9_]+)+$")

    private fun file(context: Context): File = File(context.filesDir, FILE_NAME)

    /**
     * Any read or validation failure, including a missing file, yields null instead of an
     * exception.
     */
    fun load(context: Context): RuLists? = runCatching {
        parse(file(context).readText())
    }.getOrNull()

    fun status(context: Context): String {
        val file = file(context)
        val lists = load(context) ?: return "Встроенный список. Обновите, чтобы получить свежий"
        val date = DateTimeFormatter.ofPattern("dd.MM.yyyy")
            .withZone(ZoneId.systemDefault())
            .format(Instant.ofEpochMilli(file.lastModified()))
        // The date is the file's modification time, which update also advances on a not-modified
        // reply.
        return "Обновлено $date, сетей: ${lists.ips.size}"
    }

    /** Returns true when a newer list was downloaded and saved. */
    fun update(context: Context): Boolean {
        val file = file(context)
        val version = runCatching {
            JSONObject(file.readText()).getString("version")
        }.getOrNull()
        // Without a cached version, the request carries no query and asks for the full list.
        val query = if (version == null) "" else "?version=$version"
        val connection = (URL(URL_LISTS + query).openConnection() as HttpURLConnection)
        try {
            connection.connectTimeout = 15_000
            connection.readTimeout = 60_000
            val code = connection.responseCode
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                file.setLastModified(System.currentTimeMillis())
                return false
            }
            if (code != HttpURLConnection.HTTP_OK) {
                throw RuListsException("Сервер ответил кодом $code")
            }
            val json = connection.readLimited()
            // Validated before saving, so a bad download never replaces the cache; the parsed
            // result is discarded.
            parse(json)
            val temporary = File(context.filesDir, "$FILE_NAME.tmp")
            temporary.writeText(json)
            if (!temporary.renameTo(file)) throw RuListsException("Не удалось сохранить список")
            return true
        } catch (error: IOException) {
            throw RuListsException("Нет связи с сервером")
        } finally {
            connection.disconnect()
        }
    }

    private fun HttpURLConnection.readLimited(): String {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(64 * 1024)
        inputStream.use { input ->
            while (true) {
                val size = input.read(buffer)
                if (size < 0) break
                output.write(buffer, 0, size)
                // Checked after each chunk, so up to one 64 KiB buffer past the limit is read
                // before failing.
                if (output.size() > MAX_BYTES) {
                    throw RuListsException("Слишком большой файл списка")
                }
            }
        }
        return output.toString("UTF-8")
    }

    private fun parse(text: String): RuLists {
        val root = try {
            JSONObject(text)
        } catch (error: Exception) {
            throw RuListsException("Повреждённый файл списка")
        }
        val ips = root.strings("ips")
        val domains = root.strings("domains")
        val apps = root.strings("apps")
        if (ips.size < MIN_NETWORKS || !ips.all { NETWORK.matches(it) }) {
            throw RuListsException("Неверный список сетей")
        }
        if (!domains.all { DOMAIN.matches(it) }) throw RuListsException("Неверный список доменов")
        if (!apps.all { PACKAGE.matches(it) }) throw RuListsException("Неверный список приложений")
        return RuLists(ips, domains, apps)
    }

    private fun JSONObject.strings(name: String): List<String> {
        // A missing section fails, but an empty array passes here and is rejected later only for
        // ips.
        val array = optJSONArray(name) ?: throw RuListsException("В файле нет раздела $name")
        return List(array.length()) { index -> array.getString(index) }
    }
}
