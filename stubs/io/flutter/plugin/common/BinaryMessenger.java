// Stand-in for Flutter's embedding (io.flutter.plugin.common.BinaryMessenger), which no registry
// here serves: method calls pass as objects, with no binary codec between the two sides.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** What a channel's handler is registered with. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** The Dart side's way in: sends a method call on a channel and receives its reply. */
    void send(String channel, MethodCall call, MethodChannel.Result reply);
}
