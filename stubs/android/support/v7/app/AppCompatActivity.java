/*
 * Stand-in for the support library's AppCompatActivity: an Activity whose toolbar is the action bar.
 */
package android.support.v7.app;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

/**
 * Unlike the library's, it extends Activity rather than FragmentActivity.
 */
public class AppCompatActivity extends Activity {

    /** Makes the toolbar the action bar; the theme must have no window action bar. */
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /** Hook where the support library resumes its fragments. */
    protected void onResumeFragments() {
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        onResumeFragments();
    }
}
