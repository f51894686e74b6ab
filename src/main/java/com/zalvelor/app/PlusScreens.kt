/*
 * Shared pieces for the account and welcome flows: date formatting, remaining days, the owl logo,
 * a test badge, a secondary button and the screen header, plus the welcome screen and a simulated
 * payment screen. The payment screen only waits before calling onPaid; the caller performs the
 * actual top-up.
 */
package com.zalvelor.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The content slot of LoginScreen's verify button.
 */
internal val loginLabel: @Composable RowScope.() -> Unit = { Text("Войти в аккаунт") }

/**
 * Formats epoch milliseconds in the device's default locale using the medium date style.
 */
fun date(millis: Long): String =
    DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(millis))

// Remaining time rounded up to whole days, never negative.
fun daysLeft(millis: Long): Long =
    ((millis - System.currentTimeMillis()).coerceAtLeast(0) + 86_399_999L) / 86_400_000L

/**
 * clip comes before graphicsLayer, so the 1.24× zoom stays inside the circle. size is in dp.
 */
@Composable
private fun OwlLogo(size: Int) {
    Image(
        painter = painterResource(R.drawable.logo),
        contentDescription = null,
        modifier = Modifier
            .size(size.dp)
            .clip(CircleShape)
            .background(DarkPalette.bg)
            .graphicsLayer {
                scaleX = 1.24f
                scaleY = 1.24f
            },
        contentScale = ContentScale.Crop
    )
}

/**
 * A small centered muted line used for test-only notices.
 */
@Composable
fun TestBadge(text: String) {
    val colors = LocalPalette.current
    Text(
        text,
        modifier = Modifier.fillMaxWidth(),
        color = colors.muted,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center
    )
}

/**
 * A full-width 54 dp tappable box with a card background. It has no enabled state, so a tap always
 * calls onClick.
 */
@Composable
fun SecondaryButton(text: String, onClick: () -> Unit) {
    val colors = LocalPalette.current
    Box(
        Modifier
            .fillMaxWidth()
            .height(54.dp)
            .clip(ControlShape)
            .background(colors.card)
            .border(1.dp, colors.line, ControlShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text,
            color = colors.text,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Every screen header uses the same back tile followed by the title.
 */
@Composable
fun ScreenHeader(title: String, onBack: () -> Unit) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        IconTile(R.drawable.ic_back, "Назад", onBack)
        Text(
            title,
            fontSize = 20.sp,
            fontWeight = FontWeight.ExtraBold
        )
    }
}

/**
 * The entry screen when there is neither an account nor a subscription. The trial offer text is
 * fixed here. Whether a trial really starts is decided after sign-up, in fetchAccountWithTrial.
 */
@Composable
fun WelcomeScreen(
    onTrial: () -> Unit,
    onHaveSubscription: () -> Unit,
    onLogin: () -> Unit
) {
    val colors = LocalPalette.current
    Column(
        Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        OwlLogo(160)
        Spacer(Modifier.height(20.dp))
        Text(
            "ZalveLor Plus",
            fontSize = 26.sp,
            fontWeight = FontWeight.ExtraBold
        )
        Spacer(Modifier.height(6.dp))
        Text(
            "Все серверы и безлимитный трафик",
            color = colors.muted,
            fontSize = 14.sp,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(28.dp))
        PrimaryButton("Попробовать 3 дня бесплатно", true, onTrial)
        Spacer(Modifier.height(10.dp))
        SecondaryButton("У меня есть подписка", onHaveSubscription)
        Spacer(Modifier.height(4.dp))
        TextButton(onClick = onLogin) { Text("Уже есть аккаунт", color = LocalPalette.current.muted) }
    }
}

@Composable
fun FakePaymentScreen(title: String, amount: Int, onBack: () -> Unit, onPaid: () -> Unit) {
    val colors = LocalPalette.current
    val scope = rememberCoroutineScope()
    var loading by remember { mutableStateOf(false) }
    Column(
        Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        ScreenHeader("Оплата", onBack)
        Spacer(Modifier.height(16.dp))
        Text(
            title,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
        Text(
            "$amount ₽",
            fontSize = 40.sp,
            fontWeight = FontWeight.ExtraBold
        )
        Text(
            "Способ оплаты: СБП",
            color = colors.muted,
            fontSize = 14.sp
        )
        // The weighted spacer pushes the badge and the pay button to the bottom of the screen.
        Spacer(Modifier.weight(1f))
        TestBadge("Имитация оплаты: деньги не списываются")
        if (loading) {
            Box(Modifier.fillMaxWidth().height(54.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else {
            PrimaryButton("Оплатить $amount ₽", true) {
                loading = true
                scope.launch {
                    delay(1200)
                    onPaid()
                }
            }
        }
    }
}
