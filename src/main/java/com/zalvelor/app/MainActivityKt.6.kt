package com.zalvelor.app

import android.content.ClipboardManager
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The import screen's layout: a logo, the title, a link field with paste
// support, an optional error line and the add button.
@Composable
private fun ImportScreen(
    loading: Boolean,
    error: String?,
    onSubmit: (String) -> Unit,
    onBack: () -> Unit,
) {
    val ctx = LocalContext.current
    val p = LocalPalette.current
    // Uses remember, not rememberSaveable, so the typed link is lost if the activity is recreated.
    var link by remember { mutableStateOf("") }
    Box(Modifier.fillMaxSize().safeDrawingPadding().padding(20.dp)) {
        Box(Modifier.align(Alignment.TopStart)) { IconTile(R.drawable.ic_back, "Назад", onBack) }
        Column(Modifier.align(Alignment.Center).fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally) {
            // Clip comes before graphicsLayer, so the 1.24x zoom is applied to the image inside
            // the circle and the overflow is cut off. The backdrop uses darkPalette.bg, not p, so
            // it stays the same whatever palette is current.
            Image(
                painter = painterResource(R.drawable.logo),
                contentDescription = null,
                modifier = Modifier
                    .size(160.dp)
                    .clip(CircleShape)
                    .background(darkPalette.bg)
                    .graphicsLayer { scaleX = 1.24f; scaleY = 1.24f },
                contentScale = ContentScale.Crop,
            )
            Spacer(Modifier.height(20.dp))
            Text("ZalveLor Plus", fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.height(6.dp))
            Text("Вставьте ссылку подписки, чтобы подключиться", color = p.muted, fontSize = 14.sp,
                textAlign = TextAlign.Center)
            Spacer(Modifier.height(24.dp))
            OutlinedTextField(
                value = link,
                onValueChange = { link = it },
                modifier = Modifier.fillMaxWidth(),
                textStyle = LocalTextStyle.current,
                label = { Text("Ссылка подписки") },
                // Paste button right in the field.
                trailingIcon = {
                    TextButton(onClick = {
                        val cb = ctx.getSystemService(ClipboardManager::class.java)
                        val text = cb.primaryClip?.getItemAt(0)?.coerceToText(ctx)
                        if (text != null) link = text.toString().trim()
                    }) { Text("Вставить") }
                },
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(unfocusedBorderColor = p.line),
                shape = controlShape,
            )
            // The spacer sits inside the check, so no gap is left when there is no error.
            if (error != null) {
                Spacer(Modifier.height(10.dp))
                Text(error, color = p.danger, fontSize = 14.sp, textAlign = TextAlign.Center)
            }
            Spacer(Modifier.height(16.dp))
            PrimaryButton(
                text = if (loading) "Загрузка…" else "Добавить",
                enabled = !loading && link.isNotBlank(),
                onClick = { onSubmit(link) },
            )
        }
    }
}
