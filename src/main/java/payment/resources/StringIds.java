package payment.resources;

/**
 * String resource ids of the payment library.
 */
public final class StringIds {

    public static final int serverErrorStringId = 2131689502;
    public static final int noConnectionStringId = 2131689620;
    public static final int timeoutErrorStringId = 2131689627;
    public static final int genericErrorStringId = 2131689630;
}
