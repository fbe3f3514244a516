/*
 * Drives the checkout web activity through its web-view client callbacks and checks the result it
 * finishes with. Each case opens a fresh activity with open, calls a client callback as the web
 * view would, then reads the JSON held in the result intent's data extra. A return page decides
 * the result from its status query parameter. Main-frame load and HTTP errors finish the activity
 * with a reason, while errors on other requests do not. A success return starts a status query,
 * which fails against a closed port or when the device is offline. A connection watch started on a
 * page finishes the activity when its probe cannot connect.
 */
package com.calmeria.qpayandroidsdk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import payment.gateway.TimeoutConfig;
import payment.resources.DrawableIds;
import qa.jasmine_trade.jasmine.DartSide;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

  private WebViewActivity activity;
  private WebView webView;

  /**
   * Every call builds, sets up and shows a new activity and overwrites the fields, so each open()
   * replaces the activity and web view under test. The client returned is the one that activity
   * installed on its web view.
   */
  private WebViewClient open() {
    Intent intent = new Intent().putExtra("url", "https://checkout.example/pay").putExtra("gatewayId", "YOUR_GATEWAY_ID")
        .putExtra("secretKey", "YOUR_API_KEY").putExtra("amount", "12.50").putExtra("mode", "LIVE");
    activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    webView = activity.findViewById(DrawableIds.webView);
    return shadowOf(webView).getWebViewClient();
  }

  /**
   * Only valid once the activity has finished; the result is the JSON text stored under data.
   */
  private JSONObject result() throws Exception {
    assertTrue(activity.isFinishing());
    return new JSONObject(shadowOf(activity).getResultIntent().getStringExtra("data"));
  }

  @Test
  public void cancelAndErrorReturnsGiveStatusAndReason() throws Exception {
    // The reason parameter is URL-decoded, so %20 becomes a space, and the JSON holds exactly
    // status then reason.
    open().onPageFinished(webView, "https://shop.example/return?status=cancel&reason=Card%20declined");
    assertEquals("{\"status\":\"cancel\",\"reason\":\"Card declined\"}", result().toString());
    // Without a reason parameter, cancel falls back to a default reason.
    open().onPageFinished(webView, "https://shop.example/return?status=cancel");
    assertEquals("User Cancelled", result().getString("reason"));
    // An error return without a reason also gets a default, and the result again holds only status
    // and reason.
    open().onPageFinished(webView, "https://shop.example/return?status=error");
    assertEquals("{\"status\":\"error\",\"reason\":\"Payment Error\"}", result().toString());
  }

  /**
   * The proxy answers getUrl with a fixed checkout URL. Every other method returns the mainFrame
   * flag, and that flag is what isForMainFrame reports.
   */
  private static WebResourceRequest request(boolean mainFrame) {
    return (WebResourceRequest) Proxy.newProxyInstance(WebViewActivityTest.class.getClassLoader(), new Class<?>[] {WebResourceRequest.class},
        (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse("https://checkout.example/pay") : mainFrame);
  }

  @Test
  public void pageServerAndLoadErrorsFinishWithTheirReasonAndOthersDoNot() throws Exception {
    // The reason phrase of this 503 response becomes the result's reason when the main frame
    // fails.
    WebResourceResponse unavailable = new WebResourceResponse("text/html", "utf-8", 503, "Service Unavailable", null, null);
    WebResourceError timeout = new WebResourceError() {
      @Override public int getErrorCode() { return WebViewClient.ERROR_TIMEOUT; }
      @Override public CharSequence getDescription() { return "net::ERR_TIMED_OUT"; }
    };
    WebViewClient client = open();
    // Both errors come from requests that are not the main frame, so the activity must keep
    // running.
    client.onReceivedHttpError(webView, request(false), unavailable);
    client.onReceivedError(webView, request(false), timeout);
    assertFalse(activity.isFinishing());

    open().onReceivedHttpError(webView, request(true), unavailable);
    assertEquals("Service Unavailable", result().getString("reason"));
    // A main-frame timeout finishes with a fixed message rather than the error's own description.
    open().onReceivedError(webView, request(true), timeout);
    assertEquals("The server is taking too much time to communicate. Try again later.", result().getString("reason"));
  }

  @Test
  public void failedOrOfflineStatusQueryFinishesWithAnError() throws Exception {
    // Binds a free port and closes it at once, leaving a local port that refuses connections, so
    // the status query fails quickly.
    try (ServerSocket closed = new ServerSocket(0)) {
      System.setProperty("payment.gateway.url", "http://127.0.0.1:" + closed.getLocalPort() + "/api");
    }
    try {
      open().onPageFinished(webView, "https://shop.example/return?status=success&transactionId=T-1");
      // The status query completes asynchronously, so the main looper is pumped until the activity
      // finishes.
      DartSide.waitFor(activity::isFinishing);
      assertEquals("error", result().getString("status"));
    } finally {
      System.clearProperty("payment.gateway.url");
    }
    // With no active network, the offline check fails before any query is made, so the activity
    // finishes without waiting.
    shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    open().onPageFinished(webView, "https://shop.example/return?status=success&transactionId=T-1");
    assertEquals("No Internet connection available.", result().getString("reason"));
  }

  @Test
  public void backGoesBackInTheWebViewWhenItCan() {
    open();
    // When the web view has history, the back key navigates inside it instead of closing the
    // activity.
    shadowOf(webView).setCanGoBack(true);
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    assertEquals(1, shadowOf(webView).getGoBackInvocations());

    shadowOf(webView).setCanGoBack(false);
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    // DOWN and UP are both sent. With no history, goBack is not called again, and the activity
    // finishes.
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    assertEquals(1, shadowOf(webView).getGoBackInvocations());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void connectionWatchFinishesWhenTheProbeFailsAndStopsOnLeaving() throws Exception {
    try (ServerSocket closed = new ServerSocket(0)) {
      // The same closed-port setup gives the probe a target that refuses connections; the target
      // is read from system properties.
      System.setProperty("payment.probe.host", "127.0.0.1");
      System.setProperty("payment.probe.port", String.valueOf(closed.getLocalPort()));
    }
    try {
      WebViewClient client = open();
      // Opening this page starts the watch. Moving to another page before the timeout stops it, so
      // idling past the session timeout must leave the activity open.
      client.onPageStarted(webView, "https://accreditation.datacash.com/acs", null);
      client.onPageStarted(webView, "https://shop.example/next", null);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TimeoutConfig.sessionTimeoutMillis));
      // A real sleep gives any background probe thread time to run before the looper is drained
      // again.
      Thread.sleep(500);
      shadowOf(Looper.getMainLooper()).idle();
      assertFalse(activity.isFinishing());

      open().onPageStarted(webView, "https://accreditation.datacash.com/acs", null);
      // Staying on the page past the session timeout lets the probe run against the closed port,
      // which finishes the activity with the connection reason.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TimeoutConfig.sessionTimeoutMillis));
      DartSide.waitFor(activity::isFinishing);
      assertEquals("Internet unavailable, please check your connection", result().getString("reason"));
    } finally {
      System.clearProperty("payment.probe.host");
      System.clearProperty("payment.probe.port");
    }
  }

  @Test
  public void statusSignatureIsHmacOfTheTextAsWritten() {
    // The expected value is fixed Base64 text, ending with the newline the encoder appends. The
    // amount text is signed exactly as passed, "12.5" and not "12.50".
    assertEquals("tCE11W+kU64b+JuXIZ1kOLeuKb03ulDN26lFPNhllFU=\n",
        WebViewActivity.computeSignature("YOUR_GATEWAY_ID", "12.5", "T-1", "YOUR_API_KEY"));
  }
}
