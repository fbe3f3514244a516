/*
 * Exercises the shared-preferences channel end to end through a MainActivity's engine. It calls
 * every setter, then checks getAll, then remove and clear. Finally it checks that the channel
 * answers notImplemented once the activity is destroyed.
 */
package io.flutter.plugins.sharedpreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import qa.jasmine_trade.jasmine.DartSide;
import qa.jasmine_trade.jasmine.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class SharedPreferencesPluginTest {
  private static final String CHANNEL = "plugins.flutter.io/shared_preferences";

  /**
   * One activity is set up per test instance; its engine registers the plugins during onCreate.
   */
  private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

  /**
   * Sends the call, then pumps the main looper until an answer arrives, because write results are
   * posted back from a worker thread. A call that never answers returns null after five seconds.
   */
  private Object call(String method, Map<String, Object> arguments) throws InterruptedException {
    DartSide result = DartSide.call(controller.get(), CHANNEL, method, arguments);
    DartSide.waitFor(() -> result.answer != null);
    return result.answer;
  }

  @Test
  public void writesReadsRemovesAndClearsUntilDetached() throws Exception {
    assertEquals(true, call("setBool", Map.of("key", "flutter.bool", "value", true)));
    assertEquals(true, call("setInt", Map.of("key", "flutter.int", "value", 42)));
    assertEquals(true, call("setDouble", Map.of("key", "flutter.double", "value", 2.5)));
    assertEquals(true, call("setString", Map.of("key", "flutter.string", "value", "jasmine")));
    assertEquals(true, call("setStringList", Map.of("key", "flutter.list", "value", List.of("b", "a", "b"))));
    // The int comes back as 42L because it is stored as a long. The double and the list survive
    // their string encodings, with list order and duplicates intact.
    assertEquals(Map.of("flutter.bool", true, "flutter.int", 42L, "flutter.double", 2.5, "flutter.string", "jasmine",
        "flutter.list", List.of("b", "a", "b")), call("getAll", null));

    call("remove", Map.of("key", "flutter.int"));
    // Five entries minus the removed int leaves four.
    assertEquals(4, ((Map<?, ?>) call("getAll", null)).size());
    call("clear", null);
    assertEquals(Map.of(), call("getAll", null));

    controller.destroy();
    // After destroy, the call is sent without waiting and reports notImplemented.
    assertTrue(DartSide.call(controller.get(), CHANNEL, "getAll", null).notImplemented);
  }
}
