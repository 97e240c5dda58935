/*
 * Stand-in for an older support library's NotificationCompat.Builder, under the obfuscated name
 * the older service calls. It hands on to the current stand-in, ab.d.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.support.v4.b.ab;

public class bh {
    /** Priority (setPriority). */
    public int j;
    /** Visibility (setVisibility). */
    public int z;
    /** Content intent (setContentIntent). */
    public PendingIntent d;
    private final ab.d builder;

    public bh(Context context) {
        builder = new ab.d(context);
    }

    /** setWhen */
    public bh a(long when) {
        builder.a(when);
        return this;
    }

    /** setDefaults(Notification.DEFAULT_VIBRATE), as ab.d's b(2) in the current service. */
    public bh b() {
        builder.b(Notification.DEFAULT_VIBRATE);
        return this;
    }

    /** setOngoing(true), as ab.d's a(). */
    public bh c() {
        builder.a();
        return this;
    }

    /** setSmallIcon(android.R.drawable.ic_lock_power_off), the icon the current service sets. */
    public bh a() {
        builder.a(android.R.drawable.ic_lock_power_off);
        return this;
    }

    /** setContentTitle */
    public bh a(CharSequence title) {
        builder.a(title);
        return this;
    }

    /** setContentText */
    public bh b(CharSequence text) {
        builder.b(text);
        return this;
    }

    /** addAction, without an icon. */
    public bh a(CharSequence title, PendingIntent intent) {
        builder.a(title, intent);
        return this;
    }

    /** build, with the priority, visibility and content intent of the fields. */
    public Notification d() {
        builder.j = j;
        builder.A = z;
        builder.d = d;
        return builder.b();
    }
}
