/*
 * Drives ScreenshotShrinker's method channel through App, as the Dart side would, and checks its
 * replies. The tests cover stored settings and the new-screenshot watch job, stats and WebP
 * samples that count only screenshots, the trash after a round (restore, empty, purge on relaunch)
 * and the reply to an unknown method. png makes repeatable test images and isWebP checks a file's
 * header.
 */
package org.renlebex.truly_files

import App
import android.app.job.JobScheduler
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A screenshot-like PNG (a gradient with a little noise), last modified at `modified`. */
fun png(name: String, modified: Long = System.currentTimeMillis() - 3_600_000): File {
    // Seeded by the name, so the same name gives the same pixels, and so the same file size, on
    // every run.
    val random = Random(name.hashCode())
    val bitmap = Bitmap.createBitmap(120, 200, Bitmap.Config.ARGB_8888)
    for (y in 0 until 200) for (x in 0 until 120) {
        // Every channel stays in range: red peaks at 119 * 2 + 11 = 249, green at 199 + 11 = 210.
        bitmap.setPixel(x, y, Color.rgb(x * 2 + random.nextInt(12), y + random.nextInt(12), 90))
    }
    val file = File(RuntimeEnvironment.getApplication().cacheDir, name)
    // PNG is lossless, so the quality argument has no effect.
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    // Set after writing, since writing the file updates its modification time.
    file.setLastModified(modified)
    return file
}

/**
 * A WebP file is a RIFF container: "RIFF" in bytes 0 to 3, the size in bytes 4 to 7, "WEBP" in
 * bytes 8 to 11.
 */
fun isWebP(file: File) = file.readBytes().let {
    String(it, 0, 4) == "RIFF" && String(it, 8, 4) == "WEBP"
}

@RunWith(RobolectricTestRunner::class)
class ChannelTest {
    private val app = App()

    @Test
    fun settingsAreStoredAndNewSchedulesTheWatch() {
        assertEquals(
            mapOf("new" to false, "level" to "sharp", "keep" to true), app.call("settings")
        )
        // Taken before setSettings, so the stored watch floor must be at or after it.
        val before = System.currentTimeMillis()
        val stored = mapOf("new" to true, "level" to "smallest", "keep" to false)
        app.call("setSettings", stored)
        assertEquals(stored, app.call("settings"))
        val prefs = ScreenshotShrinker.prefs(app.context)
        val since = prefs.getLong("newSince", 0)
        assertTrue(since >= before)
        val scheduler = app.context.getSystemService(JobScheduler::class.java)!!
        val job = scheduler.getPendingJob(7431)!!
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, job.triggerContentUris!![0].uri)
        // Already on: the watch floor stays where it was.
        Thread.sleep(5)
        app.call("setSettings", mapOf("new" to true))
        assertEquals(since, prefs.getLong("newSince", 0))
        // Turning "new" off cancels the watch job.
        app.call("setSettings", mapOf("new" to false))
        assertTrue(scheduler.allPendingJobs.isEmpty())
    }

    @Test
    fun statsAndSamplesCountOnlyScreenshots() {
        // Three PNGs plus an undecodable file, all in Screenshots, count as four; the Camera photo
        // and the GIF do not count, even though the GIF sits in Screenshots.
        val shots = (1..3).map { app.add(png("Screenshot_$it.png")) } +
            app.add(File(app.context.cacheDir, "broken.png").apply { writeText("not an image") })
        app.add(png("photo.png"), "Camera")
        app.add(File(app.context.cacheDir, "anim.gif").apply { writeText("GIF89a") })
        val bytes = shots.sumOf { it.length() }
        assertEquals(
            mapOf("count" to shots.size, "bytes" to bytes, "samples" to shots.size),
            app.call("stats"),
        )

        // The sample covers the bytes of all four screenshots, and its estimate must come out
        // below them.
        val sample = app.call("sample", mapOf("level" to "sharp")) as Map<*, *>
        assertEquals(bytes, sample["bytes"])
        assertTrue((sample["estimate"] as Long) < bytes)
        assertTrue(isWebP(File(sample["after"] as String)))

        // Indexes 0 to 3 cover the four screenshots; only the undecodable one should fail.
        val rows = (0 until 4).map {
            app.call("sampleOne", mapOf("level" to "exact", "index" to it))
        }
        assertEquals(1, rows.count { it == mapOf("failed" to true) })
        rows.filter { it != mapOf("failed" to true) }
            .forEach { assertTrue(isWebP(File((it as Map<*, *>)["after"] as String))) }
        // Index 4 is one past the last screenshot, so the reply is null.
        assertNull(app.call("sampleOne", mapOf("index" to 4)))
    }

    @Test
    fun trashIsRestoredEmptiedAndPurgedWhenDue() {
        val first = app.add(png("Screenshot_1.png"))
        val stamp = first.lastModified()
        // The user's own Screenshot_3.webp makes the shrunk copy Screenshot_3_s.webp.
        val third = app.add(png("Screenshot_3.png"))
        val own = File(first.parent, "Screenshot_3.webp").apply { writeText("own") }
        // The trash keeps the originals, so its byte total is the sum of the two PNGs.
        val bytes = first.length() + third.length()
        app.call("start")
        app.waitRound()
        val trash = app.call("trash") as Map<*, *>
        assertEquals(2, trash["count"])
        assertEquals(bytes, trash["bytes"])
        // One week is 604,800,000 ms.
        val week = 7 * 86_400_000L
        val due = System.currentTimeMillis() + week
        // The entry falls due a week after it was trashed, which is before due was computed, so
        // until lies up to a minute below due.
        assertTrue(trash["until"] as Long in due - 60_000..due)
        // Restoring brings back the original timestamps and removes both WebP copies, but not the
        // user's own file.
        assertEquals(2, app.call("restoreAll"))
        assertEquals(stamp, first.lastModified())
        assertFalse(File(first.parent, "Screenshot_1.webp").exists())
        assertFalse(File(first.parent, "Screenshot_3_s.webp").exists())
        assertEquals("own", own.readText())

        app.add(png("Screenshot_2.png"))
        app.call("start")
        app.waitRound()
        assertEquals(1, app.call("emptyTrash"))
        assertEquals(0, (app.call("trash") as Map<*, *>)["count"])

        // Registering the channel again purges the entry that is due and keeps the fresh one.
        val dir = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
            ".TrulyScreenshotTrash",
        )
        // A file in the trash folder that the due entry below points to.
        val kept = File(dir, "1_kept.png").apply { writeText("kept") }
        val now = System.currentTimeMillis()
        // One entry is a week and 1 ms old, so it is due; the other is fresh and its file never
        // exists, yet it still counts.
        File(dir, "trash.json").writeText(JSONArray()
            .put(JSONObject().put("kept", kept.path).put("at", now - week - 1))
            .put(JSONObject().put("kept", File(dir, "2_fresh.png").path).put("at", now))
            .toString())
        // launch registers the channel again, which runs the purge.
        app.launch()
        assertEquals(1, (app.call("trash") as Map<*, *>)["count"])
        assertFalse(kept.exists())
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        // The handler exists but does not know the method, so the reply is notImplemented.
        assertEquals("not implemented", app.call("frobnicate"))
    }
}
