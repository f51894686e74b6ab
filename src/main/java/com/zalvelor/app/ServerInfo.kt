package com.zalvelor.app

import org.json.JSONObject

/** Флаг-эмодзи из двух региональных индикаторов. */
private val FLAG = Regex("[\\x{1F1E6}-\\x{1F1FF}]{2}")

/** "🇩🇪 Germany" -> ("🇩🇪", "Germany"). Без флага — (null, полное имя). */
fun Server.title(): ServerTitle {
    // Only the first flag is removed; any later flag stays in the label.
    val m = FLAG.find(name) ?: return ServerTitle(null, name)
    // Вырезаем найденный флаг и обрезаем разделители по краям.
    val label = name.removeRange(m.range).trim(' ', '-', '|', '·', '—')
    // Если имя состояло только из флага, оставляем полное имя.
    return ServerTitle(m.value, label.ifEmpty { name })
}

/** Краткая метка протокола и транспорта из JSON outbound. */
fun Server.transportLabel(): String = try {
    // Any parse failure yields an empty label instead of an exception.
    val o = JSONObject(outbound)
    val ss = o.optJSONObject("streamSettings")
    // optString gives "" for missing keys, and the filter drops these. Example: vless/tcp/reality
    // gives "VLESS · TCP · REALITY".
    listOfNotNull(
        o.optString("protocol"),
        ss?.optString("network"),
        ss?.optString("security"),
    )
        .filter { it.isNotBlank() && it != "none" }
        .joinToString(" · ") { it.uppercase() }
} catch (e: Throwable) { "" }
