package com.google.android.material.theme.a;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;

import qa.jasmine_trade.jasmine.R;

/** Utilities for getting themed contexts. */
public class a_2 {

  private static final int[] THEME_ATTRS =
      new int[] {android.R.attr.theme, R.attr.theme};

  private static final int[] OVERLAY_ATTRS =
      new int[] {R.attr.materialThemeOverlay};

  /**
   * Returns the theme resource id from the attributes, or the second attribute's resource id if no
   * theme is set.
   */
  private static int obtainThemeResId(Context context, AttributeSet attrs) {
    TypedArray a = context.obtainStyledAttributes(attrs, THEME_ATTRS);
    int themeResId = a.getResourceId(0, 0);
    int themeOverlayResId = a.getResourceId(1, 0);
    a.recycle();
    return themeResId == 0 ? themeOverlayResId : themeResId;
  }

  /** Returns the style resource id resolved from the attributes and the default style. */
  private static int obtainOverlayResId(
      Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    TypedArray a = context.obtainStyledAttributes(attrs, OVERLAY_ATTRS, defStyleAttr, defStyleRes);
    int resId = a.getResourceId(0, 0);
    a.recycle();
    return resId;
  }

  /**
   * Wraps the context in another Context if the styleable attributes are present.
   */
  public static Context c(
      Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    int styleResId = obtainOverlayResId(context, attrs, defStyleAttr, defStyleRes);
    boolean alreadyThemed = (context instanceof ContextThemeWrapper)
        && ((ContextThemeWrapper) context).getThemeResId() == styleResId;

    if (styleResId != 0 && !alreadyThemed) {
      Context themedContext = new ContextThemeWrapper(context, styleResId);

      // obtain theme override attributes from the original context
      // apply theme attributes if present
      int themeResId = obtainThemeResId(context, attrs);
      if (themeResId != 0) {
        themedContext.getTheme().applyStyle(themeResId, true);
      }
      return themedContext;
    }

    return context;
  }
}
