package com.galdemex.kkid;

/**
 * What WebPageController offers its web view.
 */
public abstract interface WebPageListener
{
  /**
   * KaleWebView calls this when Back is pressed.
   */
  public abstract void removeWebView();
}
