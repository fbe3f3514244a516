/*
 * Runs MainActivity's payment flow against a local GatewayServer. A getPaymentInfo call on the
 * payment channel makes the activity start a checkout WebViewActivity for a result. The checkout
 * lands on a success return page, queries the gateway and finishes with JSON data. Passing that
 * data to onActivityResult answers the original channel call. setUp points the payment.gateway.url
 * property at a fresh server before the activity is built, and tearDown clears the property and
 * stops the server.
 */
package qa.jasmine_trade.jasmine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.webkit.WebView;

import com.calmeria.qpayandroidsdk.activities.WebViewActivity;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import payment.gateway.server.GatewayServer;
import payment.resources.DrawableIds;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static final String PAYMENT = "info.jasmine.qa/payment";

  private GatewayServer gateway;
  private MainActivity activity;

  @Before
  public void setUp() throws Exception {
    // The server checks requests against this gateway id and key, which match what the activity
    // signs with.
    gateway = new GatewayServer("YOUR_GATEWAY_ID", "YOUR_API_KEY");
    // Set before the activity is built, so its requests go to this server.
    System.setProperty("payment.gateway.url", gateway.url());
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  @After
  public void tearDown() {
    System.clearProperty("payment.gateway.url");
    gateway.stop();
  }

  private DartSide pay() {
    // The amount text and the order number 7, which the checkout intent shows as reference JAS-7.
    List<Object> argArray = new ArrayList<>(List.of("12.50", 7));
    return DartSide.call(activity, PAYMENT, "getPaymentInfo", Map.of("argArray", argArray));
  }

  private ShadowActivity.IntentForResult checkoutStarted() throws InterruptedException {
    ShadowActivity shadow = shadowOf(activity);
    // The checkout is not started within the channel call itself, so the looper is pumped until it
    // has been started.
    DartSide.waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
    return shadow.getNextStartedActivityForResult();
  }

  /** Returns from checkout on the page the gateway redirects to, and gives the checkout's result. */
  private String checkoutReturn(Intent intent, boolean paid) throws InterruptedException {
    WebViewActivity checkout = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    // The transaction id is everything after transactionId= in the checkout URL.
    String transactionId = intent.getStringExtra("url").split("transactionId=")[1];
    if (paid) {
      // Marking the transaction paid makes the status query report success; left unmarked, the
      // checkout finishes with an error.
      gateway.markPaid(transactionId);
    }
    WebView webView = checkout.findViewById(DrawableIds.webView);
    shadowOf(webView).getWebViewClient()
        .onPageFinished(webView, "https://shop.example/return?status=success&transactionId=" + transactionId);
    // The status query completes asynchronously, so this waits until the checkout finishes.
    DartSide.waitFor(checkout::isFinishing);
    return shadowOf(checkout).getResultIntent().getStringExtra("data");
  }

  @Test
  public void launchRegistersPaymentChannelAndPlugins() {
    DartSide payment = pay();
    // The activity keeps the pending Result of the latest payment call, which here is the DartSide
    // object itself.
    assertSame(payment, activity.getMethodChannelResult());
    DartSide preferences = DartSide.call(activity, "plugins.flutter.io/shared_preferences", "getAll", null);
    // The plugin channel answers with a map at once, showing that plugins were registered on the
    // activity's engine.
    assertTrue(preferences.answer instanceof Map);
  }

  @Test
  public void otherPaymentMethodIsNotImplemented() {
    assertTrue(DartSide.call(activity, PAYMENT, "refund", null).notImplemented);
  }

  @Test
  public void paidOrderGoesFromCheckoutBackToDart() throws Exception {
    DartSide dart = pay();
    ShadowActivity.IntentForResult started = checkoutStarted();
    // The checkout is started with request code 101, the code later passed to onActivityResult.
    assertEquals(101, started.requestCode);
    assertEquals(WebViewActivity.class.getName(), started.intent.getComponent().getClassName());
    assertTrue(started.intent.getStringExtra("url").startsWith(gateway.url() + "/checkout"));
    assertEquals("12.50", started.intent.getStringExtra("amount"));
    assertEquals("JAS-7", started.intent.getStringExtra("referenceId"));

    String data = checkoutReturn(started.intent, true);
    assertEquals("success", new JSONObject(data).getString("status"));
    assertEquals("JAS-7", new JSONObject(data).getString("referenceId"));

    // The checkout's result is handed to onActivityResult directly.
    activity.onActivityResult(101, Activity.RESULT_OK, new Intent().putExtra("data", data));
    assertEquals(data, dart.answer);
  }

  @Test
  public void unpaidOrderReturnsAnErrorToDart() throws Exception {
    DartSide dart = pay();
    String data = checkoutReturn(checkoutStarted().intent, false);
    assertEquals("{\"status\":\"error\",\"reason\":\"There is some error in payment, plese try after some time.\"}", data);
    activity.onActivityResult(101, Activity.RESULT_OK, new Intent().putExtra("data", data));
    assertEquals(data, dart.answer);
  }

  @Test
  public void otherRequestCodeOrBackingOutAnswersPaymentNotCompleteOnce() {
    // A result that arrives with no pending call must not fail.
    activity.onActivityResult(7, Activity.RESULT_CANCELED, null);
    DartSide dart = pay();
    // Even an unrelated request code answers the pending call with the error.
    activity.onActivityResult(7, Activity.RESULT_CANCELED, new Intent());
    assertEquals("error: Payment not complete", dart.error);

    dart = pay();
    // Backing out of checkout (code 101, cancelled, no data) also answers with the error.
    activity.onActivityResult(101, Activity.RESULT_CANCELED, null);
    assertEquals("error: Payment not complete", dart.error);
    dart.error = null;
    // That call was already answered, so a later result sends nothing to it.
    activity.onActivityResult(7, Activity.RESULT_CANCELED, new Intent());
    assertNull(dart.error);
  }

  @Test
  public void refusedCaptureShowsItsReason() throws Exception {
    gateway.stop();
    // The server now expects a different key than the activity signs with, so the capture is
    // refused and its reason shown.
    gateway = new GatewayServer("YOUR_GATEWAY_ID", "ANOTHER_KEY");
    System.setProperty("payment.gateway.url", gateway.url());
    pay();
    assertEquals("Invalid signature", waitForMessage());
  }

  @Test
  public void unreachableGatewayShowsNoConnectionText() throws Exception {
    // Binds a free port and closes it, leaving a gateway URL that refuses connections.
    try (ServerSocket socket = new ServerSocket(0)) {
      System.setProperty("payment.gateway.url", "http://127.0.0.1:" + socket.getLocalPort() + "/api");
    }
    pay();
    assertEquals(activity.getString(R.string.no_connection), waitForMessage());
  }

  /** The message of the dialog that follows the progress dialog. */
  private String waitForMessage() throws InterruptedException {
    // Waits until the latest alert dialog is no longer the progress dialog, that is, until the
    // message dialog has replaced it.
    DartSide.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
    return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
  }
}
