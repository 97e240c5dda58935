/*
 * Stand-in for the appcompat NotificationCompat, under the obfuscated name the code calls.
 */
package android.support.v7.app;

import android.content.Context;
import android.support.v4.b.ab;

public class n {

    /** Its Builder: the support NotificationCompat.Builder. */
    public static class b extends ab.d {
        public b(Context context) {
            super(context);
        }
    }
}
