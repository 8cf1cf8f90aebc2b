/*
 * Covers the activity with a half-transparent layer and a centred spinner that blocks touches.
 * show and hide both run their work through runOnUiThread, so they may be called from any thread.
 * Each checks the overlay's parent first, so repeated calls do nothing.
 */
package com.mellero.unity.android;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.lang.ref.WeakReference;

/**
 * Full-screen loading overlay with a progress indicator, added and removed on the UI thread.
 */
public class PapoLoadingView {

    private final WeakReference<Activity> activityWeakReference;
    private final FrameLayout overlay;

    public PapoLoadingView(Activity activity) {
        activityWeakReference = new WeakReference<>(activity);
        overlay = new FrameLayout(activity);
        // Alpha 0x80 is 128 of 255, about half opaque.
        overlay.setBackgroundColor(0x80000000);
        // Swallows touches so the game below does not react while loading.
        overlay.setClickable(true);
        // The spinner keeps its own size and sits in the middle.
        overlay.addView(new ProgressBar(activity), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void show() {
        activityWeakReference.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (overlay.getParent() == null) {
                    activityWeakReference.get().addContentView(overlay, new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
            }
        });
    }

    public void hide() {
        activityWeakReference.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Removes the overlay from whatever parent holds it, not only from the activity's
                // content view.
                if (overlay.getParent() != null) {
                    ((ViewGroup) overlay.getParent()).removeView(overlay);
                }
            }
        });
    }
}
