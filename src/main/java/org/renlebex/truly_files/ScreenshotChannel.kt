package org.renlebex.truly_files

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import java.io.File
import java.util.concurrent.Executors

/** Method channel for the "smaller screenshots" feature: settings, runs, trash and
 * before/after previews. A single-thread executor keeps the encoding off the main thread. */
object ScreenshotChannel {
    const val CHANNEL = "melrozo/smaller_screenshots"
    /**
     * Cache fields are read and written only by tasks on this one thread, so they need no locking.
     */
    private val worker = Executors.newSingleThreadExecutor()

    fun register(context: Context, messenger: BinaryMessenger) {
        val app = context.applicationContext
        // Empty any trash that is already due, off the main thread.
        worker.execute { runCatching { ScreenshotShrinker.emptyDue() } }
        MethodChannel(messenger, CHANNEL).setMethodCallHandler { call, result ->
            when (call.method) {
                "setSettings" -> {
                    val e = ScreenshotShrinker.prefs(app).edit()
                    call.argument<Boolean>("new")?.let {
                        e.putBoolean("new", it)
                        // Going ON starts the watch floor now; already-on keeps its original one.
                        if (it && !ScreenshotShrinker.newOn(app)) {
                            e.putLong("newSince", System.currentTimeMillis())
                        }
                    }
                    call.argument<String>("level")?.let { e.putString("level", it) }
                    call.argument<Boolean>("keep")?.let { e.putBoolean("keep", it) }
                    // The commit is synchronous, so the new values are stored before watchNew
                    // runs.
                    e.commit()
                    ScreenshotShrinker.watchNew(app)
                    result.success(null)
                }
                "start" -> { ScreenshotShrinker.startAll(app); result.success(null) }
                "stop" -> { ScreenshotShrinker.stopAll(); result.success(null) }
                "restoreAll" -> background(result) { ScreenshotShrinker.restoreAll(app) }
                "emptyTrash" -> background(result) { ScreenshotShrinker.emptyDue(true) }
                "trash" -> background(result) { ScreenshotShrinker.trashState() }
                // Returns {failed} when the sampled screenshot can't be encoded.
                "sampleOne" ->
                    background(result) {
                        sampleOne(
                            app,
                            call.argument<String>("level") ?: ScreenshotShrinker.level(app),
                            call.argument<Int>("index") ?: 0,
                        )
                    }
                "stats" -> background(result) { stats(app) }
                "settings" -> result.success(mapOf(
                    "new" to ScreenshotShrinker.newOn(app),
                    "level" to ScreenshotShrinker.level(app),
                    "keep" to ScreenshotShrinker.keepOriginals(app),
                ))
                "progress" -> {
                    // Live map while a run is going; otherwise the last persisted one (so a
                    // screen opened after it finished still has the totals).
                    var p: Map<String, Any?> = ScreenshotShrinker.progress
                    if (p["running"] != true) {
                        ScreenshotShrinker.prefs(app).getString("last", null)
                            ?.let { runCatching { p = jsonToMap(JSONObject(it)) } }
                    }
                    result.success(p)
                }
                "sample" -> background(result) {
                    sample(app, call.argument<String>("level") ?: ScreenshotShrinker.level(app))
                }
                else -> result.notImplemented()
            }
        }
    }

    /** Run `fn` on the worker and reply on the main thread. */
    private fun background(result: MethodChannel.Result, fn: () -> Any?) {
        worker.execute {
            // A thrown error is answered as a channel error, not as a null success.
            val value = runCatching { fn() }
            // The result is answered on the main thread.
            Handler(Looper.getMainLooper()).post {
                value.fold({ result.success(it) }, { result.error("failed", it.toString(), null) })
            }
        }
    }

    private fun jsonToMap(o: JSONObject): Map<String, Any?> =
        o.keys().asSequence().associateWith { o.opt(it) }

    // The listing and the encoded samples are cached for 30 s.
    private var shots: List<ScreenshotShrinker.Shot> = emptyList()
    private var shotsAt = 0L
    private val samples = HashMap<String, Map<String, Any?>>()

    private fun shotsOf(context: Context): List<ScreenshotShrinker.Shot> {
        val now = System.currentTimeMillis()
        if (now - shotsAt > 30_000) {
            shots = ScreenshotShrinker.screenshots(context)
            shotsAt = now
            // Cached samples are keyed by index into the old listing, so they are dropped whenever
            // it is reloaded.
            samples.clear()
        }
        return shots
    }

    /** Count and total size of the screenshots, without encoding any of them. */
    private fun stats(context: Context): Map<String, Any?> {
        val all = shotsOf(context)
        return mapOf(
            "count" to all.size,
            "bytes" to all.sumOf { it.bytes },
            "samples" to minOf(20, all.size),
        )
    }

    /** Encode a single evenly spread sample for one level, cached per level and index.
     * Returns null when there is no screenshot at that index. */
    private fun sampleOne(context: Context, level: String, index: Int): Map<String, Any?>? {
        val all = shotsOf(context)
        if (all.isEmpty()) return null
        val n = minOf(20, all.size)
        if (index !in 0 until n) return null
        val key = "$level|$index"
        samples[key]?.let { return it }
        // Stride is all.size / n, so every index below n stays in range: with 45 shots, n is 20,
        // the stride is 2 and index 19 reads shot 38.
        val shot = all[index * (all.size / n)]
        val out = ScreenshotShrinker.encode(shot.file, level)
            ?: return mapOf("failed" to true)
        // Each level and index writes its own file, so a cached row keeps pointing at its own
        // image.
        val after = File(context.cacheDir, "smaller_${level}_$index.webp")
        after.writeBytes(out)
        val row = mapOf(
            "before" to shot.file.path,
            "after" to after.path,
            "beforeBytes" to shot.file.length(),
            "afterBytes" to after.length().coerceAtMost(shot.file.length()),
        )
        samples[key] = row
        return row
    }

    private fun sample(context: Context, level: String): Map<String, Any?> {
        val all = ScreenshotShrinker.screenshots(context)
        val totalBytes = all.sumOf { it.bytes }
        if (all.isEmpty()) return mapOf("count" to 0L, "bytes" to 0L, "estimate" to 0L)
        val step = maxOf(1, all.size / 20)
        // With 45 shots the step is 2, giving 23 picks, trimmed to 20; with fewer than 40 shots
        // the step is 1 and the first 20 are taken.
        val picks = all.filterIndexed { i, _ -> i % step == 0 }.take(20)
        var beforeBytes = 0L
        var afterBytes = 0L
        var firstIn: ScreenshotShrinker.Shot? = null
        var firstOut: File? = null
        for (s in picks) {
            val out = ScreenshotShrinker.encode(s.file, level) ?: continue
            beforeBytes += s.file.length()
            // A sample that grows counts as unchanged, so the estimate never exceeds the total.
            afterBytes += out.size.toLong().coerceAtMost(s.file.length())
            // The preview is the first sample that encoded, not necessarily the first pick.
            if (firstOut == null) {
                firstIn = s
                firstOut = File(context.cacheDir, "smaller_preview_$level.webp")
                firstOut.writeBytes(out)
            }
        }
        // The ratio covers only samples that encoded. If none did, it is 1.0 and the estimate
        // equals the total. Example: 2,000,000 bytes in and 500,000 out gives 0.25, so 40 MB
        // estimates to 10 MB.
        val ratio = if (beforeBytes > 0) afterBytes.toDouble() / beforeBytes else 1.0
        return mapOf(
            "count" to all.size,
            "bytes" to totalBytes,
            "estimate" to (totalBytes * ratio).toLong(),
            "before" to firstIn?.file?.path,
            "after" to firstOut?.path,
            "beforeBytes" to (firstIn?.file?.length() ?: 0L),
            "afterBytes" to (firstOut?.length() ?: 0L),
        )
    }
}
