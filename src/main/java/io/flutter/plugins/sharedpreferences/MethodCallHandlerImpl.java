/*
 * Serves shared-preferences method calls from the channel against one private preferences file.
 * Each write builds its own edit and hands it to commitAsync, which commits on a single worker
 * thread and posts the boolean outcome back through a main-looper handler. Because there is one
 * worker, writes commit in call order and their results reach the channel on the main thread.
 * Doubles and string lists are stored as strings behind a marker prefix, and getAll strips those
 * prefixes to return Double and List values again. stopListening shuts the worker down.
 */
package io.flutter.plugins.sharedpreferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Implementation of the shared preferences channel. Preferences can't hold doubles and string lists, so those are
 * stored as strings behind a prefix.
 */
class MethodCallHandlerImpl implements MethodChannel.MethodCallHandler {

  private static final String SHARED_PREFERENCES_NAME = "FlutterSharedPreferences";
  /**
   * getAll decodes any stored string that starts with one of these prefixes, whichever call wrote
   * it.
   */
  private static final String LIST_PREFIX = "FlutterSharedPreferences.list:";
  private static final String DOUBLE_PREFIX = "FlutterSharedPreferences.double:";

  private final SharedPreferences preferences;
  /**
   * A single thread commits edits in the order they were submitted, so a set followed by a remove
   * lands in that order.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  private final Handler handler = new Handler(Looper.getMainLooper());

  MethodCallHandlerImpl(Context context) {
    preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    // Read for every method; clear and getAll do not use it.
    String key = call.argument("key");
    // Each call gets a fresh editor, so edits from different calls never share one commit.
    SharedPreferences.Editor editor = preferences.edit();
    switch (call.method) {
      case "setBool":
        commitAsync(editor.putBoolean(key, call.argument("value")), result);
        break;
      case "setInt":
        // Any Number is widened to long, so an Integer 42 is stored as a long and read back as
        // 42L.
        commitAsync(editor.putLong(key, ((Number) call.argument("value")).longValue()), result);
        break;
      case "setDouble":
        // The double is stored as text after the prefix; 2.5 becomes the prefix followed by "2.5",
        // which getAll parses back with Double.valueOf.
        commitAsync(editor.putString(key, DOUBLE_PREFIX + call.argument("value")), result);
        break;
      case "setString":
        commitAsync(editor.putString(key, call.argument("value")), result);
        break;
      case "setStringList":
        List<String> list = call.argument("value");
        // The list is written as a JSON array after the prefix; [b, a, b] becomes the prefix plus
        // ["b","a","b"], so order and duplicates survive.
        commitAsync(editor.putString(key, LIST_PREFIX + new JSONArray(list)), result);
        break;
      case "remove":
        commitAsync(editor.remove(key), result);
        break;
      case "clear":
        commitAsync(editor.clear(), result);
        break;
      case "getAll":
        try {
          // Reads on the calling thread, unlike writes, so a write still queued on the worker may
          // not be visible yet.
          result.success(getAll());
        } catch (JSONException e) {
          // One stored list that does not parse fails the whole getAll with a StorageError; the
          // entry is not skipped.
          result.error("StorageError", e.getMessage(), null);
        }
        break;
      default:
        result.notImplemented();
    }
  }

  /** Stops the worker that commits the writes. */
  void stopListening() {
    executor.shutdown();
  }

  /**
   * commit blocks until the write is done and reports whether it succeeded. Running it on the
   * worker keeps that wait off the caller, and the handler post delivers the answer on the main
   * thread.
   */
  private void commitAsync(SharedPreferences.Editor editor, MethodChannel.Result result) {
    executor.execute(
        () -> {
          boolean written = editor.commit();
          handler.post(() -> result.success(written));
        });
  }

  private Map<String, Object> getAll() throws JSONException {
    Map<String, Object> all = new HashMap<>();
    for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
      Object value = entry.getValue();
      // The list prefix is checked before the double prefix; the two differ, so at most one of
      // them applies to a value.
      if (value instanceof String && ((String) value).startsWith(LIST_PREFIX)) {
        JSONArray array = new JSONArray(((String) value).substring(LIST_PREFIX.length()));
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
          list.add(array.getString(i));
        }
        value = list;
      } else if (value instanceof String && ((String) value).startsWith(DOUBLE_PREFIX)) {
        value = Double.valueOf(((String) value).substring(DOUBLE_PREFIX.length()));
      }
      // Every other value passes through unchanged: booleans, longs and plain strings.
      all.put(entry.getKey(), value);
    }
    return all;
  }
}
