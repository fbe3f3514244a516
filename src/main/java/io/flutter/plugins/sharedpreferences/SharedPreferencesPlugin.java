/*
 * Registers the plugins.flutter.io/shared_preferences method channel when the plugin attaches to
 * an engine, and routes its calls to a MethodCallHandlerImpl built with the application context.
 * Detaching stops that handler, unhooks it from the channel and leaves both fields null until the
 * next attach.
 */
package io.flutter.plugins.sharedpreferences;

import android.content.Context;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

/** Plugin for reading and writing simple values to a preferences file. */

public class SharedPreferencesPlugin implements FlutterPlugin {
  private MethodChannel channel; // Nullable
  private MethodCallHandlerImpl methodCallHandler; // Nullable

  private void setupChannel(BinaryMessenger messenger, Context context) {
    channel = new MethodChannel(messenger, "plugins.flutter.io/shared_preferences");
    methodCallHandler = new MethodCallHandlerImpl(context);
    channel.setMethodCallHandler(methodCallHandler);
  }

  /**
   * Expects setupChannel to have run first, since both fields are dereferenced without a null
   * check.
   */
  private void teardownChannel() {
    methodCallHandler.stopListening();
    methodCallHandler = null;
    channel.setMethodCallHandler(null);
    channel = null;
  }

  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {
    setupChannel(binding.getBinaryMessenger(), binding.getApplicationContext());
  }

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
    teardownChannel();
  }
}
