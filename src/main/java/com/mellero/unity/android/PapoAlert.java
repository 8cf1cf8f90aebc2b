/*
 * Shows a dialog with a title, a message and a row of equal-width buttons, one per label, and
 * reports the index of the pressed button. All building happens inside runOnUiThread, so callers
 * may be on any thread.
 */
package com.mellero.unity.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * A dialog with a title, a text and one button per given label; the index of the pressed button
 * reaches the listener.
 */
public class PapoAlert {

    public interface OnCloseListener {
        void onClose(int index);
    }

    public static void ShowAlert(final OnCloseListener closeListener, final Activity activity, final String title,
                                 final String content, final String[] buttons) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LinearLayout buttonBar = new LinearLayout(activity);
                // The dialog is not cancelable, so Back and outside touches do not close it; only
                // a button ends it.
                final AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(content)
                        .setView(buttonBar)
                        .setCancelable(false)
                        .create();
                for (int i = 0; i < buttons.length; i++) {
                    final int index = i;
                    Button button = new Button(activity);
                    button.setText(buttons[i]);
                    button.setOnClickListener(v -> {
                        // The dialog closes before the listener hears the zero-based index of the
                        // label.
                        dialog.dismiss();
                        closeListener.onClose(index);
                    });
                    // Width 0 with weight 1 splits the bar evenly, so three labels each get a
                    // third.
                    buttonBar.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                }
                dialog.show();
            }
        });
    }
}
