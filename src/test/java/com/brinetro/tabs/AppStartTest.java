/*
 * Checks that the launcher starts slot one's activity on the packaged manifest. The test builds
 * the activity named by the package's launch intent and runs it to resumed. It then checks three
 * things: the player's frame layout is the content root, the tab toggle reads Tab 1, and the base
 * keep-alive service was started.
 */
package com.brinetro.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as the launcher does, from the packaged manifest. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherStartsSlotOneWithTabBarAndService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the manifest, so the cast below fails if the launcher activity is
        // not an AccountTabActivity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);

        AccountTabActivity activity = (AccountTabActivity) Robolectric.buildActivity(launcher, launch)
                .setup().get();

        ViewGroup frame = activity.getUnityPlayerConnection().getFrameLayout();
        // The frame layout must be the first child of the content view; the tab bar lives inside
        // it, not beside it.
        assertSame(frame, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        TextView toggle = (TextView) TabBarTest.barOf(activity).getChildAt(0);
        assertEquals("Tab 1", toggle.getText().toString());
        // Slot one starts the base service class, not one of its per-slot nested subclasses.
        assertEquals(AccountKeepAliveService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
