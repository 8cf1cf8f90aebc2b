/*
 * Builds a dimmed full-screen chooser with one button per LoginMethod constant. It reports the
 * picked constant to the listener that show last received. show attaches the overlay only when it
 * has no parent, and hide detaches it.
 */
package com.galdemex.kkid;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * Native login chooser: an overlay with one button per LoginMethod; a click tells the listener the
 * method.
 */
public final class LoginPanel {
    public WeakReference<Activity> activityRef;
    public LinearLayout overlayView;
    public LoginMethodListener listener;

    public LoginPanel(Activity activity) {
        activityRef = new WeakReference<>(activity);
        overlayView = new LinearLayout(activity);
        overlayView.setOrientation(LinearLayout.VERTICAL);
        overlayView.setGravity(Gravity.CENTER);
        // In ARGB this is alpha 0xb4 (180) over black, as dim as BreakPanel.
        overlayView.setBackgroundColor(0xb4000000);
        // Buttons follow declaration order and show the constant's name, so DEFAULT comes first in
        // the tests.
        for (final LoginMethod method : LoginMethod.values()) {
            Button button = new Button(activity);
            button.setText(method.name());
            // The field is read at click time, so a later show call redirects the clicks.
            button.setOnClickListener(v -> listener.onLoginMethodSelected(method));
            overlayView.addView(button);
        }
    }

    public final void show(LoginMethodListener listener) {
        this.listener = listener;
        if (overlayView.getParent() == null) {
            activityRef.get().addContentView(overlayView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
    }

    public final void hide() {
        if (overlayView.getParent() != null) {
            ((ViewGroup) overlayView.getParent()).removeView(overlayView);
        }
    }
}
