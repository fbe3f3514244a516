/*
 * Mutable static timeouts in milliseconds: session 600000 (10 minutes), request 60000, noValue -1.
 */
package payment.gateway;

/**
 * Timeout configuration like sessionTimeoutMillis, requestTimeoutMillis.
 */
public class TimeoutConfig {

    public static int sessionTimeoutMillis = 600000;
    public static int requestTimeoutMillis = (60 * 1000);
    public static int noValue = -1;
}
