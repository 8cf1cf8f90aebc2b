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
 
  public FileChooserResultCallback(WebPageController.FileChooserChromeClient chromeClient)
  {
    this.chromeClient = chromeClient;
  }
  
  public final void onResult(Intent data)
  {
    ValueCallback<Uri[]> filePathCallback = this.chromeClient.filePathCallback;
    if (filePathCallback != null)
    {
      // A cancelled pick gives a null intent and is answered with null, so the page can choose
      // again.
      filePathCallback.onReceiveValue(data == null ? null : new Uri[] { data.getData() });
      // Cleared after one answer, so a later result cannot answer it again.
      this.chromeClient.filePathCallback = null;
    }
  }
}
