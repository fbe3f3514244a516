package qa.jasmine_trade.jasmine;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;
import java.util.function.BooleanSupplier;

/** The Dart side of the tests: delivers a method call to a channel of the engine and keeps its answer. */
public final class DartSide implements MethodChannel.Result {
  public Object answer;
  public String error;
  public boolean notImplemented;

  public static DartSide call(FlutterActivity activity, String channel, String method, Map<String, Object> arguments) {
    DartSide result = new DartSide();
    activity.getFlutterEngine().getDartExecutor().send(channel, new MethodCall(method, arguments), result);
    return result;
  }

  /** Runs the main looper until done, or for five seconds. */
  public static void waitFor(BooleanSupplier done) throws InterruptedException {
    long deadline = System.currentTimeMillis() + 5000;
    while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
  }

  @Override
  public void success(Object result) {
    answer = result;
  }

  @Override
  public void error(String errorCode, String errorMessage, Object errorDetails) {
    error = errorCode + ": " + errorMessage;
  }

  @Override
  public void notImplemented() {
    notImplemented = true;
  }
}
