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
  public final void show(Activity paramActivity)
  {
    if (this.container == null) {
      this.container = new FrameLayout(paramActivity);
    }
    if (this.container.getParent() == null) {
      paramActivity.addContentView(this.container, new FrameLayout.LayoutParams(-1, -1));
    }
  }
}
