// Stand-in for Flutter's embedding (io.flutter.embedding.engine.FlutterEngine), which no registry
// here serves: no Dart VM and no renderer, only the messenger that channels register on.
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public FlutterEngine(Context context) {
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
