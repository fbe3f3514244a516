/*
 * Stand-in for AppCompat's AppCompatActivity (not served by a registry): all that its subclasses call is Activity's.
 */
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {}
