/*
 * Stand-in for AppCompat's themed context wrapper (shrunk name a.a.n.d_2): c() gives its theme resource id.
 */
package a.a.n;

import android.content.Context;
import android.view.ContextThemeWrapper;

public class d_2 extends ContextThemeWrapper {
  public d_2(Context base, int themeResId) {
    super(base, themeResId);
  }

  public int c() {
    return getThemeResId();
  }
}
