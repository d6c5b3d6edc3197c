/*
 * A floating bar of round buttons drawn over the game: a toggle that shows the current slot, and a
 * hidden row of buttons 1 to 3 that slides in when toggled. Expanding starts a three-second idle
 * timer on a main-thread handler. Pressing any button cancels the timer and lifting restarts it;
 * when it fires, the row collapses with animation. The bar adds itself to the parent's top-left
 * corner and recomputes its margins when the insets, the parent's size or the reserved left width
 * change. The owning activity routes outside touches, focus loss and stop into collapse, and calls
 * dispose on destroy.
 */
package com.brinetro.tabs;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class AccountTabBar extends LinearLayout {
    /**
     * Receives the target slot; it is called only for a slot other than the active one.
     */
    public interface SwitchAccount {
        void open(int slot);
    }

    public static final long IDLE_MILLIS = 3_000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance lets removeCallbacks cancel exactly the pending auto-hide.
     */
    private final Runnable hide = () -> collapse(true);
    private final FrameLayout parent;
    private final TextView toggle;
    private final LinearLayout numbers;
    /**
     * Reused for every touch check in collapseOnOutsideTouch.
     */
    private final Rect visibleBounds = new Rect();
    private boolean expanded;
    /**
     * Pixels on the left that the bar keeps clear of, set through setReservedLeft.
     */
    private int reservedLeft;
    private int safeLeft;
    private int safeRight;
    private int safeTop;

    public AccountTabBar(Activity activity, FrameLayout parent, int activeSlot, SwitchAccount switcher) {
        super(activity);
        this.parent = parent;
        setOrientation(HORIZONTAL);
        // Forced left-to-right, so the toggle always sits left of the numbers and the slide-in
        // from the left lines up.
        setLayoutDirection(LAYOUT_DIRECTION_LTR);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(dp(2), dp(2), dp(2), dp(2));

        toggle = button("Tab " + activeSlot, "Mở hoặc thu gọn ba tài khoản", false);
        addView(toggle, buttonParams());

        numbers = new LinearLayout(activity);
        numbers.setOrientation(HORIZONTAL);
        for (int slot = 1; slot <= 3; slot++) {
            // The active slot gets the brighter outline. Clicking any number collapses the row at
            // once; only a different slot triggers a switch.
            TextView tab = button(String.valueOf(slot), "Tài khoản " + slot, slot == activeSlot);
            tab.setTextSize(18);
            int target = slot;
            tab.setOnClickListener(ignored -> {
                collapse(false);
                if (target != activeSlot) {
                    switcher.open(target);
                }
            });
            numbers.addView(tab, buttonParams());
        }
        numbers.setVisibility(GONE);
        addView(numbers, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        toggle.setOnClickListener(ignored -> {
            if (expanded) {
                collapse(true);
            } else {
                expand();
            }
        });

        // Each side takes the larger of the system window inset and the cutout's safe inset; for
        // example, a system left inset of 0 and a cutout inset of 80 give safeLeft 80. The insets
        // are returned unconsumed.
        setOnApplyWindowInsetsListener((view, insets) -> {
            safeLeft = insets.getSystemWindowInsetLeft();
            safeRight = insets.getSystemWindowInsetRight();
            safeTop = insets.getSystemWindowInsetTop();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && insets.getDisplayCutout() != null) {
                safeLeft = Math.max(safeLeft, insets.getDisplayCutout().getSafeInsetLeft());
                safeRight = Math.max(safeRight, insets.getDisplayCutout().getSafeInsetRight());
                safeTop = Math.max(safeTop, insets.getDisplayCutout().getSafeInsetTop());
            }
            position();
            return insets;
        });

        parent.addView(this, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.LEFT | Gravity.TOP));
        // Repositions only when the parent's width or height changes, not when it merely moves.
        parent.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft,
                                          oldTop, oldRight, oldBottom) -> {
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                position();
            }
        });
        // This first pass uses zero insets and the parent's current width; requestApplyInsets then
        // delivers the real insets, and position runs again.
        position();
        requestApplyInsets();
    }

    private int dp(float value) {
        // For example, dp(46) at density 2.75 is round(126.5), which is 127 pixels.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private LayoutParams buttonParams() {
        LayoutParams params = new LayoutParams(dp(46), dp(46));
        params.setMargins(dp(2), 0, dp(2), 0);
        return params;
    }

    private TextView button(String text, String description, boolean active) {
        TextView button = new TextView(getContext());
        button.setText(text);
        button.setContentDescription(description);
        button.setTextSize(13);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setTextColor(Color.rgb(94, 44, 4));
        button.setGravity(Gravity.CENTER);
        button.setClickable(true);
        // Not focusable, so key focus stays on the player's frame layout.
        button.setFocusable(false);
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, circle(true));
        background.addState(new int[0], circle(active));
        button.setBackground(background);
        // Returns false so clicks still fire. A press cancels the pending hide; lifting or
        // cancelling while expanded restarts the three-second timer.
        button.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                handler.removeCallbacks(hide);
            } else if (expanded && (event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL)) {
                scheduleHide();
            }
            return false;
        });
        return button;
    }

    private GradientDrawable circle(boolean active) {
        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Color.rgb(255, 158, 45), Color.rgb(232, 73, 4)});
        drawable.setShape(GradientDrawable.OVAL);
        // Every button shares the same orange gradient; only the outline color marks the active
        // state.
        drawable.setStroke(dp(2), active ? Color.rgb(255, 247, 154) : Color.rgb(255, 198, 95));
        return drawable;
    }

    /**
     * The left margin is the preferred value clamped between a minimum and a maximum. Preferred is
     * max(27% of parent width, reservedLeft + 6dp), minimum is safeLeft + 4dp, and maximum is
     * width − safeRight − 204dp, never below minimum. 204dp is the fully expanded bar: four 50dp
     * button slots plus 4dp of padding. At density 1 with width 1000 and no insets, the margin is
     * 270; with reservedLeft 400, it is 406. Before layout, width 0 collapses the maximum to the
     * minimum, which is 4.
     */
    private void position() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        int width = parent.getWidth();
        int center = Math.round(width * 0.270f);
        int minimum = safeLeft + dp(4);
        int maximum = Math.max(minimum, width - safeRight - dp(204));
        int preferred = Math.max(center, reservedLeft + dp(6));
        params.leftMargin = Math.max(minimum, Math.min(preferred, maximum));
        params.topMargin = safeTop + dp(4);
        setLayoutParams(params);
    }

    public void setReservedLeft(int value) {
        // An unchanged value is skipped; negative values are stored as 0.
        if (value == reservedLeft) {
            return;
        }
        reservedLeft = Math.max(0, value);
        position();
    }

    private void scheduleHide() {
        handler.removeCallbacks(hide);
        handler.postDelayed(hide, IDLE_MILLIS);
    }

    /**
     * Cancels any running collapse animation, then fades in and slides 20dp from the left over 140
     * ms, and starts the idle timer.
     */
    private void expand() {
        expanded = true;
        numbers.animate().cancel();
        numbers.setVisibility(VISIBLE);
        numbers.setAlpha(0f);
        numbers.setTranslationX(-dp(20));
        numbers.animate().alpha(1f).translationX(0f).setDuration(140).start();
        toggle.setContentDescription("Thu gọn ba tài khoản");
        scheduleHide();
    }

    public void collapse(boolean animate) {
        expanded = false;
        handler.removeCallbacks(hide);
        numbers.animate().cancel();
        toggle.setContentDescription("Mở ba tài khoản");
        // When not animating, or when the row is already hidden, alpha and translation are reset
        // so the next expand starts from a known state.
        if (!animate || numbers.getVisibility() != VISIBLE) {
            numbers.setVisibility(GONE);
            numbers.setAlpha(1f);
            numbers.setTranslationX(0f);
            return;
        }
        numbers.animate().alpha(0f).translationX(-dp(20)).setDuration(140)
                .withEndAction(() -> {
                    // The check keeps the row visible if it was expanded again before the fade
                    // ended.
                    if (!expanded) {
                        numbers.setVisibility(GONE);
                    }
                }).start();
    }

    public void collapseOnOutsideTouch(MotionEvent event) {
        // Acts only on a press while expanded. A bar with no visible area in the window counts as
        // touched outside.
        if (!expanded || event.getActionMasked() != MotionEvent.ACTION_DOWN) {
            return;
        }
        if (!getGlobalVisibleRect(visibleBounds)
                || !visibleBounds.contains((int) event.getX(), (int) event.getY())) {
            collapse(true);
        }
    }

    /**
     * Removes every message on this handler; it runs from both the activity's onDestroy and
     * detach, so repeat calls must stay harmless.
     */
    public void dispose() {
        collapse(false);
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onDetachedFromWindow() {
        dispose();
        super.onDetachedFromWindow();
    }
}
