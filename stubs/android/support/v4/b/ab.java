/*
 * Stand-in for the support library's NotificationCompat, under the obfuscated name the code calls.
 */
package android.support.v4.b;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public class ab {

    /**
     * NotificationCompat.Builder, handing on to android.app.Notification.Builder. From API 26 the
     * notification goes to the channel "double_tap", named after the app, which this creates.
     */
    public static class d {
        /** Priority (setPriority). */
        public int j;
        /** Visibility (setVisibility). */
        public int A;
        /** Content intent (setContentIntent). */
        public PendingIntent d;
        private final Notification.Builder builder;

        public d(Context context) {
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationChannel channel = new NotificationChannel("double_tap",
                        context.getApplicationInfo().loadLabel(context.getPackageManager()),
                        NotificationManager.IMPORTANCE_LOW);
                context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
                builder = new Notification.Builder(context, "double_tap");
            } else {
                builder = new Notification.Builder(context);
            }
        }

        /** setWhen */
        public d a(long when) {
            builder.setWhen(when);
            return this;
        }

        /** setDefaults: the service passes 2, Notification.DEFAULT_VIBRATE. */
        public d b(int defaults) {
            builder.setDefaults(defaults);
            return this;
        }

        /** setOngoing(true) */
        public d a() {
            builder.setOngoing(true);
            return this;
        }

        /** setContentTitle */
        public d a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** setContentText */
        public d b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** setSmallIcon */
        public d a(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** addAction, without an icon. */
        public d a(CharSequence title, PendingIntent intent) {
            builder.addAction(0, title, intent);
            return this;
        }

        /** build, with the priority, visibility and content intent of the fields. */
        public Notification b() {
            builder.setPriority(j).setContentIntent(d);
            if (Build.VERSION.SDK_INT >= 21) {
                builder.setVisibility(A);
            }
            return builder.build();
        }
    }
}
