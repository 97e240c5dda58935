/*
 * Stand-in for the support library's AppCompatActivity, under the obfuscated name the code calls.
 */
package android.support.v7.app;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

public class c extends Activity {

    /** Makes the toolbar the action bar (setSupportActionBar); the theme must have no window action bar. */
    public void a(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /** Hook where the support library resumes its fragments (onResumeFragments). */
    protected void a() {
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        a();
    }
}
