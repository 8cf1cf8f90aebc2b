/*
 * Dims the activity with an inflated overlay that shows a countdown. The constructor builds the
 * view once. show attaches it to the activity's content only while it has no parent, and hide
 * detaches it from whatever parent holds it. updateTime sets the text directly, so it works
 * whether or not the overlay is showing.
 */
package com.galdemex.kkid;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Full-screen dimming overlay that shows the remaining break time; it holds the activity only
 * weakly.
 */
public final class BreakPanel {
    public WeakReference<Activity> activityRef;
    public View overlayView;
    public TextView timeText;

    public BreakPanel(Activity activity) {
        activityRef = new WeakReference<>(activity);
        overlayView = activity.getLayoutInflater().inflate(R.layout.kale_break, null);
        overlayView.setBackgroundColor(Color.BLACK);
        // Alpha 180 of 255 leaves the black mostly opaque.
        overlayView.getBackground().setAlpha(180);
        timeText = overlayView.findViewById(R.id.txt_break_time);
    }

    public final void show() {
        if (overlayView.getParent() == null) {
            activityRef.get().addContentView(overlayView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
    }

    public final void hide() {
        if (overlayView.getParent() != null) {
            ((ViewGroup) overlayView.getParent()).removeView(overlayView);
        }
    }

    /**
     * Shows the remaining time, given in seconds, as minutes and seconds.
     */
    public final void updateTime(int remainTime) {
        // For example, 125 seconds gives 02:05.
        timeText.setText(String.format(Locale.US, "%02d:%02d", remainTime / 60, remainTime % 60));
    }
}
