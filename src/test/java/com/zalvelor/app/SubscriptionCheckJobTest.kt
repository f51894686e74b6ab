/*
 * Runs SubscriptionCheckJob the way the system would, against the account stub, and reads back the
 * notifications it posts. runJob starts the job with a JobParameters built by reflection and idles
 * the main looper until the job finishes. Between runs the test moves the stub's expiry and
 * balance to check that each notice comes only once.
 */
package com.zalvelor.app

import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobParameters
import android.os.Looper
import com.zalvelor.stubs.AccountStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SubscriptionCheckJobTest {
    private val notifications get() = appContext.getSystemService(NotificationManager::class.java)

    @Before fun setUp() = startStubs()

    /** One run of the job to its jobFinished; returns the notices it posted as "title: text". */
    private fun runJob(): List<String> {
        notifications.cancelAll()
        val job = Robolectric.buildService(SubscriptionCheckJob::class.java).create().get()
        // JobParameters has no public constructor in the SDK; its hidden one only stores the values.
        val constructor = JobParameters::class.java.constructors.maxBy { it.parameterCount }
        val args = constructor.parameterTypes.map {
            when (it) { Int::class.java -> 0; Boolean::class.java -> false; else -> null }
        }
        // A true result from onStartJob means the work goes on after the call returns, which is
        // why the loop below waits for jobFinished.
        assertTrue(job.onStartJob(constructor.newInstance(*args.toTypedArray()) as JobParameters))
        val end = System.currentTimeMillis() + 15_000
        while (!shadowOf(job).isJobFinished && System.currentTimeMillis() < end) {
            // Idling runs the work the job posted to the main thread; after 15 seconds the loop
            // gives up and the assert below fails.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(shadowOf(job).isJobFinished)
        return shadowOf(notifications).allNotifications.map {
            "${it.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}"
        }
    }

    @Test
    fun notifiesAnEndingTrialWithTheMissingSumAndAnExpiryOnce() {
        // The stub keeps its accounts in static maps for the whole JVM, so a fresh address avoids
        // account_exists when registering.
        val email = "job${System.nanoTime()}@example.org"
        runBlocking {
            val api = ApiClient(appContext)
            // The stub grants one trial per device id, and this id may already have had one in an
            // earlier test.
            AccountStub.forgetTrial(api.deviceId)
            api.verify(email, api.requestCode(email, register = true)!!)
            api.startTrial()
        }
        AccountStub.setExpiry(email, System.currentTimeMillis() + 12 * 3_600_000L)
        AccountStub.setBalance(email, 12_000)
        val ending = runJob().single()
        assertTrue(ending, ending.startsWith("Пробный период заканчивается: "))
        // 179 ₽ is the stub's renewal price of 29,900 kopeks minus the 12,000 set above, so 17,900
        // kopeks.
        assertTrue(ending, "минимум на 179 ₽" in ending)
        assertEquals(emptyList<String>(), runJob())

        AccountStub.setExpiry(email, System.currentTimeMillis() - 60_000)
        assertEquals("Подписка закончилась", runJob().single().substringBefore(":"))
        assertEquals(emptyList<String>(), runJob())
    }
}
