/*
 * Drives the tab bar through a real activity under Robolectric. Each test gets a fresh instance,
 * so the controller and the view fields below hold a newly set-up activity every time. Time is
 * advanced by idling the main looper, which runs the bar's delayed hides. Tab launches are read
 * back as started activities. Layout is checked through the bar's left margin.
 */
package com.brinetro.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Insets;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/** The tab bar's jobs, run through the activity that hosts it. */
@RunWith(RobolectricTestRunner.class)
public class TabBarTest {
    /**
     * These are the toggle's content descriptions, which show the state the instant it changes:
     * the first while collapsed, the second while expanded.
     */
    private static final String OPEN = "Mở ba tài khoản";
    private static final String CLOSE = "Thu gọn ba tài khoản";

    /**
     * setup() runs create, start and resume, so the bar exists before any field below reads it.
     */
    private final ActivityController<AccountTabActivity> controller =
            Robolectric.buildActivity(AccountTabActivity.class).setup();
    private final AccountTabActivity activity = controller.get();
    private final FrameLayout frame = activity.getUnityPlayerConnection().getFrameLayout();
    private final AccountTabBar bar = barOf(activity);
    /**
     * Child 0 is the toggle and child 1 is the row of number buttons, in the order the bar adds
     * them.
     */
    private final View toggle = bar.getChildAt(0);
    private final ViewGroup numbers = (ViewGroup) bar.getChildAt(1);

    /** The bar that the activity adds last to the player's frame layout. */
    static AccountTabBar barOf(AccountTabActivity activity) {
        FrameLayout frame = activity.getUnityPlayerConnection().getFrameLayout();
        return (AccountTabBar) frame.getChildAt(frame.getChildCount() - 1);
    }

    @Before
    public void dropPermissionPrompt() {
        // The permission prompt requested during setup is recorded as a started activity. Clearing
        // it means the later null checks on started activities see only tab launches.
        shadowOf(activity).clearNextStartedActivities();
    }

    private View number(int slot) {
        // Slots count from 1, so slot 2 is child index 1.
        return numbers.getChildAt(slot - 1);
    }

    private static void idle(long millis) {
        // Moves the fake clock forward and runs every callback posted to be due within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    private void expand() {
        toggle.performClick();
        assertEquals(View.VISIBLE, numbers.getVisibility());
        assertEquals(CLOSE, toggle.getContentDescription());
    }

    private void assertCollapsed() {
        assertEquals(OPEN, toggle.getContentDescription());
        // The description flips at once, but the row reaches GONE only after up to 200 ms of
        // looper time.
        idle(200);
        assertEquals(View.GONE, numbers.getVisibility());
    }

    @Test
    public void toggleExpandsAndCollapsesTheRow() {
        assertEquals(View.GONE, numbers.getVisibility());
        expand();
        toggle.performClick();
        assertCollapsed();
    }

    @Test
    public void rowHidesAfterIdleTimeAndAPressHoldsIt() {
        expand();
        // One millisecond short of the idle period keeps the row open, and the next millisecond
        // hides it, so the timer fires exactly at IDLE_MILLIS.
        idle(AccountTabBar.IDLE_MILLIS - 1);
        assertEquals(CLOSE, toggle.getContentDescription());
        idle(1);
        assertCollapsed();

        expand();
        View two = number(2);
        two.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 5));
        // A held press stops the timer, even across twice the idle period.
        idle(AccountTabBar.IDLE_MILLIS * 2);
        assertEquals(CLOSE, toggle.getContentDescription());
        // Lifting away from the button restarts the timer without clicking it.
        two.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, -500, -500));
        two.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, -500, -500));
        idle(AccountTabBar.IDLE_MILLIS - 1);
        assertEquals(CLOSE, toggle.getContentDescription());
        idle(1);
        assertCollapsed();
        // The release off the button clicked nothing, so no tab was opened.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void outsidePressFocusLossAndStopCollapseTheRow() {
        int[] onBar = new int[2];
        toggle.getLocationInWindow(onBar);
        expand();
        // A press on the bar itself does not count as outside.
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, onBar[0] + 5, onBar[1] + 5));
        assertEquals(CLOSE, toggle.getContentDescription());
        // A window 500 pixels from the screen's left edge, as in split screen: the press is on
        // the bar in window terms, though not in screen terms.
        MotionEvent inOffsetWindow = touch(MotionEvent.ACTION_DOWN, onBar[0] + 505, onBar[1] + 5);
        inOffsetWindow.offsetLocation(-500, 0);
        activity.dispatchTouchEvent(inOffsetWindow);
        assertEquals(CLOSE, toggle.getContentDescription());
        // 300 pixels below the toggle falls outside the bar, so this press collapses the row.
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, onBar[0] + 5, onBar[1] + 300));
        assertCollapsed();

        expand();
        activity.onWindowFocusChanged(false);
        assertCollapsed();

        expand();
        // Stopping the activity collapses the row as well.
        controller.pause().stop();
        assertCollapsed();
    }

    @Test
    public void numberButtonsSwitchToOtherSlotsOnly() {
        expand();
        // Tapping another slot's number collapses the row and starts that slot's activity in a new
        // task.
        number(2).performClick();
        assertEquals(OPEN, toggle.getContentDescription());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccountTab2Activity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        expand();
        // Tapping the current slot's number only collapses the row.
        number(1).performClick();
        assertEquals(OPEN, toggle.getContentDescription());
        // Slots 0 and 4 are out of range, and slot 1 is this activity's own slot, so none of these
        // three calls starts anything.
        activity.openTab(0);
        activity.openTab(4);
        activity.openTab(1);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void eachSlotShowsItsNumberAndServiceAndOnlySlotOneAsksPermission() {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Slot one asks for the notification permission with request code 7301. The other slots
        // ask for nothing, as checked below.
        assertEquals(7301, asked.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);

        Class<?>[][] slots = {
                {AccountTab2Activity.class, AccountKeepAliveService.Tab2.class},
                {AccountTab3Activity.class, AccountKeepAliveService.Tab3.class}};
        for (int i = 0; i < slots.length; i++) {
            // Clears earlier starts so that the next started service is the one this slot's setup
            // started.
            shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
            AccountTabActivity tab = Robolectric.buildActivity(
                    slots[i][0].asSubclass(AccountTabActivity.class)).setup().get();
            TextView tabToggle = (TextView) barOf(tab).getChildAt(0);
            // Array index i is slot i + 2, so the labels are Tab 2 and Tab 3.
            assertEquals("Tab " + (i + 2), tabToggle.getText().toString());
            assertNull(shadowOf(tab).getLastRequestedPermission());
            assertEquals(slots[i][1].getName(), shadowOf(RuntimeEnvironment.getApplication())
                    .getNextStartedService().getComponent().getClassName());
        }
    }

    private int leftMargin() {
        return ((FrameLayout.LayoutParams) bar.getLayoutParams()).leftMargin;
    }

    @Test
    public void leftMarginFollowsWidthReservedSpaceAndInsets() {
        // With a 1000-pixel-wide frame and nothing reserved, the margin is 270.
        frame.layout(0, 0, 1000, 600);
        assertEquals(270, leftMargin());
        // Reserving 400 pixels gives 406, and a negative reservation gives the same 270 as none.
        activity.setReservedLeft(400);
        assertEquals(406, leftMargin());
        activity.setReservedLeft(-100);
        assertEquals(270, leftMargin());
        // A 300-pixel left system inset gives 304.
        bar.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setSystemWindowInsets(Insets.of(300, 0, 0, 0)).build());
        assertEquals(304, leftMargin());
    }
}
