package org.renlebex.truly_files

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

/** The Flutter screen's activity: registers the app's method channels on its engine. */
class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        ScreenshotChannel.register(this, flutterEngine.dartExecutor.binaryMessenger)
    }
}
