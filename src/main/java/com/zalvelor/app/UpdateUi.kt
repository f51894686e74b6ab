/*
 * Compose UI for app updates: a settings card that toggles automatic checking and runs a manual
 * check, and a dialog that downloads and installs a found update. UpdatesSection calls
 * Updater.check in a coroutine, and a non-null result is stored in found, which keeps UpdateDialog
 * on screen until it is dismissed. The dialog moves through its progress, file, error and
 * needPermission state: the confirm button starts the download, reported percentages fill a bar,
 * and the finished file goes to Updater.install. Each composable remembers its own Updater built
 * from the current context.
 */
package com.zalvelor.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.io.File
import java.util.Locale

import kotlinx.coroutines.launch

/**
 * Divides by 1,048,576 (2^20), so 5,242,880 bytes prints as "5.0 МБ". Locale.US keeps a dot as the
 * decimal separator whatever the device locale is.
 */
private fun megabytes(bytes: Long): String = String.format(Locale.US, "%.1f МБ", bytes / 1_048_576.0)

@Composable
fun UpdateDialog(update: AppUpdate, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val palette = LocalPalette.current
    val scope = rememberCoroutineScope()
    val updater = remember { Updater(context) }

    val progress = remember { mutableStateOf<Int?>(null) }
    val file = remember { mutableStateOf<File?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val needPermission = remember { mutableStateOf(false) }

    // True only between the start of a download (progress set) and its result (file set). Progress
    // stays non-null after the file arrives, so file must be checked as well. While true, the
    // dialog cannot be dismissed and both buttons are disabled or hidden.
    val downloading = progress.value != null && file.value == null

    // needPermission is set to the opposite of the install result, so a later successful attempt
    // also hides the hint again.
    fun install(downloaded: File) {
        val started = updater.install(downloaded)
        // Если системный установщик ещё не разрешён, дадим понятную подсказку,
        // а не молча ничего не сделаем.
        needPermission.value = !started
    }

    AlertDialog(
        onDismissRequest = { if (!downloading) onDismiss() },
        title = { Text("Доступна версия ${update.versionName}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                if (update.changes.isNotBlank()) Text(update.changes, fontSize = 14.sp)
                if (update.sizeBytes > 0) {
                    Text("Размер: ${megabytes(update.sizeBytes)}", fontSize = 13.sp, color = palette.muted)
                }
                // The bar and percentage show only while no file exists yet. For example, progress
                // 42 gives a fraction of 0.42 and the text "Загрузка 42%".
                progress.value?.let { percent ->
                    if (file.value == null) {
                        LinearProgressIndicator(
                            progress = { percent / 100f },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Text("Загрузка $percent%", fontSize = 13.sp, color = palette.muted)
                    }
                }
                if (needPermission.value) {
                    Text(
                        "Разрешите установку приложений для ZalveLor Plus в открывшихся настройках, вернитесь и нажмите «Установить».",
                        fontSize = 13.sp,
                    )
                }
                error.value?.let { Text(it, color = palette.danger, fontSize = 13.sp) }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !downloading,
                onClick = {
                    val ready = file.value
                    if (ready != null) {
                        // Once a file is downloaded, the button only retries installation, for
                        // example after the user allows installs in settings, and does not
                        // download again.
                        install(ready)
                        return@TextButton
                    }
                    error.value = null
                    progress.value = 0
                    scope.launch {
                        try {
                            // Each percentage the callback reports is written to state, which
                            // recomposes the progress bar.
                            val downloaded = updater.download(update) { progress.value = it }
                            file.value = downloaded
                            install(downloaded)
                        } catch (e: Exception) {
                            // Clearing progress ends the downloading state. The dialog can then be
                            // dismissed, and the button reads "Обновить" again for a retry.
                            progress.value = null
                            error.value = e.message ?: "Не удалось скачать обновление"
                        }
                    }
                },
            ) {
                // The file check must come first because progress is still non-null after the
                // download finishes.
                Text(when {
                    file.value != null -> "Установить"
                    downloading -> "Загрузка…"
                    else -> "Обновить"
                })
            }
        },
        dismissButton = {
            if (!downloading) TextButton(onClick = onDismiss) { Text("Позже") }
        },
    )
}

/** Блок обновлений: тумблер авто-проверки и кнопка «проверить сейчас». */
@Composable
fun UpdatesSection() {
    val context = LocalContext.current
    val palette = LocalPalette.current
    val scope = rememberCoroutineScope()
    val updater = remember { Updater(context) }

    // The switch reads local state so that it recomposes. Each change is also written to
    // Updater.autoCheck in onCheckedChange.
    val autoCheck = remember { mutableStateOf(updater.autoCheck) }
    val checking = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf<String?>(null) }
    val found = remember { mutableStateOf<AppUpdate?>(null) }

    // The dialog stays composed while found is non-null, and dismissing it sets found back to
    // null.
    found.value?.let { update ->
        UpdateDialog(update = update, onDismiss = { found.value = null })
    }

    Text("Обновления", fontSize = 15.sp, fontWeight = FontWeight.Bold)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(CardShape)
            .background(palette.card)
            .border(1.dp, palette.line, CardShape)
            .padding(start = 16.dp, top = 10.dp, end = 12.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text("Проверять автоматически", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text(
                    "Сообщим, когда выйдет новая версия",
                    fontSize = 12.sp,
                    color = palette.muted,
                )
            }
            Switch(
                checked = autoCheck.value,
                onCheckedChange = {
                    autoCheck.value = it
                    updater.autoCheck = it
                },
            )
        }
        // While checking is true the button is disabled, so a second check cannot start before the
        // first one ends.
        PrimaryButton(
            text = if (checking.value) "Проверяем…" else "Проверить обновления",
            enabled = !checking.value,
            onClick = {
                checking.value = true
                status.value = null
                scope.launch {
                    try {
                        val update = updater.check()
                        // A null result means no newer version is available. When an update is
                        // found, status stays null and the dialog appears instead.
                        if (update == null) {
                            status.value = "Установлена последняя версия"
                        } else {
                            found.value = update
                        }
                    } catch (e: Exception) {
                        // Every exception becomes the same connectivity message. The exception's
                        // own text is not shown, unlike in the download dialog.
                        status.value = "Не удалось проверить. Проверьте интернет"
                    } finally {
                        // Runs after success, after a null result and after a failure, so the
                        // button always becomes usable again.
                        checking.value = false
                    }
                }
            },
        )
        status.value?.let { Text(it, color = palette.muted, fontSize = 13.sp) }
    }
}
