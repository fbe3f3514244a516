/*
 * Hosts a checkout page in a WebView and turns what it does into a JSON string returned to the
 * caller under the "data" extra, always with RESULT_OK. onCreate reads the URL, gateway id, secret
 * key, amount and mode from the intent, loads the page and installs a WebViewClient that inspects
 * each finished URL for a status query. A success redirect carrying a transaction id leads to
 * queryPaymentStatus, which POSTs an HMAC-signed status request through Volley and finishes on the
 * reply. Cancel, error, main-frame HTTP failures and load failures finish at once. While a page on
 * one host loads, a Handler loop keeps probing reachability; the finished flag and onDestroy stop
 * that loop.
 */
package com.calmeria.qpayandroidsdk.activities;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

import payment.resources.DrawableIds;
import payment.resources.LayoutIds;
import payment.gateway.PaymentUtils;
import payment.gateway.TimeoutConfig;

public class WebViewActivity extends AppCompatActivity {
    private String url = "";
    private WebView webView;

    private ProgressDialog progressDialog;

    /**
     * gatewayId, secretKey, amount and mode come from the intent extras and are read again later
     * by buildStatusRequest and queryPaymentStatus, so they must stay set for the activity's
     * lifetime.
     */
    private String gatewayId = "";
    private String secretKey = "";

    private String amount = "";

    /**
     * status and transactionId are filled from the query of a success redirect; transactionId
     * stays empty unless such a redirect supplied it.
     */
    private String status = "";
    private String transactionId = "";
    private String mode = "";
    private String gatewayUrl = "";
    /**
     * Created during construction on the main thread, so delayed connectivity checks run there;
     * every removeCallbacksAndMessages(null) on it cancels all pending checks at once.
     */
    private Handler handler=new Handler();
    private boolean checkingNetwork=false;
    /**
     * Set once the activity is ending; scheduleConnectivityCheck's callback only reposts itself
     * while this is false.
     */
    private boolean finished = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( LayoutIds.webViewActivity);



        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Checkout");
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);

        webView = findViewById(DrawableIds.webView);

        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);

        // Without extras nothing is loaded and no client is installed; a missing key yields null
        // for that field.
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            try {
                url = extras.getString("url");
                gatewayId = extras.getString("gatewayId");
                secretKey = extras.getString("secretKey");
                amount = extras.getString("amount");
                mode = extras.getString("mode");

                webView.loadUrl(url);

                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
                        super.onFormResubmission(view, dontResend, resend);
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                String merchantUrl = url.toString();

                                PaymentUtils.log("response" + merchantUrl);
                                // The literal "?status=success" must appear, so status has to be
                                // the first query parameter;
                                // "…/done?status=success&transactionId=T9" matches,
                                // "…/done?transactionId=T9&status=success" does not.
                                if (merchantUrl != null && merchantUrl.contains("?status=success")) {
                                    String query = Uri.parse(url).getQuery();
                                    // Each "name=value" pair is split on its first '='; for
                                    // "status=success&transactionId=T9" this sets status to
                                    // "success" and transactionId to "T9". A pair with no '='
                                    // makes indexOf return -1, substring throws, and the outer
                                    // catch logs it.
                                    String[] queryValues = query.split("&");
                                    int position = 0;

                                    for (String p : queryValues) {
                                        position = p.indexOf("=");

                                        if (p.substring(0, position).equals("transactionId"))
                                            transactionId = p.substring(position + 1);

                                        if (p.substring(0, position).equals("status"))
                                            status = p.substring(position + 1);

                                    }

                                    // The prefix check also passes values such as "successful";
                                    // any status not equal to "success" ignoring case returns the
                                    // raw URL itself as data rather than JSON.
                                    if (!status.equalsIgnoreCase("success")) {
                                        setResult(RESULT_OK, getIntent().putExtra("data", url));

                                        finish();
                                    } else {
                                        // With no transactionId the activity stays open and
                                        // nothing is returned.
                                        if (!transactionId.equals("")) {

                                            //Fetching payment status from payment gateway.
                                            //transactionId is received from the redirected url.
                                            queryPaymentStatus();
                                        }
                                    }

                                } else if (merchantUrl != null && merchantUrl.contains("?status=cancel")) {
                                    //User cancelled payment

                                    String reason = "User Cancelled";

                                    // Everything after the first "reason=" is taken; for
                                    // "?status=cancel&reason=Card%20declined&x=1" it becomes "Card
                                    // declined x=1", since '&' turns into a space here and "%20"
                                    // into a space below.
                                    if (merchantUrl.contains("&reason=")) {
                                        String[] urlSplit = merchantUrl.split("reason=");
                                        reason = urlSplit[1].replaceAll("&", " ");
                                    }

                                    JSONObject jsonResponse = new JSONObject();
                                    jsonResponse.put("status", "cancel");
                                    jsonResponse.put("reason", reason.replaceAll("%20", " "));

                                    setResult(RESULT_OK, getIntent().putExtra("data", jsonResponse.toString()));

                                    finish();

                                } else if (merchantUrl != null && merchantUrl.contains("?status=error")) {
                                    //Payment error occured

                                    String reason = "Payment Error";

                                    // Unlike the cancel branch, '&' is removed here, so the same
                                    // tail gives "Card declinedx=1"; only "%20" is decoded, other
                                    // percent escapes stay as they are.
                                    if (merchantUrl.contains("&reason=")) {
                                        String[] urlSplit = merchantUrl.split("reason=");
                                        reason = urlSplit[1].replaceAll("&", "");
                                    }

                                    JSONObject jsonResponse = new JSONObject();
                                    jsonResponse.put("status", "error");
                                    jsonResponse.put("reason", reason.replaceAll("%20", " "));

                                    setResult(RESULT_OK, getIntent().putExtra("data", jsonResponse.toString()));

                                    finish();
                                }


                            }

                            // Reached for every finished page, including those that called finish
                            // above, so the progress dialog is always dismissed.
                            super.onPageFinished(view, url);
                            dismissProgress();

                        } catch (Exception ex) {
                            PaymentUtils.log(ex.getMessage());
                        }
                    }

                    @Override
                    public void onReceivedHttpError(WebView view,
                                                    WebResourceRequest request, WebResourceResponse errorResponse) {
                        try{
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            {
                                int errCode_ = errorResponse.getStatusCode();
                                // Only main-frame responses with status 500, 503, 504 or 408 end
                                // the flow; sub-resource errors and other codes leave the page
                                // open.
                                if(request.isForMainFrame() && (errCode_ == 503 || errCode_ == 408 || errCode_ == 504 || errCode_ == 500)) {
                                    JSONObject jsonResponse = new JSONObject();
                                    jsonResponse.put("status", "error");
                                    jsonResponse.put("reason", errorResponse.getReasonPhrase());

                                    setResult(RESULT_OK, getIntent().putExtra("data", jsonResponse.toString()));

                                    finish();
                                }

                            }
                            super.onReceivedHttpError(view, request, errorResponse);

                        }catch(Exception ex){
                            PaymentUtils.log(ex.getMessage());
                        }
                    }

                    @Override
                    public void onReceivedSslError(WebView view, android.webkit.SslErrorHandler handler, android.net.http.SslError error) {

                        super.onReceivedSslError(view, handler, error);
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        return super.shouldOverrideUrlLoading(view, request);
                    }


                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {

                        // Pages on this one host start the repeating reachability check; loading
                        // any other page cancels every pending check.
                        if(url.contains("accreditation.datacash.com"))
                        {
                            scheduleConnectivityCheck();
                        }
                        else{
                            handler.removeCallbacksAndMessages(null);
                        }
                        showProgressIfPayment(url);
                        super.onPageStarted(view, url, favicon);
                        PaymentUtils.log("onPageStarted" + url);
                    }

                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                        // Only main-frame failures end the activity; the request and error objects
                        // used here exist from API 23 onward, so older devices skip this.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && req.isForMainFrame())
                            finishWithError(rerr.getErrorCode(), rerr.getDescription());

                        super.onReceivedError(view, req, rerr);
                    }
                });


            } catch (Exception e) {
                e.printStackTrace();
                PaymentUtils.log(e.getMessage().toString());
            }

        }

    }
    /**
     * Waits TimeoutConfig.sessionTimeoutMillis, then runs one ConnectivityChecker; its callback
     * runs on the main thread, ends the activity with an error if the probe failed, and otherwise
     * posts the next check, so checks repeat until finished becomes true.
     */
    public void scheduleConnectivityCheck(){
        try{
            PaymentUtils.log("inside handler");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new ConnectivityChecker(new ConnectivityChecker.ConnectivityCallback() {

                        @Override
                        public void onResult(Boolean success) {
                            PaymentUtils.log("Internet available: " + success);
                            // Setting finished and clearing the handler before finishWithError
                            // stops the repost below and any queued check.
                            if(!success){
                                dismissProgress();
                                finished = true;
                                handler.removeCallbacksAndMessages(null);
                                finishWithError(1, "Internet unavailable, please check your connection");
                            }
                            // Keep polling until the activity is finished
                            if (!finished){
                                scheduleConnectivityCheck();
                            }
                        }

                    });

                }
            }, TimeoutConfig.sessionTimeoutMillis);
        }
        catch(Exception exc){
            PaymentUtils.log("handler exp: " + exc.getMessage());
            finished = true;
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Maps WebViewClient error constants to readable messages and returns
     * {"status":"error","reason":…} as data. The library's ERROR_ constants are negative, so
     * callers passing 1 fall to the last branch and keep their own description.
     */
    private void finishWithError(int errCode, CharSequence errDesc){
        String err = null;
        try{
            err = errDesc.toString();
            if(errCode == WebViewClient.ERROR_AUTHENTICATION)
                err = "User authentication failed on server";
            else if(errCode == WebViewClient.ERROR_TIMEOUT)
                err = "The server is taking too much time to communicate. Try again later.";
            else if(errCode == WebViewClient.ERROR_TOO_MANY_REQUESTS)
                err = "Too many requests during this load";
            else if(errCode == WebViewClient.ERROR_UNKNOWN)
                err = "Generic error";
            else if(errCode == WebViewClient.ERROR_BAD_URL)
                err = "Check entered URL..";
            else if(errCode == WebViewClient.ERROR_CONNECT)
                err = "Failed to connect to the server";
            else if(errCode == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE)
                err = "Failed to perform SSL handshake";
            else if(errCode == WebViewClient.ERROR_HOST_LOOKUP)
                err = "Server or proxy hostname lookup failed";
            else if(errCode == WebViewClient.ERROR_PROXY_AUTHENTICATION)
                err = "User authentication failed on proxy";
            else if(errCode == WebViewClient.ERROR_REDIRECT_LOOP)
                err = "Too many redirects";
            else if(errCode == WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME)
                err = "Unsupported authentication scheme (not basic or digest)";
            else if(errCode == WebViewClient.ERROR_UNSUPPORTED_SCHEME)
                err = "Unsupported URI scheme";
            else if(errCode == WebViewClient.ERROR_FILE)
                err = "Generic file error";
            else if(errCode == WebViewClient.ERROR_FILE_NOT_FOUND)
                err = "File not found";
            else if(errCode == WebViewClient.ERROR_IO)
                err = "The server failed to communicate. Try again later.";
            else
                err = errDesc.toString();
        }
        catch(Exception exc){
            PaymentUtils.log(exc.getMessage());
        }

        // If errDesc was null, toString threw, err stays null, and the reason is built from that
        // null.
        HashMap<String, String> errMap = new HashMap<String, String>();
        errMap.put("reason", err);
        errMap.put("status", "error");
        String errStr = PaymentUtils.mapToJson(errMap);

        setResult(RESULT_OK, getIntent().putExtra("data", errStr));

        finish();
    }

    /**
     * Shows the blocking dialog only when the URL contains one fixed substring; a null or empty
     * URL shows nothing.
     */
    private void showProgressIfPayment(String url_) {
        try {
            if (!TextUtils.isEmpty(url_)) {
                if (url_.contains("checkout.example"))
                    progressDialog.show();
            }
        } catch (Exception ex) {
            dismissProgress();
            PaymentUtils.log(ex.getMessage());
        }
    }

    /**
     * Safe to call when the dialog is already hidden; isShowing guards the dismiss.
     */
    private void dismissProgress() {
        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            }
        } catch (Exception ex) {
            PaymentUtils.log(ex.getMessage());
        }
    }

    /**
     * Multiplying by 1.00 gives at least two decimals and setScale fixes exactly two: "10.5"
     * becomes "10.50" and "10.125" becomes "10.12" under HALF_DOWN, giving
     * "gatewayId=G1,amount=10.50,transactionId=T9". A non-numeric amount makes BigDecimal throw
     * NumberFormatException, which this method does not catch.
     */
    public static String computeSignature(String gatewayId_, String amount_, String transactionId_, String secretKey_) {

        String amountCalculated = new BigDecimal(amount_).multiply(new BigDecimal("1.00")).setScale(2, RoundingMode.HALF_DOWN).toString();
        String toSign = "gatewayId=" + gatewayId_ + "," +
                "amount=" + amountCalculated + "," +
                "transactionId=" + transactionId_;

        return hmacSha256(toSign, secretKey_);
    }

    /**
     * Returns the Base64 of the HMAC-SHA256 of value keyed by key, or null if the MAC cannot be
     * created or initialised. With Base64.DEFAULT the 32-byte digest becomes 44 characters
     * followed by a line terminator, and that string is sent as is.
     */
    public static String hmacSha256(String value, String key) {
        String type = "HmacSHA256";

        try {
            Mac sha256_HMAC = Mac.getInstance(type);
            SecretKeySpec secret_key = new SecretKeySpec(key.getBytes(), type);
            sha256_HMAC.init(secret_key);
            String hash = Base64.encodeToString(sha256_HMAC.doFinal(value.getBytes()), Base64.DEFAULT);
            return hash;
        } catch (Exception e) {

            String err = e.getMessage().toLowerCase();
            PaymentUtils.log(e.getMessage());
        }

        return null;
    }

    /**
     * The mode picks the base URL ("dev", "test" or "live", ignoring case); any other mode keeps
     * the current gatewayUrl. The payment.gateway.url system property, when set, replaces it
     * either way.
     */
    public void queryPaymentStatus() {
        try {

            if (PaymentUtils.isNetworkAvailable(WebViewActivity.this)) {

                if (mode.equalsIgnoreCase("dev")) {
                    gatewayUrl = "http://192.168.30.108:8081/api/gateway/v2.0";
                } else if (mode.equalsIgnoreCase("test")) {
                    gatewayUrl = "https://test.gateway.example/api/gateway/v2.0";
                } else if (mode.equalsIgnoreCase("live")) {
                    gatewayUrl = "https://live.gateway.example:9100/api/gateway/v2.0";
                }
                gatewayUrl = System.getProperty("payment.gateway.url", gatewayUrl);

                showProgressIfPayment(gatewayUrl);

                Request<String> stringRequest = new StringRequest(Request.Method.POST, gatewayUrl,
                        new Response.Listener<String>() {

                            @Override
                            public void onResponse(String s) {
                                try {
                                    if (progressDialog != null) {
                                        if (progressDialog.isShowing())
                                            progressDialog.dismiss();
                                    }

                                    // A body that is not JSON throws here; the catch only logs, so
                                    // the activity stays open without a result.
                                    String statusResp = new JSONObject(s).optString("status");

                                    PaymentUtils.log("onResponse\nstatus " + statusResp + "\n response: " + s);

                                    // On success the gateway's raw response becomes the data; any
                                    // other status is replaced by a fixed error message.
                                    if (statusResp.equalsIgnoreCase("success")) {

                                        setResult(RESULT_OK, getIntent().putExtra("data", s));

                                    } else {
                                        setResult(RESULT_OK, getIntent().putExtra("data", new JSONObject().put("status", "error")
                                                .put("reason", "There is some error in payment, plese try after some time.").toString()));
                                    }

                                    finish();

                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    PaymentUtils.log(ex.getMessage());
                                }
                            }
                        }
                        , new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError volleyError) {

                        try {
                            if (progressDialog != null) {
                                if (progressDialog.isShowing())
                                    progressDialog.dismiss();
                            }
                            // Code 1 matches no WebViewClient constant, so finishWithError keeps
                            // this message as the reason.
                            finishWithError(1, "There is some error in payment, plese try after some time.");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            PaymentUtils.log(ex.getMessage());
                        }
                    }

                }) {
                    // The body is built when Volley sends the request, so it uses the field values
                    // at that moment; if buildStatusRequest returned null this throws.
                    @Override
                    public byte[] getBody() {
                        JSONObject jsonObject = buildStatusRequest();

                        return jsonObject.toString().getBytes();
                    }

                    @Override
                    public String getBodyContentType() {
                        return "application/json;";
                    }

                    @Override
                    public Map<String, String> getHeaders() {
                        HashMap<String, String> params = new HashMap<String, String>();

                        return params;
                    }


                };

                // Caching is off so each status query reaches the gateway; the retry count comes
                // from TimeoutConfig.noValue with the per-attempt timeout from
                // requestTimeoutMillis.
                stringRequest.setShouldCache(false);

                int socketTimeout = TimeoutConfig.requestTimeoutMillis;
                DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, TimeoutConfig.noValue,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
                stringRequest.setRetryPolicy(policy);

                // Each call builds a new request queue for this single request.
                Volley.newRequestQueue(this, new HurlStack()).add(stringRequest);

            } else {
                JSONObject jsonErrorResponse = new JSONObject();
                jsonErrorResponse.put("status", "error");
                jsonErrorResponse.put("reason", "No Internet connection available.");

                PaymentUtils.showToast(WebViewActivity.this, "No Internet connection available.");
                setResult(RESULT_OK, getIntent().putExtra("data", jsonErrorResponse.toString()));
                finish();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            dismissProgress();

            PaymentUtils.log(ex.getMessage());
        }
    }

    /**
     * Signs gatewayId, amount and transactionId in the order named by signatureFields and sends
     * the amount as the caller's original string, not the two-decimal form that was signed;
     * returns null if a put throws.
     */
    private JSONObject buildStatusRequest() {
        JSONObject jsonObjectRequest = null;

        try {
            String signature = computeSignature(gatewayId, amount, transactionId, secretKey);

            jsonObjectRequest = new JSONObject();
            jsonObjectRequest.put("gatewayId", gatewayId);
            jsonObjectRequest.put("signature", signature);
            jsonObjectRequest.put("signatureFields", "gatewayId,amount,transactionId");
            jsonObjectRequest.put("action", "status");
            jsonObjectRequest.put("amount", amount);
            jsonObjectRequest.put("transactionId", transactionId);

        } catch (JSONException ex) {
            PaymentUtils.log(ex.getMessage());
        }

        return jsonObjectRequest;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Marks the loop as done before clearing the handler so a probe already in flight does not
        // schedule another check when its callback arrives.
        finished = true;
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Constructing an instance starts it at once, because the constructor calls execute; the
     * result reaches the callback on the main thread through onPostExecute.
     */
    static class ConnectivityChecker extends AsyncTask<Void, Void, Boolean> {
        private WebViewActivity.ConnectivityChecker.ConnectivityCallback callback;
        public ConnectivityChecker(WebViewActivity.ConnectivityChecker.ConnectivityCallback callback){
            this.callback = callback;
            execute();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try{
                // A TCP connect to the probe host and port (overridable through system properties)
                // with a 1500 ms timeout; any IOException, including a timeout, counts as no
                // connectivity.
                Socket sock = new Socket();
                sock.connect(new InetSocketAddress(System.getProperty("payment.probe.host", "8.8.8.8"),
                        Integer.getInteger("payment.probe.port", 53)),1500);
                sock.close();
                return true;
            }catch(IOException ex){
                return false;
            }
        }
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            callback.onResult(aBoolean);
        }

        public interface ConnectivityCallback{
            void onResult(Boolean result);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView's history; only when there is no earlier page does the
        // default handling close the activity, which sets no result here.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
