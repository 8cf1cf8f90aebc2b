/*
 * A web view that turns Back into a request to its client to remove it, and passes other keys on.
 */
package com.galdemex.kkid;

import android.content.Context;
import android.view.KeyEvent;
import android.webkit.WebView;

/**
 * The account web view; Back closes it through its client.
 */
public final class KaleWebView
  extends WebView
{
  private WebPageListener client;

  public KaleWebView(Context context)
  {
    super(context);
  }

  public final void setClient(WebPageListener client)
  {
    this.client = client;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    if (keyCode != KeyEvent.KEYCODE_BACK) {
      return super.onKeyDown(keyCode, event);
    }
    if (this.client != null) {
      this.client.removeWebView();
    }
    // Back counts as handled even when no client is set.
    return true;
  }
}
