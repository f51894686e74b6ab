/*
 * Builds the settings screens in Compose and reads and writes their choices through Storage.
 * SettingsScreen holds the theme switch, the routing mode and a lists section. Its update button
 * sets a busy flag and launches runRuListsUpdate, which reloads the status text, sets the result
 * message and clears the flag. AppsScreen loads the app list once and draws rows from remembered
 * item content. toggleAppSelection writes the chosen set to vpnApps or bypassApps depending on the
 * routing mode, the same key AppsScreen first reads from. SitesScreen edits the direct sites text
 * and stores it only when Save is pressed.
 */
package com.zalvelor.app

import android.content.Context
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs one update of the lists. The caller must already have set rulistsBusy to true, and the
 * finally block clears it whether the update succeeds, throws RuListsException or throws anything
 * else, so the button is always re-enabled.
 */
private suspend fun runRuListsUpdate(
    context: Context,
    rulistsStatus: MutableState<String>,
    rulistsMessage: MutableState<String?>,
    rulistsBusy: MutableState<Boolean>,
) {
    try {
        // Both RoutingLists calls run on the IO dispatcher. The status is reloaded only after
        // update returns, so an update that throws leaves the old status text in place.
        val updated = withContext(Dispatchers.IO) { RoutingLists.update(context) }
        rulistsStatus.value = withContext(Dispatchers.IO) { RoutingLists.status(context) }
        // The Boolean from update picks the message: true means new lists were installed and the
        // user is asked to reconnect, false means nothing changed.
        rulistsMessage.value = if (updated)
            "Обновлено. Переподключитесь к VPN"
        else
            "Уже самая свежая версия"
    } catch (e: RuListsException) {
        // The exception's own text is shown. If it carries no message, the field becomes null and
        // no message row is drawn.
        rulistsMessage.value = e.message
    } finally {
        rulistsBusy.value = false
    }
}

/** A scrolling screen under its header. */
@Composable
private fun ScrollScreen(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // Modifier order matters here. The safe-drawing insets are applied outside the scroll
    // container, while the 20/16 dp padding comes after verticalScroll and so scrolls with the
    // content.
    Column(
        Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        ScreenHeader(title, onBack)
        content()
    }
}

/** A card in the settings style: card fill, line border. */
@Composable
private fun SettingsCard(content: @Composable ColumnScope.() -> Unit) {
    val p = LocalPalette.current
    // Clip comes before background so the fill follows CardShape, and padding comes last so the
    // content sits inside the 1 dp border.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(CardShape)
            .background(p.card)
            .border(1.dp, p.line, CardShape)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}

/** A row that opens another screen. */
@Composable
private fun OpenRow(title: String, onClick: () -> Unit) {
    // clickable is applied before padding, so the 8 dp above and below the title are part of the
    // tap area.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, Modifier.weight(1f), fontSize = 15.sp, fontWeight = FontWeight.Bold)
        // The chevron is decorative and has no content description, since the title text already
        // names the target.
        Icon(
            painterResource(R.drawable.ic_chevron),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = LocalPalette.current.muted,
        )
    }
}

@Composable
fun SettingsScreen(
    storage: Storage,
    canLogout: Boolean,
    onBack: () -> Unit,
    onThemeChange: (Boolean) -> Unit,
    onOpenApps: () -> Unit,
    onOpenSites: () -> Unit,
    onLogout: () -> Unit,
) {
    val context = LocalContext.current
    val p = LocalPalette.current
    val scope = rememberCoroutineScope()
    // Theme and mode are read from storage once, when the screen enters composition, and are then
    // kept in local state. Later storage changes made elsewhere are not picked up while the screen
    // stays shown.
    var light by remember { mutableStateOf(storage.lightTheme) }
    var mode by remember { mutableStateOf(storage.routingMode) }
    val status = remember { mutableStateOf("") }
    val message = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // Runs once per entry into composition, so the status text is empty until the load finishes.
    LaunchedEffect(Unit) {
        status.value = withContext(Dispatchers.IO) { RuListsStatusLoader(context)() }
    }

    ScrollScreen("Настройки", onBack) {
        // The theme is not written to storage here. The new value goes only to local state and to
        // onThemeChange.
        SettingsCard {
            // The whole row toggles, so tapping the label switches the theme too.
            Row(
                Modifier.fillMaxWidth().toggleable(value = light, onValueChange = {
                    light = it
                    onThemeChange(it)
                }),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Светлая тема", Modifier.weight(1f), fontSize = 15.sp, fontWeight = FontWeight.Bold)
                // onCheckedChange is null, so the switch has no handler of its own. Taps reach the
                // row's toggleable and are handled only once.
                Switch(checked = light, onCheckedChange = null)
            }
        }

        Text("Режим работы", fontSize = 15.sp, fontWeight = FontWeight.Bold)
        SettingsCard {
            // Each pair maps a mode to its label. Selecting a row updates the radio state and
            // writes the mode to storage at once, with no save step.
            listOf(
                RoutingMode.ALL to "Весь трафик через VPN",
                RoutingMode.RUSSIA_DIRECT to "Российские сайты напрямую",
                RoutingMode.SELECTED_APPS to "Только выбранные приложения",
            ).forEach { (value, label) ->
                Row(
                    Modifier.fillMaxWidth().selectable(selected = mode == value, onClick = {
                        mode = value
                        storage.routingMode = value
                    }),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // onClick is null for the same reason as the switch: the whole row is
                    // selectable.
                    RadioButton(selected = mode == value, onClick = null)
                    Text(label, Modifier.padding(start = 10.dp, top = 6.dp, bottom = 6.dp), fontSize = 15.sp)
                }
            }
        }
        SettingsCard {
            OpenRow("Приложения", onOpenApps)
            OpenRow("Сайты напрямую", onOpenSites)
        }

        Text("Списки для России", fontSize = 15.sp, fontWeight = FontWeight.Bold)
        SettingsCard {
            Text(status.value, color = p.muted, fontSize = 13.sp)
            // busy is set and the old message is cleared before the coroutine starts, and enabled
            // follows busy, so a second tap cannot start a parallel update. The scope belongs to
            // this screen and is cancelled when the screen leaves composition.
            PrimaryButton(
                text = if (busy.value) "Обновляем…" else "Обновить списки",
                enabled = !busy.value,
                onClick = {
                    busy.value = true
                    message.value = null
                    scope.launch { runRuListsUpdate(context, status, message, busy) }
                },
            )
            message.value?.let { Text(it, color = p.muted, fontSize = 13.sp) }
        }

        UpdatesSection()
        // The logout button appears only when canLogout is true.
        if (canLogout) SecondaryButton("Выйти из подписки", onLogout)
    }
}

/**
 * One installed app as shown in the list. system is true when FLAG_SYSTEM is set in the app's
 * flags.
 */
data class InstalledApp(val packageName: String, val label: String, val icon: Bitmap, val system: Boolean)

/** Installed apps except this one, sorted by label; icons are drawn at a fixed 96 px size. */
suspend fun loadInstalledApps(context: Context): List<InstalledApp> = withContext(Dispatchers.IO) {
    val pm = context.packageManager
    /**
     * Flags 0 requests no extra data. This app's own package is filtered out, so it cannot appear
     * in its own lists.
     */
    pm.getInstalledApplications(0)
        .filter { it.packageName != context.packageName }
        .map { info ->
            val icon = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)
            // setBounds is needed because a Drawable draws into its bounds, which start as an
            // empty rectangle.
            info.loadIcon(pm).apply { setBounds(0, 0, 96, 96) }.draw(Canvas(icon))
            InstalledApp(
                packageName = info.packageName,
                label = info.loadLabel(pm).toString(),
                icon = icon,
                system = info.flags and ApplicationInfo.FLAG_SYSTEM != 0,
            )
        }
        .sortedBy { it.label.lowercase() }
}

/** Adds the app when it was not checked, removes it otherwise, and stores the set for the mode. */
fun MutableState<Set<String>>.toggleAppSelection(
    checked: Boolean,
    app: InstalledApp,
    mode: RoutingMode,
    storage: Storage,
) {
    // checked is the state before the tap. With value {a, b}, checked = true for b gives {a}, and
    // checked = false for c gives {a, b, c}. Minus and plus build a new set, so the state sees a
    // changed value.
    value = if (checked) value - app.packageName else value + app.packageName
    // SELECTED_APPS stores to vpnApps, and every other mode stores to bypassApps, matching the set
    // AppsScreen loads at start.
    if (mode == RoutingMode.SELECTED_APPS) storage.vpnApps = value else storage.bypassApps = value
}

@Composable
fun AppsScreen(storage: Storage, onBack: () -> Unit) {
    val context = LocalContext.current
    val palette = LocalPalette.current
    // The mode is read once. The title, the initial set and every toggle follow this value for the
    // life of the screen.
    val mode = remember { storage.routingMode }
    val chosen = remember {
        mutableStateOf(if (mode == RoutingMode.SELECTED_APPS) storage.vpnApps else storage.bypassApps)
    }
    var apps by remember { mutableStateOf<List<InstalledApp>?>(null) }
    // apps stays null until the loader returns, and that null drives the spinner below.
    LaunchedEffect(Unit) { apps = AppsScreenLoadInstalledApps(context)() }

    Column(
        Modifier.fillMaxSize().safeDrawingPadding().padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        ScreenHeader(
            if (mode == RoutingMode.SELECTED_APPS) "Приложения через VPN" else "Приложения без VPN",
            onBack,
        )
        // Copied to a local val because a delegated var cannot be smart-cast from List? to List.
        val list = apps
        if (list == null) {
            CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
        } else {
            // Item content is rebuilt only when the list or the palette changes. The selection
            // lives in chosen, a MutableState passed by reference, so toggles need no rebuild.
            val content = remember(list, palette) {
                AppsScreenItemContent(list, storage, chosen, mode, palette)
            }
            // weight(1f) gives the list the height left under the header, which bounds the
            // LazyColumn inside the Column.
            LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                // Row keys come from packageName, which is unique per installed package, so rows
                // keep their identity when the list changes.
                items(
                    count = list.size,
                    key = AppsScreenItemKeys({ it.packageName }, list),
                    contentType = AppsScreenItemContentTypes(AppsScreenItemsNoType, list),
                ) { index -> content(this, index) }
            }
        }
    }
}

@Composable
fun SitesScreen(storage: Storage, onBack: () -> Unit) {
    val p = LocalPalette.current
    // The text is read from storage once, and edits stay local until Save is pressed.
    var text by remember { mutableStateOf(storage.directSites) }
    var saved by remember { mutableStateOf(false) }
    ScrollScreen("Сайты напрямую", onBack) {
        Text("Эти сайты открываются без VPN. Один домен в строке", color = p.muted, fontSize = 13.sp)
        // Any edit clears saved, so the confirmation shows only while the field still matches what
        // was last stored.
        OutlinedTextField(
            value = text,
            onValueChange = {
                text = it
                saved = false
            },
            modifier = Modifier.fillMaxWidth().heightIn(min = 160.dp),
            label = { Text("Сайты") },
            colors = OutlinedTextFieldDefaults.colors(unfocusedBorderColor = p.line),
            shape = ControlShape,
        )
        PrimaryButton("Сохранить", enabled = true) {
            // Only leading and trailing whitespace is trimmed before storing. Inner lines are kept
            // as typed, and the field itself keeps the untrimmed text.
            storage.directSites = text.trim()
            saved = true
        }
        if (saved) Text("Сохранено", color = p.muted, fontSize = 13.sp)
    }
}
