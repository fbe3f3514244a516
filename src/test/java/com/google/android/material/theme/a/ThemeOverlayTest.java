/*
 * Asserts the theme resource and background colour of the context that a_2.c returns for three
 * attribute sets: an overlay alone, an overlay together with android:theme, and an empty set. It
 * also asserts that the same context instance comes back for an empty set and for a context the
 * call already produced.
 */
package com.google.android.material.theme.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import qa.jasmine_trade.jasmine.R;

@RunWith(RobolectricTestRunner.class)
public class ThemeOverlayTest {
  private final Context context = RuntimeEnvironment.getApplication();

  /**
   * Resolves colorBackground through the context's theme, following references. The raw data is
   * returned, which for a colour is its ARGB value.
   */
  private static int background(Context context) {
    TypedValue value = new TypedValue();
    context.getTheme().resolveAttribute(android.R.attr.colorBackground, value, true);
    return value.data;
  }

  @Test
  public void wrapsInTheOverlayAndAppliesTheTheme() {
    AttributeSet overlay = Robolectric.buildAttributeSet()
        .addAttribute(R.attr.materialThemeOverlay, "@android:style/ThemeOverlay.Material.Dark").build();
    Context dark = a_2.c(context, overlay, 0, 0);
    // The returned context must be a ContextThemeWrapper whose theme resource is the dark overlay.
    assertEquals(android.R.style.ThemeOverlay_Material_Dark, ((ContextThemeWrapper) dark).getThemeResId());
    assertEquals(0xff303030, background(dark));

    AttributeSet overlayAndTheme = Robolectric.buildAttributeSet()
        .addAttribute(R.attr.materialThemeOverlay, "@android:style/ThemeOverlay.Material.Dark")
        .addAttribute(android.R.attr.theme, "@android:style/Theme.Material.Light").build();
    // With android:theme also present, the expected background is the light value, not the dark
    // overlay's.
    assertEquals(0xfffafafa, background(a_2.c(context, overlayAndTheme, 0, 0)));

    // An empty attribute set, and a context already carrying the overlay, both return the very
    // instance that was passed in.
    assertSame(context, a_2.c(context, Robolectric.buildAttributeSet().build(), 0, 0));
    assertSame(dark, a_2.c(dark, overlay, 0, 0));
  }
}
