package com.galdemex.kkid;

import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;

/**
 * Callbacks from the hosted web page: load finished, load error, quit.
 */
public abstract interface ISVIPWebListener
{
  public abstract void onPageLoaded();
  
  public abstract void onReceivedError(WebResourceRequest paramWebResourceRequest, WebResourceError paramWebResourceError);
  
  public abstract void quit();
}
