/*
 * Stand-in for an older appcompat NotificationCompat.Builder, under the obfuscated name the older
 * service calls.
 */
package android.support.v7.a;

import android.content.Context;
import android.support.v4.app.bh;

public class au extends bh {
    public au(Context context) {
        super(context);
    }
}
