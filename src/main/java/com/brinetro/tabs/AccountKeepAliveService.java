/*
 * Runs as a foreground service for one account slot. It posts an ongoing notification that reopens
 * that slot's tab activity. For as long as the service lives, it holds a partial wake lock and a
 * Wi-Fi lock. The base class serves slot 1, and the nested subclasses override only slot(), so
 * each slot is its own service component with its own notification id and lock tags.
 * AccountTabActivity starts the matching service in onCreate and stops it in onDestroy, which
 * releases both locks.
 */
package com.brinetro.tabs;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

public class AccountKeepAliveService extends Service {
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    @Override
    public void onCreate() {
        super.onCreate();
        // Channels exist only from API 26; all three slots post into the same channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(AccountNotificationHelper.createChannel(
                    "nro_account_tabs", "Tab tài khoản đang mở", NotificationManager.IMPORTANCE_LOW));
        }
        Intent open = new Intent(this, AccountTabActivity.activityFor(slot()));
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The request code is the slot number, so each slot's PendingIntent is created with its
        // own code and its own target activity.
        PendingIntent pending = PendingIntent.getActivity(this, slot(), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? AccountNotificationHelper.createBuilder(this, "nro_account_tabs")
                : new Notification.Builder(this);
        Notification notification = builder
                .setSmallIcon(android.R.drawable.stat_notify_sync_noanim)
                .setContentTitle("Saiyan Origin — Tài khoản " + slot())
                .setContentText("Tab đang mở. Chạm để quay lại game.")
                .setContentIntent(pending)
                .setOngoing(true)
                .setShowWhen(false)
                .setGroup("nro_tabs")
                .build();
        // Notification ids are 7301, 7302 and 7303 for slots 1 to 3, so each running slot shows a
        // separate entry.
        startForeground(7300 + slot(), notification);
        // If getting either lock throws, the error is dropped and the service stays in the
        // foreground without that lock.
        try {
            PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "nro:tab" + slot());
            // With reference counting off, the single release in onDestroy frees the lock however
            // many times it was acquired.
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire();

            WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            // The low-latency mode exists only from API 29; older versions fall back to
            // high-performance mode.
            int mode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                    : WifiManager.WIFI_MODE_FULL_HIGH_PERF;
            wifiLock = wifi.createWifiLock(mode, "nro:tab" + slot());
            wifiLock.setReferenceCounted(false);
            wifiLock.acquire();
        } catch (RuntimeException ignored) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system will not recreate this service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // The isHeld checks cover a lock that was never acquired because the try block threw
        // early.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * The slot picks the activity to reopen, the PendingIntent request code, the notification id
     * and the lock tags.
     */
    protected int slot() {
        return 1;
    }

    public static class Tab2 extends AccountKeepAliveService {
        @Override
        protected int slot() {
            return 2;
        }
    }

    public static class Tab3 extends AccountKeepAliveService {
        @Override
        protected int slot() {
            return 3;
        }
    }
}
