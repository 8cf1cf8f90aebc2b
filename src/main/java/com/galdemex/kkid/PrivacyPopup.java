package com.galdemex.kkid;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * Full-screen privacy consent overlay shown over an activity.
 */
public final class PrivacyPopup
{
  /**
   * A weak reference so the popup does not keep the activity alive.
   */
  public final WeakReference<Activity> activityRef;
  public PrivacyPopupListener listener;
  public View popupView;
  
  public PrivacyPopup(Activity paramActivity, PrivacyPopupListener paramPrivacyPopupListener)
  {
    this.activityRef = new WeakReference(paramActivity);
    this.listener = paramPrivacyPopupListener;
    this.popupView = paramActivity.getLayoutInflater().inflate(R.layout.kale_privacy, null);
    // Opaque black; the alpha of 178 below makes it about 70% opaque.
    this.popupView.setBackgroundColor(-16777216);
    this.popupView.getBackground().setAlpha(178);
    TextView localTextView = (TextView)this.popupView.findViewById(R.id.privacy_title);
    String str2 = getAppName();
    WebView localWebView = (WebView)this.popupView.findViewById(R.id.privacy_contentweb);
    String str1 = paramActivity.getResources().getConfiguration().locale.getLanguage();
    // Asset name built from the portal, for example "p-privacy", or "p-privacy-zh" for Chinese.
    String str3 = KaleAppManager.portal + "-privacy";
    // endsWith("zh") matches the language code "zh".
    if (str1.endsWith("zh"))
    {
      localTextView.setText(paramActivity.getString(R.string.kale_privacy_title).replace("XXX", str2));
      str3 = str3 + "-zh";
    }
    else
    {
      // Outside Chinese the "XXX" placeholder in the title is removed, not replaced with the app
      // name.
      localTextView.setText(paramActivity.getString(R.string.kale_privacy_title).replace("XXX", ""));
    }
    StringBuilder localStringBuilder = new StringBuilder();
    localStringBuilder.append("file:///android_asset/");
    localStringBuilder.append(str3);
    localStringBuilder.append(".html#app=");
    localStringBuilder.append(str2);
    localStringBuilder.append("&p=");
    localStringBuilder.append(KaleAppManager.appPlatform);
    String str4 = localStringBuilder.toString();
    localWebView.getSettings().setJavaScriptEnabled(true);
    localWebView.loadUrl(str4);
    ((Button)this.popupView.findViewById(R.id.btn_privacy_no)).setOnClickListener(new DeclineClickListener(paramActivity));
    ((Button)this.popupView.findViewById(R.id.btn_privacy_yes)).setOnClickListener(new View.OnClickListener()
    {
      public final void onClick(View paramAnonymousView)
      {
        ((ViewGroup)PrivacyPopup.this.popupView.getParent()).removeView(PrivacyPopup.this.popupView);
        // Releasing the view, activity and listener after accepting keeps the finished popup from
        // holding them.
        PrivacyPopup.this.popupView = null;
        PrivacyPopup.this.activityRef.clear();
        // The listener is called before it is set to null, so it is told only once.
        PrivacyPopup.this.listener.onPrivacyPopupComplete();
        PrivacyPopup.this.listener = null;
      }
    });
  }
  
  /**
   * Must be called while the activity is still referenced; a cleared reference gives a
   * NullPointerException.
   */
  public final String getAppName()
  {
    int i = ((Activity)this.activityRef.get()).getApplicationInfo().labelRes;
    return ((Activity)this.activityRef.get()).getString(i);
  }
  
  public static abstract interface PrivacyPopupListener
  {
    public abstract void onPrivacyPopupComplete();
  }
}
