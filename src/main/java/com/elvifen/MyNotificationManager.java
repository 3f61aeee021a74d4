/*
 * Posts and cancels status-bar notifications by integer id, with four ids defined here. notify
 * wraps the given intent in a PendingIntent that opens an activity and shows the text under a
 * fixed title. Posting again with the same id replaces the earlier notification.
 */
package com.elvifen;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class MyNotificationManager {

    public static final int NOTIFICATION_LOCATION = 0;
    public static final int NOTIFICATION_SERVER_UPDATE = 1;
    public static final int NOTIFICATION_WAIT_USER = 2;
    public static final int NOTIFICATION_CLOUD_MATCH = 3;

    private static NotificationManager getNotificationManager(Context ctxt) {
        return (NotificationManager) ctxt.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static void notify(final Context ctxt,
                              final Intent notificationIntent,
                              final int notificationId,
                              final CharSequence contentText,
                              final int icon) {

        // With request code 0 and flags 0, calls with equal intents share one PendingIntent, and
        // its extras keep the values from the first call.
        final PendingIntent contentIntent =
                PendingIntent.getActivity(ctxt,
                        0,
                        notificationIntent,
                        0);

        final CharSequence tickerText = "";
        final long when = System.currentTimeMillis();

		/* Create notification details */
        Notification notification = new Notification(icon,
                tickerText,
                when);

        notification.setLatestEventInfo(ctxt,
                "WineSecretary",
                contentText,
                contentIntent);

        // Auto-cancel removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        getNotificationManager(ctxt).notify(notificationId, notification);
    }

    /**
     * Removes whatever was posted under this id; an id with nothing posted is a no-op.
     */
    public static void cancel(Context ctxt, int notificationId) {
        NotificationManager nm = getNotificationManager(ctxt);
        nm.cancel(notificationId);
    }

}
