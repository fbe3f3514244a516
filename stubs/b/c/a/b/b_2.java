/*
 * Stand-in for Material's attribute ids (shrunk name b.c.a.b.b_2): G the theme attribute, u materialThemeOverlay.
 */
package b.c.a.b;

import qa.jasmine_trade.jasmine.R;

public final class b_2 {
  public static final int G = R.attr.theme;
  public static final int u = R.attr.materialThemeOverlay;
}
