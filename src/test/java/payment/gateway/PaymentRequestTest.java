/*
 * Tests PaymentRequest's field validation, its progress dialog, the error strings it relies on,
 * and its capture signature. The request helper builds a request that passes validation and then
 * applies one change. The refusal helper starts the payment and reads the message of the latest
 * alert dialog, so each case breaks exactly one rule.
 */
package payment.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import java.math.BigDecimal;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import payment.resources.StringIds;
import qa.jasmine_trade.jasmine.DartSide;

@RunWith(RobolectricTestRunner.class)
public class PaymentRequestTest {

  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

  /**
   * Every field set here satisfies the rules. The change runs last, so it overrides only the
   * fields it touches.
   */
  private PaymentRequest request(Consumer<PaymentRequest> change) {
    PaymentRequest request = new PaymentRequest(activity);
    request.setCurrency("QAR");
    request.setCountryCode("QA");
    request.setAddressLine("Sample Street");
    request.setCity("Sample City");
    request.setEmail("info@shop.example");
    request.setFirstName("Store");
    request.setLastName("Store");
    request.setPhone("00000000");
    request.setAmount(new BigDecimal("12.50"));
    request.setDescription("Store Transaction");
    request.setGatewayId("YOUR_GATEWAY_ID");
    change.accept(request);
    return request;
  }

  /** The message that startPayment shows for a request that fails validation. */
  private String refusal(Consumer<PaymentRequest> change) {
    request(change).startPayment();
    // Relies on startPayment showing the refusal in an alert dialog before it returns.
    return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
  }

  @Test
  public void fieldRulesShowTheirMessages() {
    assertTrue(request(r -> {}).validateFields());
    // Clearing both parts leaves an empty name, because the name is rebuilt from the two parts and
    // trimmed.
    assertEquals("Validation failed, name is a required field.", refusal(r -> { r.setFirstName(""); r.setLastName(""); }));
    // 33 characters is one above the limit of 32.
    assertEquals("Maximum length should be 32.", refusal(r -> r.setCity("c".repeat(33))));
    assertEquals("2 digit ISO2 country code should be passed.", refusal(r -> r.setCountryCode("QAT")));
    // A two-character code containing a digit fails a different rule than a three-letter code.
    assertEquals("Validation failed, Invlalid country.", refusal(r -> r.setCountryCode("Q1")));
    assertEquals("Validation failed, Invalid email.", refusal(r -> r.setEmail("info@shop")));
    assertEquals("Validation failed, Invalid currency", refusal(r -> r.setCurrency("QA1")));
    assertEquals("Validation failed, amount is a required field.", refusal(r -> r.setAmount(null)));
    // "Order #7" is refused, where the default "Store Transaction" passes.
    assertEquals("Validation failed, Invalidn description.", refusal(r -> r.setDescription("Order #7")));
    assertEquals("Validation failed, gateway Id is a required field.", refusal(r -> r.setGatewayId(null)));
  }

  @Test
  public void requestWithoutModeDoesNotLeaveTheProgressDialogUp() throws InterruptedException {
    // The mode is never set, and the progress dialog shown at start must still close; the wait
    // polls the looper for up to five seconds.
    request(r -> {}).startPayment();
    AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
    DartSide.waitFor(() -> !progress.isShowing());
    assertFalse(progress.isShowing());
  }

  @Test
  public void volleyErrorStringsResolve() {
    // Each id must resolve to a non-empty string in the app's resources.
    for (int id : new int[] {StringIds.serverErrorStringId, StringIds.noConnectionStringId,
        StringIds.timeoutErrorStringId, StringIds.genericErrorStringId}) {
      assertTrue(activity.getString(id).length() > 0);
    }
  }

  @Test
  public void captureSignatureIsHmacOfTheTextAsWritten() {
    // The expected value is fixed Base64 text, ending with the newline the encoder appends.
    assertEquals("hBLvprQzXdGNJa6f8yGx0HRPzGPkS4Ldiw+MIhOBRtQ=\n",
        PaymentRequest.buildSignature("YOUR_GATEWAY_ID", new BigDecimal("12.5"), "JAS-7", "YOUR_API_KEY"));
    // buildSignature signs text of the form gatewayId=…,amount=…,referenceId=…. The amount 12.5
    // appears there as 12.50, so it is written with two decimals.
    assertEquals(PaymentRequest.buildSignature("YOUR_GATEWAY_ID", new BigDecimal("12.5"), "JAS-7", "YOUR_API_KEY"),
        PaymentRequest.hmacSha256("gatewayId=YOUR_GATEWAY_ID,amount=12.50,referenceId=JAS-7", "YOUR_API_KEY"));
  }
}
