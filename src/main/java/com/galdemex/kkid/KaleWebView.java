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

  public KaleWebView(Context paramContext)
  {
    super(paramContext);
  }

  public final void setClient(WebPageListener paramWebPageListener)
  {
    this.client = paramWebPageListener;
  }

  @Override
  public boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent)
  {
    if (paramInt != KeyEvent.KEYCODE_BACK) {
      return super.onKeyDown(paramInt, paramKeyEvent);
    }
    if (this.client != null) {
      this.client.removeWebView();
    }
    return true;
  }
}
