package com.galdemex.kkid;

import android.widget.FrameLayout;

/**
 * Adds the privacy popup as a full-screen content view; it must run on the UI thread.
 */
public final class AddPopupViewRunnable
  implements Runnable
{
  public final PrivacyPopup popup;
  
  public AddPopupViewRunnable(PrivacyPopup paramPrivacyPopup)
  {
    this.popup = paramPrivacyPopup;
  }
  
  public final void run()
  {
    // -1 is MATCH_PARENT for both width and height.
    this.popup.activityRef.get().addContentView(this.popup.popupView, new FrameLayout.LayoutParams(-1, -1));
  }
}
