package com.galdemex.kkid;

import android.app.Activity;
import android.widget.FrameLayout;

/**
 * Holds the FrameLayout container; it may be null.
 */
public final class ContainerHolder
{
  public FrameLayout container;

  /**
   * Makes the container once and puts it over the activity: the third-party sign-in's place.
   */
  public final void show(Activity activity)
  {
    if (this.container == null) {
      this.container = new FrameLayout(activity);
    }
    if (this.container.getParent() == null) {
      activity.addContentView(this.container, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }
  }
}
