/*
 * Runs full rounds of ShrinkService through the channel's start, stop and progress calls. The
 * tests check that each screenshot becomes a WebP, that the originals go to the trash only when
 * "keep" is on, and the final totals. They also check that stop and low battery each cut the round
 * short.
 */
package org.renlebex.truly_files

import App
import android.content.Intent
import android.os.BatteryManager
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShrinkServiceTest {
    private val app = App()

    /**
     * The WebP copy shares the screenshot's folder and base name.
     */
    private fun webp(shot: File) = File(shot.parent, shot.nameWithoutExtension + ".webp")

    @Test
    fun roundReplacesEachScreenshotAndKeepsTheOriginals() {
        val shots = (1..3).map { app.add(png("Screenshot_$it.png")) }
        val before = shots.sumOf { it.length() }
        app.call("start")
        app.waitRound()
        // Each original is gone from the folder; with "keep" on by default, all three sit in the
        // trash.
        shots.forEach { assertFalse(it.exists()); assertTrue(isWebP(webp(it))) }
        assertEquals(3, (app.call("trash") as Map<*, *>)["count"])
        val totals = mapOf(
            "running" to false, "total" to 3, "done" to 3, "made" to 3, "skipped" to 0,
            "before" to before.toInt(), "after" to shots.sumOf { webp(it).length() }.toInt(),
        )
        assertEquals(totals, app.call("progress"))
        val last = JSONObject(ScreenshotShrinker.prefs(app.context).getString("last", null)!!)
        // The stored final state holds the same keys as the progress reply.
        assertEquals(totals.keys, last.keys().asSequence().toSet())
    }

    @Test
    fun withoutKeepTheOriginalIsDeleted() {
        app.call("setSettings", mapOf("keep" to false))
        val shot = app.add(png("Screenshot_1.png"))
        app.call("start")
        app.waitRound()
        assertFalse(shot.exists())
        assertTrue(isWebP(webp(shot)))
        // With "keep" off, nothing goes to the trash.
        assertEquals(0, (app.call("trash") as Map<*, *>)["count"])
    }

    @Test
    fun stopEndsTheRoundEarly() {
        repeat(5) { app.add(png("Screenshot_$it.png")) }
        app.call("start")
        app.call("stop")
        // The round thread may finish some screenshots before stop lands, so only fewer than five
        // is required.
        assertTrue(((app.waitRound() as Map<*, *>)["done"] as Int) < 5)
    }

    @Test
    fun lowBatteryLeavesEveryScreenshot() {
        // A sticky battery broadcast at 10 of 100 makes the battery read as low for the whole
        // round.
        app.context.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 10).putExtra(BatteryManager.EXTRA_SCALE, 100))
        val shots = (1..2).map { app.add(png("Screenshot_$it.png")) }
        app.call("start")
        assertEquals(0, (app.waitRound() as Map<*, *>)["made"])
        // No screenshot was touched, so every original is still in place.
        shots.forEach { assertTrue(it.exists()) }
    }
}
