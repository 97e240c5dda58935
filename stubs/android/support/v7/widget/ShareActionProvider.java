/*
 * Stand-in for the support library's ShareActionProvider: the framework one, so the menu xml's
 * android:actionProviderClass builds it.
 */
package android.support.v7.widget;

import android.content.Context;

public class ShareActionProvider extends android.widget.ShareActionProvider {
    public ShareActionProvider(Context context) {
        super(context);
    }
}
