// The start example: plays the Flutter screen's Dart side and the parts of Android that Robolectric
// lacks (the media scanner, JobScheduler running a job, the system starting a service).
// Run: mvn -q test -Dtest=Start -Dcalls=example/calls.txt
import android.app.Application
import android.app.Service
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ContentValues
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.net.URLConnection.guessContentTypeFromName
import media.MediaIndexProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.renlebex.truly_files.MainActivity
import org.renlebex.truly_files.ScreenshotChannel
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val app = App()
        File(System.getProperty("calls")).forEachLine { line ->
            if (line.isNotBlank()) println("$line -> ${app.line(line.trim())}")
        }
    }
}

/** The app as Android runs it: the media provider registered, MainActivity launched. */
class App {
    val context: Application = RuntimeEnvironment.getApplication()
    lateinit var activity: MainActivity

    init {
        Robolectric.setupContentProvider(MediaIndexProvider::class.java, "media")
        launch()
    }

    fun launch() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** One line of a calls file. */
    fun line(line: String): Any? {
        val words = line.split(Regex("\\s+"))
        return when (words[0]) {
            "add" -> add(File(words[1]))
            "job" -> job()
            "wait" -> waitRound()
            else -> call(words[0], words.drop(1).associate {
                val (key, value) = it.split("=", limit = 2)
                key to (value.toBooleanStrictOrNull() ?: value.toIntOrNull() ?: value)
            })
        }
    }

    /** The media scanner's part: copies an image into Pictures/Screenshots/ and indexes it. */
    fun add(image: File, folder: String = "Screenshots"): File {
        val dir = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folder
        )
        dir.mkdirs()
        val shot = image.copyTo(File(dir, image.name), overwrite = true)
        shot.setLastModified(image.lastModified())
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DATA, shot.path)
            put(MediaStore.Images.Media.SIZE, shot.length())
            put(MediaStore.Images.Media.MIME_TYPE, guessContentTypeFromName(shot.name))
            put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000)
        }
        context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        return shot
    }

    /** A channel call from the Dart side; then a service the app asked for is started. */
    fun call(method: String, args: Map<String, Any> = emptyMap()): Any? {
        var reply: Any? = null
        var answered = false
        activity.flutterEngine.dartExecutor.binaryMessenger.send(
            ScreenshotChannel.CHANNEL, MethodCall(method, args),
            object : MethodChannel.Result {
                override fun success(result: Any?) { reply = result; answered = true }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    reply = "error $errorCode: $errorMessage"; answered = true
                }
                override fun notImplemented() { reply = "not implemented"; answered = true }
            },
        )
        idleUntil { answered }
        shadowOf(context).nextStartedService?.let { start(it) }
        return reply
    }

    /** Starts a service as the system would. */
    @Suppress("UNCHECKED_CAST")
    private fun start(intent: Intent) {
        val service = Class.forName(intent.component!!.className) as Class<Service>
        Robolectric.buildService(service, intent).create().startCommand(0, 1)
    }

    /** Sends progress until the round is no longer running. */
    fun waitRound(): Any? {
        var progress: Any? = null
        idleUntil {
            progress = call("progress")
            (progress as Map<*, *>)["running"] != true
        }
        return progress
    }

    /** Runs the pending job as JobScheduler would: it leaves the schedule, then runs. */
    fun job(): String {
        val scheduler = context.getSystemService(JobScheduler::class.java)!!
        val info = scheduler.allPendingJobs.firstOrNull() ?: return "no job pending"
        scheduler.cancel(info.id)
        @Suppress("UNCHECKED_CAST")
        val service = Class.forName(info.service.className) as Class<JobService>
        val job = Robolectric.buildService(service).create().get()
        job.onStartJob(JobParameters(
            null, null, info.id, info.extras, info.transientExtras, info.clipData, 0,
            false, false, false, null, null, null,
        ))
        idleUntil { shadowOf(job).isJobFinished }
        return "job ${info.id} ran"
    }

    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "no answer within 60 s" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
