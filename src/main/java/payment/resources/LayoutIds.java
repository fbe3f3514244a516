package payment.resources;

/**
 * Layout resource id of the payment library.
 */
public final class LayoutIds {

    public static final int webViewActivity = 2131427356;
}
