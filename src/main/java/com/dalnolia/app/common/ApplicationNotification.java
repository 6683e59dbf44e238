/*
 * Builds the foreground-service notification that lists service messages. build adds a new line to
 * a list kept in CacheStore under a fixed key, skipping lines already present, so the message
 * lines pile up across calls. The inbox lines and the count shown on the notification come from
 * that list. On Android O and later the notification channel is created before the builder uses
 * its id. The method is synchronized, so concurrent calls cannot lose each other's updates to the
 * cached list.
 */
package com.dalnolia.app.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.dalnolia.R;
import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.simon.gui.dialogs.DummyActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ApplicationNotification {
    public static final int SERVICE_NOTIFICATION_ID = 1234;

    public synchronized static Notification build(final String newLine) {
        List<String> serviceNotifications = (List<String>) CacheStore.get("com.dalnolia.simon.gui.SERVICE_NOTIFICATIONS");

        if (serviceNotifications == null) {
            serviceNotifications = new ArrayList<String>(1);
        }

        // An identical line is kept once, so repeated messages neither grow the list nor raise the
        // count.
        if (!serviceNotifications.contains(newLine)) {
            serviceNotifications.add(newLine);
        }

        CacheStore.set("com.dalnolia.simon.gui.SERVICE_NOTIFICATIONS", serviceNotifications);

        final StringBuilder sb = new StringBuilder();

        for (final String str : serviceNotifications) {
            sb.append(str);
            sb.append(System.getProperty("line.separator"));
        }

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

        // Empty strings stay in the list and count toward setNumber, but they get no inbox line.
        for (final String str : serviceNotifications) {
            if (StringUtils.isNotEmpty(str)) {
                inboxStyle.addLine(str);
            }
        }

        final PendingIntent contentIntent = PendingIntent.getActivity(AppContext.getContext(),
                0,
                new Intent(AppContext.getContext(), DummyActivity.class),
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);

        String notificationChannelId = "";

        // Below Android O the channel id stays empty and no channel is created. From O on, the
        // channel is created on every call, which leaves an existing channel with this id in
        // place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationChannelId = "simon_channel_01";

            NotificationChannel chan1 = new NotificationChannel(notificationChannelId, "simple simon", NotificationManager.IMPORTANCE_HIGH);
            chan1.setLightColor(Color.RED);

            final NotificationManager mNotifyManager1 = (NotificationManager) AppContext
                    .getContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            mNotifyManager1.createNotificationChannel(chan1);
        }

        NotificationCompat.Builder notfBuilder = new NotificationCompat.Builder(AppContext.getContext(), notificationChannelId);

        notfBuilder
                .setContentTitle(AppPreferences.getTranslation("Simon services"))
                .setContentText(AppPreferences.getTranslation("Office & GPS updates."))
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.launcher_icon72x72)
                .setNumber(serviceNotifications.size())
                .setAutoCancel(false)
                .setStyle(inboxStyle)
                .setPriority(NotificationCompat.PRIORITY_MIN);

        final Notification notification = notfBuilder.build();

        // These flags mark the notification as belonging to a foreground service, keep it from
        // being cleared by the user, and make updates alert only once.
        notification.flags |= Notification.FLAG_FOREGROUND_SERVICE | Notification.FLAG_NO_CLEAR | Notification.FLAG_ONLY_ALERT_ONCE;

        return notification;
    }
}
