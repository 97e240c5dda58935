/*
 * Stand-in for the support library's MenuItemCompat, under the obfuscated name the code calls.
 */
package android.support.v4.view;

import android.view.ActionProvider;
import android.view.MenuItem;

public final class m {

    /** getActionProvider */
    public static ActionProvider b(MenuItem item) {
        return item.getActionProvider();
    }
}
