/*
 * Bridges a Flutter channel to a payment request. A getPaymentInfo call keeps its result, fills
 * the shared PaymentRequest from the call's amount and order number plus fixed store details, and
 * starts the payment. The reply comes later from onActivityResult, which sends the returned JSON
 * or an error. It then clears the stored result so a later activity result cannot answer the same
 * call.
 */
package qa.jasmine_trade.jasmine;

import android.content.Intent;

import payment.gateway.PaymentRequest;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.internal.Intrinsics;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends FlutterActivity {

    private final String channelName = "info.jasmine.qa/payment";
    /**
     * Holds the pending reply for the latest getPaymentInfo call, and is null when no call awaits
     * an answer.
     */
    public MethodChannel.Result methodChannelResult;
    private final PaymentRequest payment = new PaymentRequest(this);
    private String paymentStatus = "";

    @Override public void configureFlutterEngine(FlutterEngine flutterEngine) {
        Intrinsics.checkNotNullParameter(flutterEngine, "flutterEngine");
        super.configureFlutterEngine(flutterEngine);
        new MethodChannel(flutterEngine.getDartExecutor(),channelName).setMethodCallHandler((call, result) -> {
            Intrinsics.checkNotNullParameter(call,"call");
            Intrinsics.checkNotNullParameter(result,"result");
            if (Intrinsics.areEqual(call.method,"getPaymentInfo")) {
                // Stored before the payment starts because the reply is sent later from
                // onActivityResult; a second call before then replaces the earlier result.
                setMethodChannelResult(result);
                var argArray = call.argument("argArray");
                Intrinsics.checkNotNull(argArray);
                // The argument must be a list with at least two items: index 0 is the amount and
                // index 1 the order number.
                var array = ((ArrayList<Object>) argArray).toArray();
                // The amount is parsed from the item's text, so 25.5 sent from Dart gives
                // BigDecimal 25.5, and a non-numeric item throws NumberFormatException.
                var amount = new BigDecimal(array[0].toString());
                // For an order item of 1042 this gives JAS-1042.
                var orderId = Intrinsics.stringPlus("JAS-",array[1]);
//                 Payment Info parameter
                // The same PaymentRequest is reused, so every field is set again on each call
                // before startPayment.
                payment.setCurrency("QAR");
                payment.setCountryCode("QA");
                payment.setAddressLine("Sample Street");
                payment.setCity("Sample City");
                payment.setEmail("info@shop.example");
                payment.setFirstName("Store");
                payment.setLastName("Store");
                payment.setPhone("00000000");
                payment.setAmount(amount);
                payment.setDescription("Store Transaction");
                payment.setOrderId(orderId);
                payment.setZipCode("000000000");
                payment.setApiKey("YOUR_API_KEY");
                payment.setGatewayId("YOUR_GATEWAY_ID");
                payment.setEnvironment("LIVE");
                payment.startPayment();
            } else result.notImplemented();
        });
    }

    /**
     * Throws until a getPaymentInfo call has stored a result, and again once onActivityResult has answered it.
     */
    public final MethodChannel.Result getMethodChannelResult() {
        var result = methodChannelResult;
        if(result != null) return result;
        else {
            Intrinsics.throwUninitializedPropertyAccessException("methodChannelResult");
            return null;
        }
    }

    public final void setMethodChannelResult(MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(result, "<set-?>");
        methodChannelResult = result;
    }

    public final void sendSuccess(String message) {
        // Throws if no result is pending, so this only works while a getPaymentInfo call awaits
        // its reply.
        getMethodChannelResult().success(message);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 101 with data is read; its "data" extra must be JSON with a "status" string.
        if (requestCode == 101 && data != null) {
            var stringExtra = data.getStringExtra("data");
            try {
                // Malformed JSON or a missing status throws JSONException, which is caught and
                // printed, so no reply is sent for this result.
                var jsonobject = new JSONObject(stringExtra);
                var status = jsonobject.getString("status");
                Intrinsics.checkNotNullExpressionValue(status, "jsonobject.getString(\"status\")");
                this.paymentStatus = status;
                // Dart receives the whole JSON text, not just the status.
                sendSuccess(stringExtra);
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
        } else if (methodChannelResult != null) getMethodChannelResult().error("error","Payment not complete",null);
        // Cleared on every path, so the same call is never answered twice.
        methodChannelResult = null;
    }
}
