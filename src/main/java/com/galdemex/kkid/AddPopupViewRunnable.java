/*
 * A runnable that lays the privacy popup's view over its activity, filling both width and height.
 */
package com.galdemex.kkid;

import android.widget.FrameLayout;

public final class AddPopupViewRunnable
  implements Runnable
{
  public final PrivacyPopup popup;
  
  public AddPopupViewRunnable(PrivacyPopup popup)
  {
    this.popup = popup;
  }
  
  public final void run()
  {
    // The popup must still hold its activity. Once the accept click clears the reference, get()
    // returns null.
    this.popup.activityRef.get().addContentView(this.popup.popupView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
  }
}
