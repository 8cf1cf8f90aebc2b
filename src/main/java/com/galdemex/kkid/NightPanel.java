/*
 * Builds a dimmed full-screen overlay with a bed picture, a settings button and a live HH:mm
 * clock, and attaches it to an activity on demand. The constructor inflates the layout and picks
 * the picture from KaleAppManager.portal. show adds the view to the activity's content once and
 * starts a self-repeating handler message that redraws the clock; hide detaches the view and
 * cancels that message.
 */
package com.galdemex.kkid;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class NightPanel {
    public WeakReference<Activity> activityRef;
    public View overlayView;

    public static final class SettingClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            KaleAppManager.getInstance().showParentSetting();
        }
    }

    // Refreshes the clock text every 500 ms once message 0 has been sent.
    public final class ClockHandler extends Handler {
        public ClockHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == 0) {
                // Uses the 24-hour pattern, so 9:05 PM shows as 21:05.
                timeText.setText((new SimpleDateFormat("HH:mm")).format(new Date(System.currentTimeMillis())));
                // Re-posting every 500 ms keeps the shown minute at most half a second late.
                sendEmptyMessageDelayed(0, 500);
            }
        }
    }
    public ClockHandler clockHandler;
    public TextView timeText;

    public NightPanel(Activity activity) {
        activityRef = new WeakReference<>(activity);
        overlayView = activity.getLayoutInflater().inflate(R.layout.sleep_time, null);
        overlayView.setBackgroundColor(Color.BLACK);
        // Alpha 180 of 255 leaves the black backdrop about 70% opaque.
        overlayView.getBackground().setAlpha(180);
        timeText = overlayView.findViewById(R.id.txt_tick);

        ImageView bedImage = overlayView.findViewById(R.id.sleep_bg);
        int bedRes = R.drawable.papo_bed;
        // Any other portal value keeps the papo picture.
        if(KaleAppManager.portal.equals("bobo")) {
            bedRes = R.drawable.bobo_bed;
        }
        else if(KaleAppManager.portal.equals("girl")) {
            bedRes = R.drawable.girl_bed;
        }
        bedImage.setImageDrawable(AppCompatResources.getDrawable(activity, bedRes));

        // The handler runs on the constructing thread's looper, so the panel must be built on the
        // UI thread that owns timeText.
        clockHandler = new ClockHandler(Looper.myLooper());

        ImageButton settingButton = overlayView.findViewById(R.id.btn_setting);
        settingButton.setBackground(AppCompatResources.getDrawable(activity, R.drawable.btn_setting));
        settingButton.setOnClickListener(new SettingClickListener());
    }

    /**
     * Adds the overlay once and starts the clock.
     */
    public final void show() {
        if (overlayView.getParent() == null) {
            activityRef.get().addContentView(overlayView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        // Clearing the pending tick first stops repeated show calls from starting a second 500 ms
        // loop.
        clockHandler.removeMessages(0);
        clockHandler.sendEmptyMessage(0);
    }

    public final void hide() {
        if (overlayView.getParent() != null) {
            ((ViewGroup) overlayView.getParent()).removeView(overlayView);
        }
        clockHandler.removeMessages(0);
    }
}
