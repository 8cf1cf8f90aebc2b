package com.galdemex.kkid;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.ValueCallback;

/**
 * Platform fragment that starts an image picker once it is created and passes the picked Uri to
 * the web page.
 */
public final class FilePickerFragment
  extends Fragment
{
  public FilePickerCallback callback;
  
  public FilePickerFragment(FilePickerCallback paramFilePickerCallback)
  {
    this.callback = paramFilePickerCallback;
  }
  
  public final void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent)
  {
    super.onActivityResult(paramInt1, paramInt2, paramIntent);
    // Throws ClassCastException if the callback is any other FilePickerCallback type.
    FileChooserFragmentCallback localCallback = (FileChooserFragmentCallback)this.callback;
    // A cancelled pick gives a null intent, and the pending web callback is then left unanswered.
    if (paramIntent != null)
    {
      Uri localUri = paramIntent.getData();
      ValueCallback<Uri[]> localValueCallback = localCallback.chromeClient.filePathCallback;
      if (localValueCallback != null)
      {
        localValueCallback.onReceiveValue(new Uri[] { localUri });
        // Cleared so the callback gets one answer only.
        localCallback.chromeClient.filePathCallback = null;
      }
    }
  }
  
  public final void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    // Without a callback the picker never opens and the fragment does nothing.
    if (callback != null)
    {
      Intent localIntent = new Intent("android.intent.action.GET_CONTENT");
      localIntent.addCategory("android.intent.category.OPENABLE");
      localIntent.setType("image/*");
      startActivityForResult(localIntent, 1001);
    }
  }
  
  public static abstract interface FilePickerCallback {}
}
