/*
 * Covers the parts of a tab's life outside the bar: the per-slot keep-alive service, the offscreen
 * surface while stopped, the close dialog, and forwarding activity events to the player. The
 * controller is only built here, and each test drives the lifecycle steps it needs. What reached
 * the player is read back from the messages the player class logs under the tag "Unity". Private
 * fields are read by reflection.
 */
package com.brinetro.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.unity3d.player.PermissionRequest;
import com.unity3d.player.a.C;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.stream.Collectors;

/** The keep-alive service, the offscreen surface, closing a tab and the player's events. */
@RunWith(RobolectricTestRunner.class)
public class TabLifecycleTest {
    private final ActivityController<AccountTabActivity> controller =
            Robolectric.buildActivity(AccountTabActivity.class);

    /** What reached the player: the stand-in logs each call under the tag "Unity". */
    private static List<String> player() {
        // ShadowLog keeps every Log call, so this list holds each player message as "call
        // [arguments]", oldest first.
        return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg)
                .collect(Collectors.toList());
    }

    private static long count(String message) {
        // Counts exact matches only; prefix checks use player() directly.
        return player().stream().filter(message::equals).count();
    }

    @Test
    public void keepAliveServiceHoldsNotificationAndLocksUntilDestroyed() {
        ServiceController<AccountKeepAliveService.Tab2> service =
                Robolectric.buildService(AccountKeepAliveService.Tab2.class).create();
        // Slot two's service posts its ongoing notification with id 7302, on the named channel,
        // and tapping it reopens slot two's activity.
        assertEquals(7302, shadowOf(service.get()).getLastForegroundNotificationId());
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Saiyan Origin — Tài khoản 2", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("nro_account_tabs", notification.getChannelId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(AccountTab2Activity.class.getName(), shadowOf(notification.contentIntent)
                .getSavedIntent().getComponent().getClassName());
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        // The Wi-Fi lock is a private field, so it is read reflectively.
        WifiManager.WifiLock wifiLock = ReflectionHelpers.getField(service.get(), "wifiLock");
        assertEquals("nro:tab2", shadowOf(wakeLock).getTag());
        assertTrue(wakeLock.isHeld() && wifiLock.isHeld());
        // START_NOT_STICKY means the system does not recreate the service by itself after killing
        // it.
        assertEquals(Service.START_NOT_STICKY, service.get().onStartCommand(null, 0, 1));

        // Destroying the service releases both the wake lock and the Wi-Fi lock.
        service.destroy();
        assertFalse(wakeLock.isHeld() || wifiLock.isHeld());

        // Destroying slot three's activity stops slot three's own service class.
        Robolectric.buildActivity(AccountTab3Activity.class).setup().destroy();
        assertEquals(AccountKeepAliveService.Tab3.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()
                        .getComponent().getClassName());
    }

    /** Records the buffer size that OffscreenSurface gives its texture. */
    @Implements(SurfaceTexture.class)
    public static class BufferSize {
        /**
         * Static, so the test can read the size after the shadowed texture has been made. The
         * shadow replaces setDefaultBufferSize, so the platform method does not run.
         */
        static String last;

        @Implementation
        protected void setDefaultBufferSize(int width, int height) {
            last = width + "x" + height;
        }
    }

    private Surface attached() {
        // surfaceAn is the activity's private holder for the offscreen surface; it is null while
        // none is attached.
        OffscreenSurface surface = ReflectionHelpers.getField(controller.get(), "surfaceAn");
        return surface == null ? null : surface.getSurface();
    }

    @Test
    @Config(shadows = BufferSize.class)
    public void stoppedTabRendersOffscreenUntilStartedOrDestroyed() {
        controller.create().start().stop();
        // A stop that follows no resume attaches no surface.
        assertNull(attached());

        controller.restart().resume();
        SurfaceView view = controller.get().getUnityPlayerConnection().getSurfaceView();
        // A 200 by 100 view makes the offscreen texture 200x100.
        view.layout(0, 0, 200, 100);
        controller.pause().stop();
        Surface surface = attached();
        assertTrue(surface.isValid());
        assertEquals("200x100", BufferSize.last);
        // The player is told once to render display 0 into the new surface.
        assertEquals(1, count("displayChanged [0, " + surface + "]"));

        // Restarting releases the surface and hands the player null.
        controller.restart();
        assertFalse(surface.isValid());
        assertNull(attached());
        assertEquals(1, count("displayChanged [0, null]"));

        // With a zero-size view, the texture falls back to the display's full pixel size.
        view.layout(0, 0, 0, 0);
        controller.pause().stop();
        surface = attached();
        DisplayMetrics display = controller.get().getResources().getDisplayMetrics();
        assertEquals(display.widthPixels + "x" + display.heightPixels, BufferSize.last);
        // Destroying the activity releases the second surface and hands the player null again, two
        // times in all.
        controller.destroy();
        assertFalse(surface.isValid());
        assertEquals(2, count("displayChanged [0, null]"));
    }

    @Test
    public void finishingTabAttachesNoSurface() {
        // An activity that is finishing attaches no surface when it stops.
        controller.setup().get().finish();
        controller.pause().stop();
        assertNull(attached());
    }

    @Test
    public void closeTabAsksThenFinishesOrStays() {
        AccountTabActivity activity = controller.setup().get();
        // closeTab shows a confirm dialog. The negative button dismisses it and keeps the tab; the
        // positive button finishes it.
        activity.closeTab();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Đóng tài khoản 1?", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing() || activity.isFinishing());

        activity.closeTab();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // Finishing a slot-one tab stops the base service and destroys the player exactly once.
        controller.pause().stop().destroy();
        assertEquals(AccountKeepAliveService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()
                        .getComponent().getClassName());
        assertEquals(1, count("destroy []"));
    }

    @Test
    public void playerReceivesTheActivitysEvents() {
        AccountTabActivity activity = controller.setup().get();
        controller.pause().resume();
        // Across setup's resume and this one, exactly one onResume message reaches the player.
        assertEquals(1, count("onResume []"));

        activity.onLowMemory();
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE);
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        // Five calls give four messages. onLowMemory maps to Critical, MODERATE to Medium, LOW to
        // High and CRITICAL to Critical, while UI_HIDDEN sends nothing.
        assertEquals(List.of("onTrimMemory [Critical]", "onTrimMemory [Medium]",
                "onTrimMemory [High]", "onTrimMemory [Critical]"), player().stream()
                .filter(message -> message.startsWith("onTrimMemory")).collect(Collectors.toList()));

        activity.onWindowFocusChanged(true);
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        // The activity is not recreated on an orientation change; the player gets
        // configurationChanged instead.
        assertSame(activity, controller.get());
        Intent intent = new Intent("reopen");
        controller.newIntent(intent);
        // newIntent replaces the activity's intent as well as passing it to the player.
        assertSame(intent, activity.getIntent());
        activity.requestPermissions(new PermissionRequest());
        activity.onRequestPermissionsResult(7301, new String[]{"p"}, new int[]{0});
        // This constructor builds a multi-character key event. The activity hands it to the
        // player's injectEvent and returns its result, which is true here.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(0, "ab", 0, 0)));
        KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
        activity.onKeyDown(KeyEvent.KEYCODE_A, key);
        activity.onKeyUp(KeyEvent.KEYCODE_A, key);
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
        activity.onTouchEvent(touch);
        activity.onGenericMotionEvent(touch);
        // These are prefixes; 29 is the key code of KEYCODE_A.
        for (String call : new String[]{"windowFocusChanged [true]", "configurationChanged",
                "newIntent [" + intent, "addPermissionRequest", "permissionResponse", "injectEvent",
                "onKeyDown [29", "onKeyUp [29", "onTouchEvent", "onGenericMotionEvent"}) {
            assertTrue(call, player().stream().anyMatch(message -> message.startsWith(call)));
        }
        // The player's permission response carries the request code, the permissions and the
        // results unchanged.
        assertTrue(player().stream().anyMatch(message -> message.contains("7301, [p], [0]")));

        activity.onUnityPlayerUnloaded();
        // When the player unloads, the activity moves its task to the back.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void frozenFrameViewIsRemovedOthersStay() {
        AccountTabActivity activity = controller.setup().get();
        FrameLayout frame = activity.getUnityPlayerConnection().getFrameLayout();
        View frozen = new C(activity);
        View other = new View(activity);
        frame.addView(frozen);
        frame.addView(other);
        assertSame(frame, frozen.getParent());
        // The C view is removed through a posted step, so it is still attached until the looper
        // runs. The plain view stays.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(frozen.getParent());
        assertSame(frame, other.getParent());
    }
}
