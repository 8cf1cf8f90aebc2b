package com.galdemex.kkid;

import android.widget.FrameLayout;

/**
 * Holds the FrameLayout container; it may be null.
 */
public final class ContainerHolder
{
  public FrameLayout container;
}
