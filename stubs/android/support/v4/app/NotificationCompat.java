/*
 * Stand-in for the support library's NotificationCompat.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public class NotificationCompat {

    /**
     * NotificationCompat.Builder, handing on to android.app.Notification.Builder. From API 26 the
     * notification goes to the channel "double_tap", named after the app, which this creates.
     */
    public static class Builder {
        public int mPriority;
        public int mVisibility;
        public PendingIntent mContentIntent;
        private final Notification.Builder builder;

        public Builder(Context context) {
            // The library's Builder(Context) creates no channel; this one creates the
            // low-importance channel on every construction.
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

        public Builder setWhen(long when) {
            builder.setWhen(when);
            return this;
        }

        public Builder setDefaults(int defaults) {
            builder.setDefaults(defaults);
            return this;
        }

        public Builder setOngoing(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** Adds an action without an icon. */
        public Builder addAction(CharSequence title, PendingIntent intent) {
            // The library's addAction takes an icon id first; this one takes none and passes 0.
            builder.addAction(0, title, intent);
            return this;
        }

        /** Builds it with the priority, visibility and content intent of the fields. */
        public Notification build() {
            builder.setPriority(mPriority).setContentIntent(mContentIntent);
            if (Build.VERSION.SDK_INT >= 21) {
                builder.setVisibility(mVisibility);
            }
            return builder.build();
        }
    }
}
