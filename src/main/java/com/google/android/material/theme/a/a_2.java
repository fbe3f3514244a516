package com.google.android.material.theme.a;

import a.a.n.d_2;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import b.c.a.b.b_2;

/** Utilities for getting themed contexts. */
public class a_2 {

  private static final int[] a =
      new int[] {android.R.attr.theme, b_2.G};

  private static final int[] b_4 =
      new int[] {b_2.u};

  /**
   * Returns the theme resource id from the attributes, or the second attribute's resource id if no
   * theme is set.
   */
  private static int a(Context context, AttributeSet attrs) {
    TypedArray a = context.obtainStyledAttributes(attrs, a_2.a);
    int themeResId = a.getResourceId(0, 0);
    int themeOverlayResId = a.getResourceId(1, 0);
    a.recycle();
    return themeResId == 0 ? themeOverlayResId : themeResId;
  }

  /** Returns the style resource id resolved from the attributes and the default style. */
  private static int b(
      Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    TypedArray a = context.obtainStyledAttributes(attrs, b_4, defStyleAttr, defStyleRes);
    int resId = a.getResourceId(0, 0);
    a.recycle();
    return resId;
  }

  /**
   * Wraps the context in another Context if the styleable attributes are present.
   */
  public static Context c(
      Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    int styleResId = b(context, attrs, defStyleAttr, defStyleRes);
    boolean alreadyThemed = (context instanceof d_2) && ((d_2) context).c() == styleResId;

    if (styleResId != 0 && !alreadyThemed) {
      Context themedContext = new d_2(context, styleResId);

      // obtain theme override attributes from the original context
      // apply theme attributes if present
      int themeResId = a(context, attrs);
      if (themeResId != 0) {
        themedContext.getTheme().applyStyle(themeResId, true);
      }
      return themedContext;
    }

    return context;
  }
}
