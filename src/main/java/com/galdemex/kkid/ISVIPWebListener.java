/*
 * A listener for a page finishing its load, a resource error, and a request to quit.
 */
package com.galdemex.kkid;

import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;

public abstract interface ISVIPWebListener
{
  public abstract void onPageLoaded();
  
  public abstract void onReceivedError(WebResourceRequest request, WebResourceError error);
  
  public abstract void quit();
}
