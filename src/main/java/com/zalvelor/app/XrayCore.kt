package com.zalvelor.app

import com.zalvelor.stubs.xray.CoreLibrary
import org.json.JSONArray

/** Обёртка приложения над нативным ядром Xray. */
object XrayCore {
    /** Share-ссылки (по одной в строке) -> массив outbound-объектов Xray; нечитаемые строки пропущены. */
    fun convertLinks(text: String): JSONArray = JSONArray(CoreLibrary.convertLinks(text))

    /** Запускает ядро с конфигом [configJson] на туннеле [tunFd]; ошибка ядра — исключение с его сообщением. */
    fun start(configJson: String, tunFd: Int) = CoreLibrary.run(configJson, tunFd)

    fun stop() = CoreLibrary.stop()
}
