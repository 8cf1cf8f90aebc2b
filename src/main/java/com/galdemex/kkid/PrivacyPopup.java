/*
 * Builds a full-screen privacy notice over an activity from an inflated layout. The notice has a
 * localized title and a web view that shows a bundled privacy page. The activity is held weakly,
 * and the constructor only builds the view; AddPopupViewRunnable can put it on screen. The no
 * button finishes the activity and exits the process. The yes button removes the view, drops the
 * view and activity references, tells the listener, and then clears it.
 */
package com.galdemex.kkid;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public final class PrivacyPopup
{
  /**
   * Held weakly so that the popup does not keep the activity alive. Every later get() call needs
   * the activity still referenced.
   */
  public final WeakReference<Activity> activityRef;
  public PrivacyPopupListener listener;
  public View popupView;
  
  public PrivacyPopup(Activity activity, PrivacyPopupListener listener)
  {
    this.activityRef = new WeakReference<>(activity);
    this.listener = listener;
    this.popupView = activity.getLayoutInflater().inflate(R.layout.kale_privacy, null);
    this.popupView.setBackgroundColor(Color.BLACK);
    // An alpha of 178 out of 255 makes the black backdrop about 70 percent opaque.
    this.popupView.getBackground().setAlpha(178);
    TextView titleText = this.popupView.findViewById(R.id.privacy_title);
    String appName = getAppName();
    WebView contentWeb = this.popupView.findViewById(R.id.privacy_contentweb);
    String language = activity.getResources().getConfiguration().locale.getLanguage();
    String assetName = KaleAppManager.portal + "-privacy";
    // For language "zh", the title gets the app name in place of XXX and the asset becomes
    // portal-privacy-zh. Other languages remove XXX and keep portal-privacy.
    if (language.endsWith("zh"))
    {
      titleText.setText(activity.getString(R.string.kale_privacy_title).replace("XXX", appName));
      assetName = assetName + "-zh";
    }
    else
    {
      titleText.setText(activity.getString(R.string.kale_privacy_title).replace("XXX", ""));
    }
    contentWeb.getSettings().setJavaScriptEnabled(true);
    // The page's hash carries the app name and platform, for example #app=Name&p=platform, after
    // the asset's html file name.
    contentWeb.loadUrl("file:///android_asset/" + assetName + ".html#app=" + appName + "&p=" + KaleAppManager.appPlatform);
    this.popupView.findViewById(R.id.btn_privacy_no).setOnClickListener(new DeclineClickListener(activity));
    this.popupView.findViewById(R.id.btn_privacy_yes).setOnClickListener(new View.OnClickListener()
    {
      public final void onClick(View view)
      {
        ((ViewGroup)PrivacyPopup.this.popupView.getParent()).removeView(PrivacyPopup.this.popupView);
        PrivacyPopup.this.popupView = null;
        PrivacyPopup.this.activityRef.clear();
        // The view and activity are released before the listener runs. After this, getAppName and
        // AddPopupViewRunnable can no longer reach the activity.
        PrivacyPopup.this.listener.onPrivacyPopupComplete();
        PrivacyPopup.this.listener = null;
      }
    });
  }
  
  /**
   * Looks up the app's label resource through the referenced activity, so it must run before the
   * yes click clears that reference.
   */
  public final String getAppName()
  {
    int labelRes = this.activityRef.get().getApplicationInfo().labelRes;
    return this.activityRef.get().getString(labelRes);
  }
  
  public static abstract interface PrivacyPopupListener
  {
    public abstract void onPrivacyPopupComplete();
  }
}
