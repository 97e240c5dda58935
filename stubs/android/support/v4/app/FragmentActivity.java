/*
 * Stand-in for the support library's FragmentActivity, only so that the served Glide 3.7.0 jar's
 * Glide.with overloads resolve when the main screens call Glide.with(Activity); the app names it
 * nowhere. It is an Activity, as the real one, so Glide's classes verify.
 */
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
}
