/*
 * Hosts one Unity player per account slot in a full-screen activity. Slot 1 uses this class; slots
 * 2 and 3 use subclasses that only override getAccountSlot(). onCreate builds the player view,
 * overlays an AccountTabBar whose callback is openTab, and starts the slot's keep-alive service;
 * onDestroy undoes all of this. Once the player has resumed, stopping the activity points Unity at
 * an OffscreenSurface, and onStart or onDestroy detach and release that surface again. Input,
 * memory, focus, configuration and permission events are forwarded to the player.
 */
package com.brinetro.tabs;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import com.unity3d.player.IUnityPermissionRequestSupport;
import com.unity3d.player.IUnityPlayerLifecycleEvents;
import com.unity3d.player.IUnityPlayerSupport;
import com.unity3d.player.PermissionRequest;
import com.unity3d.player.UnityPlayerForActivityOrService;

public class AccountTabActivity extends Activity implements
        IUnityPlayerLifecycleEvents,
        IUnityPermissionRequestSupport,
        IUnityPlayerSupport {

    protected UnityPlayerForActivityOrService mUnityPlayer;
    private AccountTabBar tabBar;
    private OffscreenSurface surfaceAn;
    /**
     * Set on the first onResume; it gates the one-time player resume and the offscreen attach in
     * onStop.
     */
    private boolean daKhoiDong;

    public int getAccountSlot() {
        return 1;
    }

    /**
     * Any slot other than 2 or 3, including 0 or negative values, maps to slot 1's activity.
     */
    public static Class<?> activityFor(int slot) {
        if (slot == 2) return AccountTab2Activity.class;
        if (slot == 3) return AccountTab3Activity.class;
        return AccountTabActivity.class;
    }

    /**
     * Must stay in step with activityFor, because onDestroy stops the service with the same class
     * that onCreate started.
     */
    private Class<?> serviceClass() {
        if (getAccountSlot() == 2) return AccountKeepAliveService.Tab2.class;
        if (getAccountSlot() == 3) return AccountKeepAliveService.Tab3.class;
        return AccountKeepAliveService.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature has to be requested before setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        mUnityPlayer = new UnityPlayerForActivityOrService(this, this);
        setContentView(mUnityPlayer.getFrameLayout());
        mUnityPlayer.getFrameLayout().requestFocus();
        // The listener is installed right after the content view is set, so it sees every child
        // the player adds later.
        boAnhChupDongBang();

        // The bar attaches itself to the player's frame layout, and its buttons call openTab with
        // the chosen slot.
        tabBar = new AccountTabBar(this, mUnityPlayer.getFrameLayout(), getAccountSlot(), this::openTab);
        startConnectionService();

        // Only slot 1 asks for notification permission on API 33 and later, so the prompt does not
        // repeat in every tab. The result for code 7301 is still forwarded to the player.
        if (getAccountSlot() == 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 7301);
        }
    }

    private void boAnhChupDongBang() {
        mUnityPlayer.getFrameLayout().setOnHierarchyChangeListener(
                new ViewGroup.OnHierarchyChangeListener() {
                    @Override
                    public void onChildViewAdded(View parent, View child) {
                        // Remove Unity's frozen-frame placeholder view as soon as it is added.
                        if ("com.unity3d.player.a.C".equals(child.getClass().getName())) {
                            // The removal is posted, so it runs after the current add has finished
                            // rather than during the hierarchy callback.
                            parent.post(() -> ((ViewGroup) parent).removeView(child));
                        }
                    }

                    @Override
                    public void onChildViewRemoved(View parent, View child) {
                    }
                });
    }

    /**
     * If the platform refuses to start the service, the exception is logged and shown as a toast,
     * and the tab keeps running without the service.
     */
    private void startConnectionService() {
        try {
            Intent intent = new Intent(this, serviceClass());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AccountNotificationHelper.startForegroundService(this, intent);
            } else {
                startService(intent);
            }
        } catch (RuntimeException e) {
            Log.e("NroTabs", "Cannot start account connection service", e);
            Toast.makeText(this, "Không bật được giữ kết nối nền cho tab này",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Out-of-range slots and the current slot are ignored; for example, openTab(3) from slot 3
     * does nothing. The start is wrapped in runOnUiThread, so callers on any thread can use it.
     */
    public void openTab(int slot) {
        if (slot < 1 || slot > 3 || slot == getAccountSlot()) {
            return;
        }
        runOnUiThread(() -> {
            Intent intent = new Intent(this, activityFor(slot));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        });
    }

    /**
     * The bar clamps negative values to 0; the update runs on the UI thread because callers may be
     * on other threads.
     */
    public void setReservedLeft(int reservedLeft) {
        runOnUiThread(() -> {
            if (tabBar != null) {
                tabBar.setReservedLeft(reservedLeft);
            }
        });
    }

    /**
     * Closing finishes the activity and removes its task, which runs onDestroy and stops this
     * slot's service; "Ở lại" only dismisses the dialog.
     */
    public void closeTab() {
        runOnUiThread(() -> new AlertDialog.Builder(this)
                .setTitle("Đóng tài khoản " + getAccountSlot() + "?")
                .setMessage("Tài khoản trong tab này sẽ ngắt kết nối.")
                .setPositiveButton("Đóng", (dialog, which) -> finishAndRemoveTask())
                .setNegativeButton("Ở lại", null)
                .show());
    }

    @Override
    public UnityPlayerForActivityOrService getUnityPlayerConnection() {
        return mUnityPlayer;
    }

    @Override
    public void onUnityPlayerUnloaded() {
        // Send the task to the background instead of finishing it.
        moveTaskToBack(true);
    }

    @Override
    public void onUnityPlayerQuitted() {
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls return it, then passes it to the player.
        setIntent(intent);
        mUnityPlayer.newIntent(intent);
    }

    @Override
    protected void onDestroy() {
        // The offscreen surface is detached before the player is destroyed, because tatSurfaceAn
        // still calls into the player.
        if (tabBar != null) {
            tabBar.dispose();
        }
        tatSurfaceAn();
        stopService(new Intent(this, serviceClass()));
        mUnityPlayer.destroy();
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (tabBar != null) {
            // The bar collapses without animation while the activity is hidden.
            tabBar.collapse(false);
        }
        // Skips the attach if the player never resumed, if the activity is finishing, or if a
        // surface is already attached from an earlier onStop with no onStart in between.
        if (!daKhoiDong || isFinishing() || surfaceAn != null) {
            return;
        }

        // Keep Unity attached to an offscreen surface while the activity is hidden.
        SurfaceView visible = mUnityPlayer.getSurfaceView();
        // Falls back to the display size when the view is missing or has not been laid out; for
        // example, a width of 0 uses widthPixels.
        int width = visible != null && visible.getWidth() > 0
                ? visible.getWidth() : getResources().getDisplayMetrics().widthPixels;
        int height = visible != null && visible.getHeight() > 0
                ? visible.getHeight() : getResources().getDisplayMetrics().heightPixels;
        surfaceAn = OffscreenSurface.create(width, height);
        // When create returns null, the player's display is left unchanged.
        if (surfaceAn == null) {
            return;
        }
        try {
            // On failure the surface is released and the field cleared, so a later onStop can try
            // again.
            mUnityPlayer.displayChanged(0, surfaceAn.getSurface());
        } catch (RuntimeException e) {
            Log.e("NroTabs", "Cannot attach offscreen surface", e);
            surfaceAn.release();
            surfaceAn = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        tatSurfaceAn();
    }

    /**
     * Does nothing when no surface is attached. Otherwise it points display 0 back to null before
     * releasing, so the player no longer targets a released surface.
     */
    private void tatSurfaceAn() {
        if (surfaceAn == null) {
            return;
        }
        try {
            mUnityPlayer.displayChanged(0, null);
        } catch (RuntimeException e) {
            Log.e("NroTabs", "Cannot detach offscreen surface", e);
        }
        surfaceAn.release();
        surfaceAn = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The player's onResume is forwarded only on the first resume, and this class never
        // forwards a pause to the player.
        if (!daKhoiDong) {
            daKhoiDong = true;
            mUnityPlayer.onResume();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mUnityPlayer.onTrimMemory(UnityPlayerForActivityOrService.MemoryUsage.Critical);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only the three running levels are mapped; other levels, such as UI-hidden or background,
        // are not forwarded.
        switch (level) {
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
                mUnityPlayer.onTrimMemory(UnityPlayerForActivityOrService.MemoryUsage.Medium);
                break;
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
                mUnityPlayer.onTrimMemory(UnityPlayerForActivityOrService.MemoryUsage.High);
                break;
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
                mUnityPlayer.onTrimMemory(UnityPlayerForActivityOrService.MemoryUsage.Critical);
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing focus collapses the bar before the focus change reaches the player.
        if (!hasFocus && tabBar != null) {
            tabBar.collapse(false);
        }
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (tabBar != null) {
            // The bar sees every touch first but never consumes it, so normal dispatch always
            // continues.
            tabBar.collapseOnOutsideTouch(event);
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // ACTION_MULTIPLE key events go straight to the player; all other keys take normal
        // dispatch.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE) {
            return mUnityPlayer.injectEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void requestPermissions(PermissionRequest request) {
        // Queues Unity's own permission requests on the player. Their results return through
        // onRequestPermissionsResult, which forwards every request code.
        mUnityPlayer.addPermissionRequest(request);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mUnityPlayer.permissionResponse(this, requestCode, permissions, grantResults);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Key and touch events that no view handled are passed on to the player's frame layout.
        return mUnityPlayer.getFrameLayout().onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return mUnityPlayer.getFrameLayout().onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mUnityPlayer.getFrameLayout().onTouchEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return mUnityPlayer.getFrameLayout().onGenericMotionEvent(event);
    }
}
