/*
 * Runs a background check through the platform job scheduler and posts notifications about the
 * account's subscription and about an available app update. onStartJob launches a coroutine that
 * reads the account when a session exists, then checks for an update when auto-check is on, and
 * reports the job finished afterwards. Each notice goes through show, and the last announced value
 * is stored in shared preferences so a repeated run does not post the same notice again. The
 * companion schedules a persisted periodic run and a one-off early run of this service.
 */
package com.zalvelor.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Intent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class SubscriptionCheckJob : JobService() {
    /**
     * The scope runs on the main dispatcher under a supervisor and is cancelled as a whole in
     * onDestroy, while running lets onStopJob cancel only the current run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var running: Job? = null

    override fun onStartJob(params: JobParameters): Boolean {
        val api = ApiClient(this)
        val updater = Updater(this)
        // When neither check applies there is no work, so returning false tells the system the job
        // is already done.
        if (!api.hasSession && !updater.autoCheck) return false
        running = scope.launch {
            try {
                if (api.hasSession) {
                    try {
                        notifyIfNeeded(api.me())
                    } catch (e: ApiException) {
                        // Ошибку API пропускаем и переходим к проверке обновления.
                    }
                }
                if (updater.autoCheck) notifyUpdate(updater)
            } finally {
                // This sits in finally so the job is reported finished even if the run is
                // cancelled or a check throws, and the false asks for no reschedule.
                jobFinished(params, false)
            }
        }
        // Returning true means the work continues in the coroutine and jobFinished will follow.
        return true
    }

    private suspend fun notifyUpdate(updater: Updater) {
        // Any exception from the check, or a null result, ends this path quietly.
        val info = runCatching { updater.check() }.getOrNull() ?: return
        val notifications = getSystemService(NotificationManager::class.java)
        if (!notifications.areNotificationsEnabled()) return
        val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
        // An announced version code is stored, so later runs skip the same version.
        if (prefs.getInt(KEY_UPDATE, 0) == info.versionCode) return
        show(
            notifications,
            ID_UPDATE,
            "Доступна версия ${info.versionName}",
            "Откройте приложение, чтобы обновить",
        )
        prefs.edit().putInt(KEY_UPDATE, info.versionCode).apply()
    }

    override fun onStopJob(params: JobParameters): Boolean {
        running?.cancel()
        // Returning true asks the scheduler to retry the interrupted run.
        return true
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun notifyIfNeeded(account: Account) {
        val notifications = getSystemService(NotificationManager::class.java)
        if (!notifications.areNotificationsEnabled()) return
        val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
        val expiresAt = account.expiresAtMillis
        val timeLeft = expiresAt - System.currentTimeMillis()
        val missing = account.renewalRub - account.balanceRub

        // Notices are keyed by the expiry time, so each expiry is announced once and a renewal
        // with a new expiry allows the next notice. The expired notice wins and returns, so no
        // ending notice follows it.
        if (account.status == AccountStatus.EXPIRED && prefs.getLong(KEY_EXPIRED, 0) != expiresAt) {
            show(
                notifications,
                ID_EXPIRED,
                "Подписка закончилась",
                "Пополните баланс в приложении, чтобы снова включить VPN",
            )
            prefs.edit().putLong(KEY_EXPIRED, expiresAt).apply()
            return
        }

        // For example, 3 hours left is 10,800,000 ms, which falls inside 1..86,400,000. With a
        // renewal of 300 and a balance of 120, missing is 180 and the message asks for 180 ₽. A
        // balance that covers the renewal makes missing ≤ 0, so no notice is posted.
        if (account.active && timeLeft in 1..ENDING_WINDOW_MILLIS &&
            missing > 0 && prefs.getLong(KEY_ENDING, 0) != expiresAt
        ) {
            val title = if (account.status == AccountStatus.TRIAL) {
                "Пробный период заканчивается"
            } else {
                "Подписка заканчивается"
            }
            show(
                notifications,
                ID_ENDING,
                title,
                "Меньше чем через сутки. Пополните баланс минимум на $missing ₽, чтобы VPN не отключился",
            )
            prefs.edit().putLong(KEY_ENDING, expiresAt).apply()
        }
    }

    private fun show(
        notifications: NotificationManager,
        id: Int,
        title: String,
        message: String,
    ) {
        // The channel is created before each notify so it exists on first use.
        notifications.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "Подписка",
                NotificationManager.IMPORTANCE_DEFAULT,
            ),
        )
        // The notification id doubles as the request code, giving each notice kind its own
        // PendingIntent, and the same id in notify replaces an earlier notice of that kind.
        val openApp = PendingIntent.getActivity(
            this,
            id,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_vpn)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(Notification.BigTextStyle().bigText(message))
            .setContentIntent(openApp)
            .setAutoCancel(true)
            .build()
        notifications.notify(id, notification)
    }

    companion object {
        private const val PERIODIC_JOB = 1001
        private const val SOON_JOB = 1002
        private const val CHANNEL_ID = "subscription"
        private const val PREFS = "subscription_notices"
        private const val KEY_ENDING = "ending_for"
        private const val KEY_EXPIRED = "expired_for"
        private const val KEY_UPDATE = "update_for"
        private const val ID_ENDING = 2001
        private const val ID_EXPIRED = 2002
        private const val ID_UPDATE = 2003
        /**
         * These are six hours, one minute and one day in milliseconds.
         */
        private const val PERIOD_MILLIS = 6 * 60 * 60 * 1000L
        private const val SOON_MILLIS = 60 * 1000L
        private const val ENDING_WINDOW_MILLIS = 24 * 60 * 60 * 1000L

        private fun builder(context: Context, id: Int): JobInfo.Builder =
            JobInfo.Builder(id, ComponentName(context, SubscriptionCheckJob::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)

        fun schedule(context: Context) {
            val scheduler = context.getSystemService(JobScheduler::class.java)
            // A pending periodic job is left as it is, so repeated calls don't restart its
            // schedule.
            if (scheduler.getPendingJob(PERIODIC_JOB) != null) return
            scheduler.schedule(
                builder(context, PERIODIC_JOB).setPeriodic(PERIOD_MILLIS).setPersisted(true).build(),
            )
        }

        // Разовая проверка не раньше чем через минуту.
        fun scheduleSoon(context: Context) {
            // Scheduling under the same id replaces a one-off run that is still pending.
            context.getSystemService(JobScheduler::class.java).schedule(
                builder(context, SOON_JOB).setMinimumLatency(SOON_MILLIS).build(),
            )
        }
    }
}
