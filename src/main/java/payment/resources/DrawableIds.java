package payment.resources;

/**
 * Drawable resource id of the payment library.
 */
public final class DrawableIds {

    public static final int webView = 2131231160;
}
