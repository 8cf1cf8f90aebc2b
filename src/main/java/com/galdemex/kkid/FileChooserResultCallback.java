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
    // A cancelled pick gives a null intent, and the pending callback is then left unanswered.
    if (paramIntent != null)
    {
      Uri localUri = paramIntent.getData();
      ValueCallback<Uri[]> localValueCallback = this.chromeClient.filePathCallback;
      if (localValueCallback != null)
      {
        localValueCallback.onReceiveValue(new Uri[] { localUri });
        // Cleared after one answer, so a later result cannot answer it again.
        this.chromeClient.filePathCallback = null;
      }
    }
  }
}
