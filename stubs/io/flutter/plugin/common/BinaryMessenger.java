/*
 * Stand-in for Flutter's BinaryMessenger, without a codec: it carries method calls to channel handlers.
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {
  void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

  /** Delivers a call from the Dart side; a channel with no handler answers notImplemented. */
  void send(String channel, MethodCall call, MethodChannel.Result result);
}
