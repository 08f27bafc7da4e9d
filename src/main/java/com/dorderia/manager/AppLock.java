package com.dorderia.manager;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Optional app lock. The gate reuses the phone's own lock (PIN, pattern or
 * biometric) through the system credential prompt rather than a password
 * invented here, behind a short grace window after the app leaves the
 * foreground.
 */
final class AppLock {
    private static final String PREFS = "manager-preferences";

    /** How long the interface remains open after it loses the foreground. */
    private static final long GRACE_MS = 60_000L;

    /** Requesting code shared with the Activity result callback. */
    static final int REQUEST = 93;

    private static final int PETROL = Color.rgb(28, 75, 104);
    private static final int ORANGE = Color.rgb(194, 65, 12);

    private final Activity activity;
    private final SharedPreferences prefs;
    private View cover;
    private long stoppedAt = -1L;
    /** The system prompt takes the foreground: never lose the grace window to it. */
    private boolean prompting;

    AppLock(Activity activity) {
        this.activity = activity;
        this.prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The stored flag alone is not enough. If the phone lock is removed, the app lock goes quiet,
     * because the prompt would have nothing to check.
     */
    boolean enabled() { return prefs.getBoolean("appLock", false) && deviceSecure(); }
    boolean deviceSecure() { KeyguardManager km = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE); return km != null && km.isDeviceSecure(); }
    void setEnabled(boolean on) { prefs.edit().putBoolean("appLock", on).apply(); }
    boolean locked() { return cover != null; }

    /** Locks on a fresh start once the grace window has lapsed. */
    void onStart() {
        // A stoppedAt of -1 means no stop has been recorded since construction, so the first start
        // locks at once. After that it locks only when more than 60 s have passed. The prompt
        // check stops the prompt's own return from re-locking, and the null check keeps a second
        // cover from being stacked.
        if (enabled() && !prompting && cover == null && (stoppedAt < 0 || SystemClock.elapsedRealtime() - stoppedAt > GRACE_MS)) lock();
    }

    /**
     * Elapsed realtime keeps counting through deep sleep and ignores wall-clock changes, so the
     * window cannot be stretched by changing the clock.
     */
    void onStop() { if (!prompting) stoppedAt = SystemClock.elapsedRealtime(); }

    /** Opens the system credential prompt. False when the device has no lock to check. */
    boolean prompt(String title) {
        KeyguardManager km = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        Intent intent = km == null ? null : km.createConfirmDeviceCredentialIntent(title, "Telefonunuzun kilidini kullanarak doğrulayın.");
        if (intent == null) return false;
        // Set only once an intent exists. While it is set, the stop caused by the prompt is not
        // recorded.
        prompting = true;
        activity.startActivityForResult(intent, REQUEST);
        return true;
    }

    /** Handles the credential result; true when the interface was opened. */
    boolean result(int resultCode) {
        // Every result, including a cancel, restarts the grace window from now. A cancel leaves
        // the cover in place.
        prompting = false;
        stoppedAt = SystemClock.elapsedRealtime();
        boolean ok = resultCode == Activity.RESULT_OK;
        if (ok) unlock();
        return ok;
    }

    private void lock() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setBackgroundColor(PETROL);
        // A clickable, focusable cover takes every touch, so nothing beneath it can be used.
        box.setClickable(true);
        box.setFocusable(true);
        float d = activity.getResources().getDisplayMetrics().density;
        TextView head = new TextView(activity);
        head.setText("DORDERIA Yönetim");
        head.setTextColor(Color.WHITE);
        head.setTextSize(24);
        head.setTypeface(Typeface.DEFAULT_BOLD);
        head.setGravity(Gravity.CENTER);
        TextView hint = new TextView(activity);
        hint.setText("Uygulama kilitli");
        hint.setTextColor(Color.argb(200, 255, 255, 255));
        hint.setTextSize(15);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(0, Math.round(8 * d), 0, Math.round(28 * d));
        TextView open = new TextView(activity);
        open.setText("Kilidi aç");
        open.setTextColor(Color.WHITE);
        open.setTextSize(16);
        open.setTypeface(Typeface.DEFAULT_BOLD);
        open.setGravity(Gravity.CENTER);
        open.setMinHeight(Math.round(52 * d));
        open.setPadding(Math.round(36 * d), 0, Math.round(36 * d), 0);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(ORANGE);
        shape.setCornerRadius(12 * d);
        open.setBackground(shape);
        open.setOnClickListener(view -> prompt("DORDERIA Yönetim kilidini açın"));
        box.addView(head);
        box.addView(hint);
        box.addView(open, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        cover = box;
        // Added to the decor view so it sits above all app content, toolbars included.
        decor.addView(box, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Ask right away; the button remains for a cancelled prompt.
        box.post(() -> { if (cover != null && !prompting) prompt("DORDERIA Yönetim kilidini açın"); });
    }

    private void unlock() {
        // Safe to call repeatedly; only the first call removes the cover.
        if (cover == null) return;
        ((ViewGroup) activity.getWindow().getDecorView()).removeView(cover);
        cover = null;
    }
}
