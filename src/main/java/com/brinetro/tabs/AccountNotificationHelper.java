/*
 * Wraps the channel constructor, the channel-aware Notification.Builder constructor and
 * startForegroundService as static calls. The service uses the first two for its notification, and
 * AccountTabActivity uses the third to start a slot's keep-alive service. The private constructor
 * prevents instances.
 */
package com.brinetro.tabs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

// Called only from API 26+ branches.
public final class AccountNotificationHelper {
    public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static Notification.Builder createBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    public static ComponentName startForegroundService(AccountTabActivity activity, Intent intent) {
        return activity.startForegroundService(intent);
    }

    private AccountNotificationHelper() {
    }
}
