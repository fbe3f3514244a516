/*
 * Stand-in for the payment gateway (a server that can't be had here): the JDK's HttpServer on 127.0.0.1, a free port.
 * "capture" checks the merchant's gateway id, signature and amount and records a transaction; "status" answers its
 * state, unpaid until the caller's own markPaid. Point the app at url() with the system property payment.gateway.url.
 */
package payment.gateway.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class GatewayServer {

    private final String gatewayId;
    private final String secretKey;
    private final HttpServer server;
    private final Map<String, JSONObject> transactions = new ConcurrentHashMap<>();
    private final Set<String> paid = ConcurrentHashMap.newKeySet();

    public GatewayServer(String gatewayId, String secretKey) throws IOException {
        this.gatewayId = gatewayId;
        this.secretKey = secretKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/gateway/v2.0";
    }

    /** Marks a transaction paid, as the card holder's bank would; only a test's own call does. */
    public void markPaid(String transactionId) {
        paid.add(transactionId);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            answer = ("capture".equals(request.optString("action")) ? capture(request) : status(request)).toString();
        } catch (JSONException | RuntimeException e) {
            answer = "{\"status\":\"error\",\"reason\":\"Invalid request\"}";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject capture(JSONObject request) throws JSONException {
        if (!gatewayId.equals(request.optString("gatewayId"))) {
            return error("Unknown gateway id");
        }
        String amount = amount(request);
        String referenceId = request.optString("referenceId");
        if (!signed(request, "gatewayId=" + gatewayId + ",amount=" + amount + ",referenceId=" + referenceId)) {
            return error("Invalid signature");
        }
        if (new BigDecimal(amount).signum() <= 0) {
            return error("Invalid amount");
        }
        String transactionId = UUID.randomUUID().toString();
        transactions.put(transactionId, new JSONObject().put("transactionId", transactionId)
                .put("amount", amount).put("referenceId", referenceId));
        return new JSONObject().put("status", "success")
                .put("secureUrl", url() + "/checkout?transactionId=" + transactionId);
    }

    private JSONObject status(JSONObject request) throws JSONException {
        String transactionId = request.optString("transactionId");
        JSONObject transaction = transactions.get(transactionId);
        if (transaction == null || !gatewayId.equals(request.optString("gatewayId"))) {
            return error("Unknown transaction");
        }
        if (!signed(request, "gatewayId=" + gatewayId + ",amount=" + amount(request) + ",transactionId=" + transactionId)) {
            return error("Invalid signature");
        }
        return new JSONObject(transaction.toString()).put("status", paid.contains(transactionId) ? "success" : "unpaid");
    }

    private static String amount(JSONObject request) {
        return new BigDecimal(request.optString("amount")).setScale(2, RoundingMode.HALF_DOWN).toString();
    }

    private boolean signed(JSONObject request, String message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String expected = Base64.getEncoder().encodeToString(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
            return expected.equals(request.optString("signature").trim());
        } catch (Exception e) {
            return false;
        }
    }

    private static JSONObject error(String reason) throws JSONException {
        return new JSONObject().put("status", "error").put("reason", reason);
    }
}
