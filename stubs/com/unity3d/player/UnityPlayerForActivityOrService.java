/*
 * Stand-in for Unity's player, which is an engine and is not rebuilt here. It holds a frame layout
 * with a surface view, and logs every call that reaches it, with its arguments, under the tag
 * "Unity"; input that reaches the frame layout is logged the same way. It renders nothing.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.util.Arrays;

public class UnityPlayerForActivityOrService {
    public enum MemoryUsage {
        Medium,
        High,
        Critical
    }

    private final FrameLayout frameLayout;
    private final SurfaceView surfaceView;

    /**
     * The events argument is ignored, so this stub never calls onUnityPlayerUnloaded, unlike
     * Unity's player, which calls back when it unloads; tests call it directly.
     */
    public UnityPlayerForActivityOrService(Context context, IUnityPlayerLifecycleEvents events) {
        frameLayout = new FrameLayout(context) {
            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event) {
                log("onKeyDown", keyCode, event);
                return super.onKeyDown(keyCode, event);
            }

            @Override
            public boolean onKeyUp(int keyCode, KeyEvent event) {
                log("onKeyUp", keyCode, event);
                return super.onKeyUp(keyCode, event);
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                log("onTouchEvent", event);
                return super.onTouchEvent(event);
            }

            @Override
            public boolean onGenericMotionEvent(MotionEvent event) {
                log("onGenericMotionEvent", event);
                return super.onGenericMotionEvent(event);
            }
        };
        surfaceView = new SurfaceView(context);
        frameLayout.addView(surfaceView);
    }

    private static void log(String call, Object... arguments) {
        Log.i("Unity", call + " " + Arrays.deepToString(arguments));
    }

    public FrameLayout getFrameLayout() {
        return frameLayout;
    }

    public SurfaceView getSurfaceView() {
        return surfaceView;
    }

    /**
     * This only logs; Unity's player would switch that display's rendering to the given surface.
     */
    public void displayChanged(int index, Surface surface) {
        log("displayChanged", index, surface);
    }

    public void onResume() {
        log("onResume");
    }

    public void onTrimMemory(MemoryUsage usage) {
        log("onTrimMemory", usage);
    }

    public void configurationChanged(Configuration configuration) {
        log("configurationChanged", configuration);
    }

    public void windowFocusChanged(boolean hasFocus) {
        log("windowFocusChanged", hasFocus);
    }

    public boolean injectEvent(InputEvent event) {
        log("injectEvent", event);
        return true;
    }

    public void addPermissionRequest(PermissionRequest request) {
        log("addPermissionRequest", request);
    }

    public void permissionResponse(Activity activity, int requestCode, String[] permissions,
                                   int[] grantResults) {
        log("permissionResponse", activity, requestCode, permissions, grantResults);
    }

    public void newIntent(Intent intent) {
        log("newIntent", intent);
    }

    public void destroy() {
        log("destroy");
    }
}
