/*
 * Validates the payment and customer fields inherited from BaseRequest, signs them, posts them as
 * JSON to a gateway endpoint chosen by mode, and on a success reply opens WebViewActivity with the
 * returned secure URL. startPayment drives the flow. validateFields stops at the first failing
 * check and leaves its text in errorMessage. buildSignature and hmacSha256 then produce a Base64
 * HMAC-SHA256 over gatewayId, amount and referenceId. Signature, token and action are set on the
 * request before Volley calls getBody, which serialises the fields through buildRequestJson.
 * Response callbacks dismiss the progress dialog, then either launch the web view, show the
 * gateway's reason, or map the Volley error type to a string resource through showVolleyError.
 */
package payment.gateway;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.calmeria.qpayandroidsdk.activities.WebViewActivity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

import payment.resources.StringIds;
import payment.gateway.sdk.model.BaseRequest;

/**
 * Create Payment Request class
 */
public class PaymentRequest extends BaseRequest implements Serializable {

    /**
     * Holds the text of the first check that failed in validateFields; startPayment shows it when
     * validation returns false.
     */
    private String errorMessage = "";
    /**
     * Set in startPayment from the mode, then replaced by the payment.gateway.url system property
     * when that property is set.
     */
    private String apiUrl = "";
    /**
     * Serves as the Context for the dialog, the network check, messages and the Volley queue, and
     * starts WebViewActivity for a result.
     */
    private Activity activity;

    public PaymentRequest(Activity activity) {
        this.activity = activity;
    }

    /**
     * A method for creating request json
     */
    private JSONObject buildRequestJson() {
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject();
            // With Android's org.json, putting a null value removes the key, so unset fields are
            // left out of the body rather than sent as null.
            jsonObj.put("gatewayId", this.gatewayId);
            jsonObj.put("token", this.token);
            jsonObj.put("signatureFields", this.signatureFields);
            jsonObj.put("name", this.name);
            jsonObj.put("address", this.address);
            jsonObj.put("city", this.city);
            jsonObj.put("state", this.state);
            jsonObj.put("country", this.country);
            jsonObj.put("email", this.email);
            jsonObj.put("currency", this.currency);
            jsonObj.put("action", this.action);
            jsonObj.put("phone", this.phone);
            jsonObj.put("amount", this.amount);
            jsonObj.put("mode", this.mode);
            jsonObj.put("description", this.description);
            jsonObj.put("signature", this.signature);
            jsonObj.put("referenceId", this.referenceId);
            // The source value is fixed and does not depend on any field.
            jsonObj.put("source", "mobileSdk");
        } catch (JSONException ex) {
            // On failure the object built so far is returned, holding only the keys put before the
            // failing one.
            PaymentUtils.logError(ex.getMessage());
        }
        return jsonObj;
    }
    /**
     * A method for create HMAC256 signature
     */
    public static String buildSignature(String gatewayId, BigDecimal amount, String referenceId, String secretKey) {
        // Builds the message "gatewayId=G,amount=A,referenceId=R"; for example "G1", 10.5 and "R7"
        // give "gatewayId=G1,amount=10.50,referenceId=R7". The field order must match the
        // signatureFields value set in startPayment.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("gatewayId=");
        stringBuilder.append(gatewayId);
        stringBuilder.append(",");
        stringBuilder.append("amount=");
        // Always yields two decimals: 10.5 becomes 10.50, the tie 10.125 becomes 10.12 under
        // HALF_DOWN, and 10.126 becomes 10.13. A null amount throws here.
        BigDecimal scaledAmount = amount.multiply(new BigDecimal("1.00")).setScale(2, RoundingMode.HALF_DOWN);
        stringBuilder.append(scaledAmount);
        stringBuilder.append(",");
        stringBuilder.append("referenceId=");
        stringBuilder.append(referenceId);
        String message = stringBuilder.toString();
        // Returns null when hmacSha256 fails.
        return hmacSha256(message, secretKey);
    }
    /**
     * A method for handling errors.
     */
    private static void showVolleyError(Context context, VolleyError error) {
        // Volley's NoConnectionError is a subclass of NetworkError, so it must be tested first;
        // otherwise it would get the server-error text.
        if (error != null) {
            try {
                String errorMesage;
                if (error instanceof TimeoutError) {
                    errorMesage = context.getString(StringIds.timeoutErrorStringId);
                } else if (error instanceof ParseError) {
                    errorMesage = context.getString(StringIds.genericErrorStringId);
                } else if (error instanceof ServerError) {
                    errorMesage = context.getString(StringIds.serverErrorStringId);
                } else if (error instanceof NoConnectionError) {
                    errorMesage = context.getString(StringIds.noConnectionStringId);
                } else if (error instanceof NetworkError) {
                    errorMesage = context.getString(StringIds.serverErrorStringId);
                } else {
                    // Any other VolleyError subclass, such as AuthFailureError, shows no message.
                    return;
                }
                PaymentUtils.showMessage(context, errorMesage);
            } catch (Exception ex) {
                // Failures while loading the string or showing the message are logged and not
                // thrown.
                ex.printStackTrace();
                PaymentUtils.logError(ex.getMessage());
            }
        }
    }

    /**
     * A Common method for creating a Base64 encoded HMAC256 signature.
     */
    public static String hmacSha256(String message, String secretKey) {
        // Stays null, and is returned as null, when any step fails, for example when the key is
        // null.
        String hashedString = null;
        try {
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            // getBytes uses the platform default charset, which is UTF-8 on Android, for both the
            // key and the message.
            SecretKeySpec secret_key = new SecretKeySpec(secretKey.getBytes(), "HmacSHA256");
            sha256_HMAC.init(secret_key);
            // Base64.DEFAULT adds a line break, so the 32-byte MAC becomes 44 characters followed
            // by a newline.
            hashedString = Base64.encodeToString(sha256_HMAC.doFinal(message.getBytes()), Base64.DEFAULT);
        } catch (Exception ex) {
            String errorMessage = ex.getMessage().toLowerCase();
            PaymentUtils.logError(ex.getMessage());
        }
        return hashedString;
    }
    /**
     * This method validates all the parameters.
     */
    public boolean validateFields() {
        //Validates  Name
        if (name != null && name.length() > 0) {
            // Checks run in a fixed order: name, address, city, country, phone, email, currency,
            // amount, description, gatewayId. Every check treats null and empty as missing.
            if (name.length() > 128) {
                errorMessage = "Maximum length should be 128.";
                return false;
            }
        } else {
            errorMessage = "Validation failed, name is a required field.";
            return false;
        }
        //Validates address
        if (address != null && address.length() > 0) {
            if (address.length() > 255) {
                errorMessage = "Maximum length should be 255.";
                return false;
            }
        } else {
            errorMessage = "Validation failed, address is a required field.";
            return false;
        }
        //Validates city
        if (city != null && city.length() > 0) {
            if (city.length() > 32) {
                errorMessage = "Maximum length should be 32.";
                return false;
            }
        } else {
            errorMessage = "Validation failed, city is a required field.";
            return false;
        }
        //Validates country
        if (country != null && country.length() > 0) {
            // Country may contain only letters and whitespace. The pattern is tested before the
            // length, so "U1S" is reported as invalid and "USA" as too long, while "US" passes.
            String REGEX = "^^[a-zA-Z\\s]+$";
            Pattern pattern = Pattern.compile(REGEX);
            Matcher matcher = pattern.matcher(country);
            if (matcher.matches()) {
                if (country.length() > 2) {
                    errorMessage = "2 digit ISO2 country code should be passed.";
                    return false;
                }
            } else {
                errorMessage = "Validation failed, Invlalid country.";
                return false;
            }
        } else {
            errorMessage = "Validation failed, country is a required field.";
            return false;
        }
        //Validates phone number
        if (phone == null || phone.length() == 0) {
            // Phone is checked only for presence, not for format or length.
            errorMessage = "Validation failed, phone is a required field.";
            return false;
        }
        //Validates email
        if (email != null && email.length() > 0) {
            // The email must match the pattern before its length is checked, and at most 40
            // characters are accepted.
            String REGEX = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
            Pattern pattern = Pattern.compile(REGEX);
            Matcher matcher = pattern.matcher(email);
            if (matcher.matches()) {
                if (email.length() > 40) {
                    errorMessage = "Maximum length should be 40";
                    return false;
                }
            } else {
                errorMessage = "Validation failed, Invalid email.";
                return false;
            }
        } else {
            errorMessage = "Validation failed, email is a required field.";
            return false;
        }
        //Validates currency
        if (currency != null && currency.length() > 0) {
            String REGEX = "^[a-zA-Z]+$";
            Pattern pattern = Pattern.compile(REGEX);
            Matcher matcher = pattern.matcher(currency);
            if (matcher.matches()) {
                // There is no lower limit, so "US" passes along with "USD"; only letters are
                // allowed.
                if (currency.length() > 3) {
                    errorMessage = "Maximum length should be 3";
                    return false;
                }
            } else {
                errorMessage = "Validation failed, Invalid currency";
                return false;
            }
        } else {
            errorMessage = "Validation failed, currency is a required field.";
            return false;
        }

        //Validates amount
        if (amount == null) {
            errorMessage = "Validation failed, amount is a required field.";
            return false;
        }
        try {
            // Parses the amount's string form again; a parse failure is logged and reported as an
            // invalid amount.
            new BigDecimal(amount.toString());
        } catch (Exception e) {
            errorMessage = "Validation failed, invalid amount.";
            PaymentUtils.logError(e.getMessage());
            return false;
        }
        //Validates description
        if (description != null && description.length() > 0) {
            // Only letters, digits, whitespace and hyphens are allowed, so a description with a
            // period or comma fails.
            String REGEX = "^[a-zA-Z0-9\\s-]+$";
            Pattern pattern = Pattern.compile(REGEX);
            Matcher matcher = pattern.matcher(description);
            if (matcher.matches()) {
                if (this.description.length() > 255) {
                    errorMessage = "Maximum length should be 255";
                    return false;
                }
            } else {
                errorMessage = "Validation failed, Invalidn description.";
                return false;
            }
        } else {
            errorMessage = "Validation failed, description is a required field.";
            return false;
        }

        //Validates gatewayId
        if (gatewayId == null || gatewayId.length() == 0) {
            errorMessage = "Validation failed, gateway Id is a required field.";
            return false;
        }
        // secretKey and referenceId are not checked, although the signature uses both.
        return true;
    }
    /**
     * A method for calling gateway api.
     */
    public void startPayment() {
        // Any exception in the flow, including those from the JSON puts below, is logged rather
        // than passed to the caller.
        try {
            final ProgressDialog progressDialog;
            if (validateFields()) {
                if (PaymentUtils.isNetworkAvailable(activity)) {
                    progressDialog = new ProgressDialog(activity);
                    progressDialog.setMessage("Loading...");
                    // The dialog cannot be cancelled by the user; only the response and error
                    // listeners dismiss it.
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    // Mode is compared ignoring case. An unknown mode leaves apiUrl at its
                    // previous value, which is empty on the first call, unless the system property
                    // supplies one.
                    if ("dev".equalsIgnoreCase(getMode())) {
                        apiUrl = "http://192.168.30.108:8081/api/gateway/v2.0";
                    } else if ("test".equalsIgnoreCase(getMode())) {
                        apiUrl = "https://test.gateway.example/api/gateway/v2.0";
                    } else if ("live".equalsIgnoreCase(getMode())) {
                        apiUrl = "https://live.gateway.example:9100/api/gateway/v2.0";
                    }
                    apiUrl = System.getProperty("payment.gateway.url", apiUrl);
                    // The secret key feeds the signature, but buildRequestJson never puts it in
                    // the body.
                    String signature = buildSignature(this.getGatewayId(), getAmount(), getReferenceId(), getSecretKey());
                    this.setSignature(signature);
                    this.setSignatureFields("gatewayId,amount,referenceId");
                    // These setters must run before the request is queued, because getBody reads
                    // the fields only when Volley sends the request.
                    this.setToken(true);
                    this.setAction("capture");
                    // The raw Listener type passes the response as Object, so it is turned into a
                    // string before parsing.
                    Request<String> volleyRequest = new StringRequest(Request.Method.POST, apiUrl, new Response.Listener() {
                        @Override
                        public void onResponse(Object response) {
                            try {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                JSONObject jsonResponse = new JSONObject(response.toString());
                                // optString returns an empty string for a missing key, so a reply
                                // without status takes the else branch and shows its reason, which
                                // may be empty.
                                String status = jsonResponse.optString("status");
                                String reason = jsonResponse.optString("reason");
                                if (status.equalsIgnoreCase("success")) {
                                    String secureUrl = jsonResponse.optString("secureUrl");
                                    // The extras carry gatewayId, secretKey, the amount as a
                                    // string, referenceId and mode. The outcome returns to the
                                    // calling activity's onActivityResult with request code 101.
                                    Intent intent = new Intent(activity, WebViewActivity.class);
                                    intent.putExtra("url", secureUrl);
                                    intent.putExtra("gatewayId", getGatewayId());
                                    intent.putExtra("secretKey", getSecretKey());
                                    intent.putExtra("amount", getAmount().toString());
                                    intent.putExtra("referenceId", getReferenceId());
                                    intent.putExtra("mode", getMode());
                                    activity.startActivityForResult(intent, 101);
                                } else {
                                    PaymentUtils.showMessage(activity, reason);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                PaymentUtils.logError(e.getMessage());
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            try {
                                // The dialog is dismissed before the error is shown, so it does
                                // not stay over the message.
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                showVolleyError(activity, error);
                            } catch (Exception e) {
                                e.printStackTrace();
                                PaymentUtils.logError(e.getMessage());
                            }
                        }
                    }) {
                        @Override
                        public byte[] getBody() {
                            // Called by Volley each time it needs the body, so a retry rebuilds
                            // the JSON from the current fields.
                            return buildRequestJson().toString().getBytes();
                        }

                        @Override
                        public String getBodyContentType() {
                            return "application/json;";
                        }

                        @Override
                        public Map<String, String> getHeaders() {
                            // No headers are added beyond those Volley sets itself.
                            return new HashMap<>();
                        }
                    };
                    // Uses a 30-second timeout, one retry and backoff multiplier 1. The first
                    // attempt waits 30 s; the retry waits 30 + 30 × 1 = 60 s, so the request can
                    // be sent twice.
                    volleyRequest.setRetryPolicy(new DefaultRetryPolicy(
                            30000,
                            1,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    // A new request queue is created on every call.
                    RequestQueue requestQueue = Volley.newRequestQueue(activity);
                    requestQueue.add(volleyRequest);
                } else {
                    JSONObject resultJson = new JSONObject();
                    resultJson.put("status", "error");
                    resultJson.put("reason", "No Internet connection available.");
                    // Without a network, only a fixed message is shown; no dialog or request is
                    // created.
                    PaymentUtils.showMessage(activity, "No Internet connection available.");
                }
            } else {
                JSONObject resultJson = new JSONObject();
                resultJson.put("status", "error");
                resultJson.put("reason", errorMessage);
                // Shows the message of the first failing check from validateFields.
                PaymentUtils.showMessage(activity, errorMessage);
            }
        } catch (Exception e) {
            e.printStackTrace();
            PaymentUtils.logError(e.getMessage());
        }
    }

}
