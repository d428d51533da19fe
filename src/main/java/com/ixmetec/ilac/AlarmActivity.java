/*
 * Shows a full-screen panel over the lock screen for whichever dose RingService is ringing. It
 * reads the dose id, name and strength from RingService's static fields, not from the launching
 * intent. The single button records a real dose as taken, stops the ring and closes the panel, and
 * the back key is ignored. A static weak reference to the open instance lets RingService close the
 * panel from its stop path. onCreate finishes at once when nothing is ringing, so a late launch
 * never shows a stale panel.
 */
package com.ixmetec.ilac;

import android.app.Activity;
import android.app.KeyguardManager;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

// Tam ekran "Zil" paneli. Kilit ekranının üzerine çıkar. Düğmeye basılana kadar
// zil çalmaya devam eder (RingService bunu yürütür). Kendi başına çalmaz.
public class AlarmActivity extends Activity {

    /**
     * Weak so that the static field never keeps a finished activity alive; onCreate points it at
     * the newest instance and onDestroy clears it.
     */
    private static WeakReference<AlarmActivity> current = new WeakReference<>(null);

    // Zil susturulduğunda açık panel ortada kalmasın diye kapatılır.
    static void closeIfOpen() {
        // A no-op when no panel is open; runOnUiThread runs finish immediately if already on the
        // UI thread and posts it otherwise.
        final AlarmActivity a = current.get();
        if (a == null) return;
        a.runOnUiThread(new Runnable() { public void run() { a.finish(); } });
    }

    /**
     * Converts density-independent pixels to whole pixels, truncating; at a density of 2.0, dp(24)
     * gives 48 px.
     */
    private int dp(float v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    /**
     * Builds a rounded solid background; stroke is a colour drawn 2 dp wide, and 0 means no
     * border.
     */
    private GradientDrawable round(int color, float radiusDp, int stroke) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(radiusDp));
        if (stroke != 0) d.setStroke(dp(2), stroke);
        return d;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A ringingId of -1 means nothing is ringing, so the panel closes before registering
        // itself or drawing anything.
        if (RingService.ringingId == -1) { finish(); return; }
        current = new WeakReference<>(this);

        // API 27 and later use the activity methods and ask the keyguard to dismiss; older
        // versions get the same behaviour from window flags.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            if (km != null) km.requestDismissKeyguard(this, null);
        } else {
            getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
              | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
              | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setStatusBarColor(0xFF1E1458);
        getWindow().setNavigationBarColor(0xFF1E1458);

        // The id is read once here and captured by the button; 0 is the test ring started by
        // Bridge.testRing, which switches the labels and is never marked taken.
        final int id = RingService.ringingId;
        final boolean test = (id == 0);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(0xFF1E1458);
        root.setPadding(dp(24), dp(32), dp(24), dp(32));

        TextView emoji = new TextView(this);
        emoji.setText("💊");
        emoji.setTextSize(TypedValue.COMPLEX_UNIT_SP, 64);
        emoji.setGravity(Gravity.CENTER);
        emoji.setBackground(round(0xFFFFD23F, 80, 0));
        LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(dp(150), dp(150));
        ep.bottomMargin = dp(24);
        root.addView(emoji, ep);

        TextView top = new TextView(this);
        top.setText(test ? "DENEME" : "İLAÇ VAKTİ");
        top.setTextColor(0xFFFFD23F);
        top.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        top.setTypeface(Typeface.DEFAULT_BOLD);
        top.setLetterSpacing(0.08f);
        top.setGravity(Gravity.CENTER);
        root.addView(top);

        TextView name = new TextView(this);
        name.setText(test ? "Zil çalıyor" : RingService.ringingName);
        name.setTextColor(0xFFFFFFFF);
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 38);
        name.setTypeface(Typeface.DEFAULT_BOLD);
        name.setGravity(Gravity.CENTER);
        name.setPadding(0, dp(8), 0, dp(4));
        root.addView(name);

        TextView sub = new TextView(this);
        String str = RingService.ringingStrength;
        // A non-empty strength goes on its own line above the fixed hint; null or empty leaves
        // only the hint.
        sub.setText(((str == null || str.isEmpty()) ? "" : (str + "\n")) + "Zil, düğmeye basana kadar çalar");
        sub.setTextColor(0xFFD9D3FF);
        sub.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
        sub.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sp.bottomMargin = dp(36);
        root.addView(sub, sp);

        Button done = new Button(this);
        done.setText(test ? "✓  Tamam, duydum" : "✓  İlacımı aldım");
        done.setAllCaps(false);
        done.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
        done.setTypeface(Typeface.DEFAULT_BOLD);
        done.setTextColor(0xFF1B1340);
        done.setBackground(round(0xFFFFD23F, 30, 0));
        done.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The dose is recorded before the ring stops; stop with -1 silences whichever ring
                // is active, even if a newer dose has replaced this one.
                if (id > 0) Scheduler.markTaken(AlarmActivity.this, id);
                RingService.stop(AlarmActivity.this, -1);
                finish();
            }
        });
        root.addView(done, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(120)));

        setContentView(root);
    }

    @Override
    public void onBackPressed() {
        // Zili kapatmadan çıkılmasın.
    }

    @Override
    protected void onDestroy() {
        // Clears the reference only while it still points here, since a newer panel may already
        // have taken its place.
        if (current.get() == this) current = new WeakReference<>(null);
        super.onDestroy();
    }
}
