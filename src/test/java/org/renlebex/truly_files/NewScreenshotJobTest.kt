/*
 * Runs NewScreenshotJob through App.job with "new" on. A screenshot last modified ten minutes ago
 * becomes a WebP, while one modified just now is left alone.
 */
package org.renlebex.truly_files

import App
import android.app.job.JobScheduler
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NewScreenshotJobTest {
    private val app = App()

    @Test
    fun jobShrinksSettledNewScreenshotsAndWatchesAgain() {
        app.call("setSettings", mapOf("new" to true))
        val settled = app.add(png("Screenshot_1.png", System.currentTimeMillis() - 600_000))
        val fresh = app.add(png("Screenshot_2.png", System.currentTimeMillis()))
        assertEquals("job 7431 ran", app.job())
        assertFalse(settled.exists())
        assertTrue(isWebP(File(settled.parent, "Screenshot_1.webp")))
        assertTrue(fresh.exists())
        // App.job cancels the job before running it, so a pending job here means the job scheduled
        // the watch again.
        assertNotNull(app.context.getSystemService(JobScheduler::class.java)!!.getPendingJob(7431))
    }
}
