/*
 * Finds PNG and JPEG screenshots through MediaStore, re-encodes each to WebP and replaces the
 * original only when the result is at least about 10 % smaller and has the same dimensions. A
 * replaced original is either deleted or moved into a hidden trash folder, and each move is
 * recorded in trash.json so the trash can be summarised, purged after KEEP_DAYS or restored. User
 * choices come from the shared preferences named PREFS. watchNew schedules a content-triggered job
 * on the images collection, and shrinkNew processes screenshots added since a mark it saves in
 * those preferences. The trash methods synchronize on this object, so the read-modify-write cycles
 * on trash.json cannot interleave.
 */
package org.renlebex.truly_files

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object ScreenshotShrinker {

    /**
     * bytes is the MediaStore SIZE value, and id is the MediaStore _ID that forget uses to delete
     * the original's row.
     */
    data class Shot(val file: File, val bytes: Long, val id: Long)
    /**
     * made is true only when a WebP replaced the original, and skipped is true when encoding
     * worked but saved too little; in every case where nothing was replaced, after equals before.
     */
    data class Outcome(val made: Boolean, val skipped: Boolean, val before: Long, val after: Long)

    const val PREFS = "screenshot_shrink"
    /**
     * Both the trashState deadline and the emptyDue cutoff use this as 7 * 24 * 3_600_000 =
     * 604,800,000 ms.
     */
    const val KEEP_DAYS = 7L          // corbeille purgée après 7 jours

    @Volatile var progress: Map<String, Any> = mapOf("running" to false)

    private const val TRASH = ".TrulyScreenshotTrash"
    private const val TRASH_LIST = "trash.json"

    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * format and quality recognise only "exact" and "smallest", so the default "sharp" and any
     * unknown value both get lossy quality 90.
     */
    fun level(context: Context) =
        prefs(context).getString("level", "sharp") ?: "sharp"

    fun keepOriginals(context: Context) = prefs(context).getBoolean("keep", true)
    fun newOn(context: Context) = prefs(context).getBoolean("new", false)

    /**
     * Captures = tous les PNG/JPEG sous un dossier /Screenshots/, hors corbeille.
     */
    fun screenshots(context: Context, since: Long = 0L): List<Shot> {
        val result = mutableListOf<Shot>()
        val projection = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.SIZE,
        )
        // The path test is a substring match, so a Screenshots folder at any depth qualifies,
        // whatever its parent.
        var selection = "(${MediaStore.Images.Media.MIME_TYPE} = 'image/png' " +
            "OR ${MediaStore.Images.Media.MIME_TYPE} = 'image/jpeg') AND " +
            "${MediaStore.Images.Media.DATA} LIKE '%/Screenshots/%'"
        if (since > 0) {
            // date_added est en secondes
            selection += " AND ${MediaStore.Images.Media.DATE_ADDED} >= ${since / 1000}"
        }
        try {
            context.contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection,
                null, "${MediaStore.Images.Media.DATE_ADDED} DESC",
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    // Rows without a path are skipped, and so are rows whose file no longer exists
                    // on disk.
                    val path = cursor.getString(1) ?: continue
                    val f = File(path)
                    if (!f.exists()) continue
                    // Trashed originals sit under Pictures/.TrulyScreenshotTrash, so they are
                    // excluded even if the media store still lists them.
                    if (path.contains("/$TRASH/")) continue
                    result += Shot(f, cursor.getLong(2), cursor.getLong(0))
                }
            }
        } catch (_: Exception) {
        }
        // If the query throws, whatever was collected is returned, which may be an empty list;
        // results are ordered newest first.
        return result
    }

    // --- Encodage WebP -----------------------------------------------------

    private fun format(level: String): Bitmap.CompressFormat =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30 and above, "exact" selects lossless WebP; older versions have only the
            // single deprecated WEBP format.
            if (level == "exact") Bitmap.CompressFormat.WEBP_LOSSLESS
            else Bitmap.CompressFormat.WEBP_LOSSY
        } else {
            @Suppress("DEPRECATION") Bitmap.CompressFormat.WEBP
        }

    /**
     * With WEBP_LOSSLESS the quality value sets compression effort rather than fidelity.
     */
    private fun quality(level: String): Int = when (level) {
        "exact" -> 100
        "smallest" -> 70
        else -> 90
    }

    /** Null = image illisible ou encodage échoué : on la laisse tranquille. */
    fun encode(file: File, level: String): ByteArray? {
        val bitmap = try {
            // decodeFile returns null for an unreadable file, and that null flows through the
            // elvis operator to a null result.
            BitmapFactory.decodeFile(file.path)
        } catch (_: Throwable) {  // bitmap géant : OutOfMemoryError, on saute
            null
        } ?: return null
        return try {
            val out = ByteArrayOutputStream()
            bitmap.compress(format(level), quality(level), out)
            out.toByteArray()
        } catch (_: Throwable) {
            null
        } finally {
            // The finally block frees the pixel memory right away, on success and on failure.
            bitmap.recycle()
        }
    }

    // --- Remplacement ------------------------------------------------------

    fun shrink(
        context: Context,
        shot: Shot,
        level: String,
        keep: Boolean,
    ): Outcome {
        val original = shot.file
        val before = original.length()
        // A failed encode reports neither made nor skipped. Example for the check below: with a
        // 1,000,000-byte PNG the limit is 900,000, so a 950,000-byte WebP is skipped and an
        // 850,000-byte one goes on.
        val bytes = encode(original, level) ?: return Outcome(false, false, before, before)
        // L'encodage doit économiser au moins ~10 % pour remplacer l'original
        if (bytes.size > before * 0.9) return Outcome(false, true, before, before)

        // If X.webp already exists, X_s.webp is used instead. The trash entry records which one
        // was written, so restoreAll deletes only that one.
        var target = File(original.parentFile, original.nameWithoutExtension + ".webp")
        if (target.exists()) {
            // Un "X.webp" existe déjà
            target = File(original.parentFile, original.nameWithoutExtension + "_s.webp")
        }
        // The original's modification time is read before the original is moved or deleted, then
        // reused for the WebP's mtime, the trash entry and DATE_TAKEN.
        val stamp = original.lastModified()
        try {
            target.writeBytes(bytes)
            target.setLastModified(stamp)
            // Vérification dimensions avant toute suppression
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // inJustDecodeBounds reads only the header dimensions, without allocating pixels.
            BitmapFactory.decodeFile(target.path, opts)
            val real = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(original.path, real)
            // A WebP that cannot be read gives a width of -1, which differs from a readable
            // original's width, so it is deleted; the original is left untouched.
            if (opts.outWidth != real.outWidth || opts.outHeight != real.outHeight) {
                target.delete()
                return Outcome(false, false, before, before)
            }
        } catch (_: Exception) {
            target.delete()
            return Outcome(false, false, before, before)
        }

        // The original is removed only after the WebP has been written and verified, and the trash
        // entry records which file was written so restoreAll can remove it.
        if (keep) toTrash(context, original, stamp, target) else original.delete()
        // By this point the original has been moved or deleted, so its MediaStore row is removed
        // by id.
        forget(context, shot.id)
        // Scanning is asynchronous, which is why setTaken waits before it looks up the new row.
        MediaScannerConnection.scanFile(
            context, arrayOf(target.path), arrayOf("image/webp"), null
        )
        setTaken(context, target, stamp)
        // after is the real on-disk size of the written WebP.
        return Outcome(true, false, before, target.length())
    }

    /** Retire l'original de l'index MediaStore. */
    private fun forget(context: Context, id: Long) {
        try {
            context.contentResolver.delete(
                Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id.toString()),
                null, null,
            )
        } catch (_: Exception) {
        }
    }

    /**
     * The update matches the row by its file path; if the scan has not yet created that row, zero
     * rows change and nothing retries.
     */
    private fun setTaken(context: Context, file: File, taken: Long) {
        // Laisse le temps à l'indexation avant de fixer datetaken.
        Thread {
            Thread.sleep(1500)
            try {
                val values = ContentValues().apply {
                    put(MediaStore.Images.Media.DATE_TAKEN, taken)
                }
                context.contentResolver.update(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    values,
                    "${MediaStore.Images.Media.DATA} = ?",
                    arrayOf(file.path),
                )
            } catch (_: Exception) {
            }
        }.start()
    }

    // --- Corbeille ---------------------------------------------------------

    private fun trashDir(): File {
        // Every call creates the folder under the public Pictures directory if needed, and the
        // .nomedia file keeps the media scanner out of it.
        val dir = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
            TRASH
        )
        dir.mkdirs()
        // Les originaux en corbeille restent hors Galerie
        val nomedia = File(dir, ".nomedia")
        if (!nomedia.exists()) nomedia.createNewFile()
        return dir
    }

    /**
     * A missing or unparsable list is read as empty, and the next saveTrash then overwrites it.
     */
    private fun trashList(): JSONArray {
        val list = File(trashDir(), TRASH_LIST)
        return try {
            if (list.exists()) JSONArray(list.readText()) else JSONArray()
        } catch (_: Exception) {
            JSONArray()
        }
    }

    /**
     * The whole array is written at once, replacing the previous file.
     */
    private fun saveTrash(trash: JSONArray) =
        File(trashDir(), TRASH_LIST).writeText(trash.toString())

    @Synchronized
    private fun toTrash(context: Context, original: File, taken: Long, made: File) {
        val dir = trashDir()
        // The millisecond prefix keeps same-named originals from different folders apart inside
        // the trash.
        val kept = File(dir, System.currentTimeMillis().toString() + "_" + original.name)
        // renameTo can fail, for example across filesystems, so the fallback copies the file and
        // deletes the source.
        if (!original.renameTo(kept)) {
            original.copyTo(kept, overwrite = true)
            original.delete()
        }
        val trash = trashList()
        // taken is the original's mtime, restored later; at is the trash time used for expiry;
        // bytes feeds trashState.
        trash.put(
            JSONObject()
                .put("kept", kept.path)
                .put("from", original.path)
                .put("made", made.path)
                .put("taken", taken)
                .put("at", System.currentTimeMillis())
                .put("bytes", kept.length())
        )
        saveTrash(trash)
    }

    /** count / bytes / until (date d'effacement auto). */
    @Synchronized
    fun trashState(): Map<String, Any> {
        // The deadline follows the newest entry, for example an entry at T gives until = T +
        // 604,800,000; an empty trash reports 0.
        val trash = trashList()
        var bytes = 0L
        var newest = 0L
        for (i in 0 until trash.length()) {
            val e = trash.getJSONObject(i)
            bytes += e.optLong("bytes")
            newest = maxOf(newest, e.optLong("at"))
        }
        return mapOf(
            "count" to trash.length(),
            "bytes" to bytes,
            "until" to if (newest == 0L) 0L else
                newest + KEEP_DAYS * 24 * 3_600_000,
        )
    }

    /** Efface définitivement. all=true vide tout, sinon ce qui est dû (7 j). */
    @Synchronized
    fun emptyDue(all: Boolean = false): Int {
        val trash = trashList()
        val kept = JSONArray()
        // An entry whose time equals the cutoff exactly counts as due; with all=true, dates are
        // ignored.
        val dueBefore = System.currentTimeMillis() - KEEP_DAYS * 24 * 3_600_000
        var deleted = 0
        for (i in 0 until trash.length()) {
            val e = trash.getJSONObject(i)
            if (all || e.optLong("at") <= dueBefore) {
                File(e.optString("kept")).delete()
                // An entry is counted and dropped from the list even if its file was already gone.
                deleted++
            } else {
                kept.put(e)
            }
        }
        // The list is rewritten with only the entries that were not due.
        saveTrash(kept)
        return deleted
    }

    /** Remet chaque original de la corbeille à sa place, sans modification. */
    @Synchronized
    fun restoreAll(context: Context): Int {
        val trash = trashList()
        val kept = JSONArray()
        var restored = 0
        for (i in 0 until trash.length()) {
            val e = trash.getJSONObject(i)
            val src = File(e.optString("kept"))
            val dest = File(e.optString("from"))
            // Entries whose trashed file has vanished are dropped from the list and are not
            // counted.
            if (!src.exists()) continue
            // Le WebP qui a pris la place disparaît, l'original revient
            File(e.optString("made")).delete()
            if (!src.renameTo(dest)) {
                try {
                    src.copyTo(dest, overwrite = true)
                    src.delete()
                } catch (_: Throwable) {
                    // If the copy fails, the entry stays in the list so a later restore can retry
                    // it.
                    kept.put(e)
                    continue
                }
            }
            // The restored file gets back the modification time it had before shrinking.
            dest.setLastModified(e.optLong("taken"))
            // A null MIME type lets the scanner infer the type from the file.
            MediaScannerConnection.scanFile(context, arrayOf(dest.path), null, null)
            restored++
        }
        saveTrash(kept)
        return restored
    }

    // --- Écouteur nouvelles captures ----------------------------------------

    private const val JOB_NEW = 7431
    private const val JOB_LATER = 7432
    private const val NEW_AFTER_MS = 180_000L

    /**
     * When the feature is off, both job ids are cancelled; otherwise only JOB_NEW is scheduled
     * here.
     */
    fun watchNew(context: Context) {
        val scheduler = context.getSystemService(JobScheduler::class.java) ?: return
        if (!newOn(context)) {
            scheduler.cancel(JOB_NEW)
            scheduler.cancel(JOB_LATER)
            return
        }
        // The job fires after 180 s with no further changes under the images URI, and at most 540
        // s after the first change.
        val job = JobInfo.Builder(
            JOB_NEW, ComponentName(context, NewScreenshotJob::class.java)
        )
            .addTriggerContentUri(
                JobInfo.TriggerContentUri(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS,
                )
            )
            .setTriggerContentUpdateDelay(NEW_AFTER_MS)
            .setTriggerContentMaxDelay(3 * NEW_AFTER_MS)
            .build()
        try {
            // Scheduling with the same id replaces any pending JOB_NEW.
            scheduler.schedule(job)
        } catch (_: Exception) {
        }
    }

    /** Ronde des captures entrées depuis la dernière passe (24 h au premier passage). */
    fun shrinkNew(context: Context) {
        val store = prefs(context)
        // The mark is in milliseconds, while screenshots compares it in seconds against
        // DATE_ADDED.
        val floor = store.getLong("newSince", System.currentTimeMillis() - 86_400_000)
        // Ignore les captures modifiées dans les 3 dernières minutes
        val stableBefore = System.currentTimeMillis() - NEW_AFTER_MS
        val level = level(context)
        val keep = keepOriginals(context)
        var newMark = floor
        for (shot in screenshots(context, floor)) {
            // Skipped recent files are not used to move the mark.
            if (shot.file.lastModified() > stableBefore) continue
            shrink(context, shot, level, keep)
            newMark = maxOf(newMark, shot.file.lastModified())
        }
        // maxOf keeps the saved mark from ever moving below the previous floor.
        store.edit().putLong("newSince", maxOf(newMark, floor)).apply()
        // Each pass also purges trash entries older than KEEP_DAYS.
        emptyDue(false)
    }

    // --- Contrôle des rondes -------------------------------------------------

    /** Lance la ronde de fond. */
    fun startAll(context: Context) {
        val intent = Intent(context, ShrinkService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26, an app starting a service from the background must use
            // startForegroundService, and that service must then call startForeground.
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }

    fun stopAll() {
        // Only the flag is set; nothing here stops the service or waits for it.
        ShrinkService.stopping = true
    }

    /** true = batterie < 15 % et pas en charge : la ronde s'abstient. */
    fun batteryLow(context: Context): Boolean {
        // With a null receiver, registerReceiver just returns the sticky battery broadcast, and no
        // receiver is registered.
        val intent = context.registerReceiver(
            null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        ) ?: return false
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val max = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        val plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
        // Example: level 28 on scale 200 gives 28 * 100 / 200 = 14, so the battery counts as low
        // when unplugged; missing extras give -1, which yields false.
        return !plugged && level >= 0 && max > 0 && level * 100 / max < 15
    }
}
