/*
 * Runs the shrinking round as a started foreground service. onStartCommand marks the progress as
 * running and hands the work to a background thread; that thread walks ScreenshotShrinker's
 * screenshot list, shrinks each one and publishes running totals to ScreenshotShrinker.progress.
 * The companion's stopping flag, raised from outside, ends the loop early. When the loop ends, the
 * final totals are saved to prefs under "last" and the service stops itself.
 */
package org.renlebex.truly_files

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import org.json.JSONObject

/** La ronde de fond : remplace chaque capture par du WebP, en publiant sa progression. */
class ShrinkService : Service() {

    companion object {
        /** Raised by ScreenshotShrinker.stopAll; the round checks it before each screenshot. */
        @Volatile var stopping = false

        private const val CHANNEL_ID = "smaller_screenshots"
        /**
         * startForeground needs a non-zero notification id; this one is reused for every round.
         */
        private const val NOTIFICATION_ID = 7433
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Started with startForegroundService on O and later, so it goes to the foreground at once.
        startForeground(NOTIFICATION_ID, notification())
        // Cleared here so a stop raised during an earlier round does not end this one at once.
        stopping = false
        // Set before the thread starts, so a progress call made right after start already sees
        // running = true rather than the previous round's final state.
        ScreenshotShrinker.progress = mapOf("running" to true)
        Thread { round() }.start()
        // If the process is killed, the system does not restart the service and the round is not
        // resumed.
        return START_NOT_STICKY
    }

    private fun notification(): Notification {
        // On O and later a notification must name an existing channel, so the channel is created
        // first; creating it again on later rounds leaves it as it is.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID, "Smaller screenshots", NotificationManager.IMPORTANCE_LOW
                )
            )
            Notification.Builder(this, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION") Notification.Builder(this)
        }
        return builder
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("Smaller screenshots")
            .build()
    }

    private fun round() {
        // The list and both settings are read once, so changes made during a round only apply to
        // the next one.
        val shots = ScreenshotShrinker.screenshots(this)
        val level = ScreenshotShrinker.level(this)
        val keep = ScreenshotShrinker.keepOriginals(this)
        var done = 0
        var made = 0
        var skipped = 0
        var before = 0L
        var after = 0L
        // Reads the counters when called, so each call reports the totals so far.
        fun state(running: Boolean) = mapOf(
            "running" to running, "total" to shots.size, "done" to done, "made" to made,
            "skipped" to skipped, "before" to before, "after" to after,
        )
        for (shot in shots) {
            // Batterie faible : la ronde s'abstient.
            if (stopping || ScreenshotShrinker.batteryLow(this)) break
            val outcome = ScreenshotShrinker.shrink(this, shot, level, keep)
            // Counts every screenshot handed to shrink, including those it skips.
            done++
            if (outcome.made) made++
            if (outcome.skipped) skipped++
            before += outcome.before
            after += outcome.after
            // Published after each screenshot, so progress moves one screenshot at a time.
            ScreenshotShrinker.progress = state(true)
        }
        // running = false is what a caller polling progress waits for.
        val last = state(false)
        ScreenshotShrinker.progress = last
        // The channel's progress reads this back once the round is over.
        ScreenshotShrinker.prefs(this).edit().putString("last", JSONObject(last).toString()).apply()
        @Suppress("DEPRECATION") stopForeground(true)
        stopSelf()
    }
}
