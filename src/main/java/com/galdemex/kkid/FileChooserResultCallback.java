package com.galdemex.kkid;

import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;

/**
 * Gives the picked image Uri from the dispatcher result to the pending file input.
 */
public final class FileChooserResultCallback
  implements ActivityResultDispatcher.ActivityResultCallback
{
  public final WebPageController.FileChooserChromeClient chromeClient;
 
  public FileChooserResultCallback(WebPageController.FileChooserChromeClient paramFileChooserChromeClient)
  {
    this.chromeClient = paramFileChooserChromeClient;
  }
  
  public final void onResult(Intent paramIntent)
  {
    ValueCallback<Uri[]> localValueCallback = this.chromeClient.filePathCallback;
    if (localValueCallback != null)
    {
      // A cancelled pick gives a null intent and is answered with null, so the page can choose
      // again.
      localValueCallback.onReceiveValue(paramIntent == null ? null : new Uri[] { paramIntent.getData() });
      // Cleared after one answer, so a later result cannot answer it again.
      this.chromeClient.filePathCallback = null;
    }
  }
}
