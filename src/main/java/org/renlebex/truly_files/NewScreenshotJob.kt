package org.renlebex.truly_files

import android.app.job.JobParameters
import android.app.job.JobService

/** Scheduled by ScreenshotShrinker.watchNew: runs when MediaStore changes while "new" is on. */
class NewScreenshotJob : JobService() {

    override fun onStartJob(params: JobParameters): Boolean {
        Thread {
            // Batterie faible : la ronde s'abstient.
            if (!ScreenshotShrinker.batteryLow(this)) ScreenshotShrinker.shrinkNew(this)
            // A content-trigger job runs once, so it is scheduled anew to keep watching.
            ScreenshotShrinker.watchNew(this)
            jobFinished(params, false)
        }.start()
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean = false
}
