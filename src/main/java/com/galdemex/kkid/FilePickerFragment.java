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
  
  // The framework recreates a fragment with this constructor, for example after a rotation.
  public FilePickerFragment() {}

  public FilePickerFragment(FilePickerCallback paramFilePickerCallback)
  {
    this.callback = paramFilePickerCallback;
  }
  
  public final void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent)
  {
    super.onActivityResult(paramInt1, paramInt2, paramIntent);
    // Throws ClassCastException if the callback is any other FilePickerCallback type.
    FileChooserFragmentCallback localCallback = (FileChooserFragmentCallback)this.callback;
    // A fragment that the framework recreated has no callback, and its result has no page to reach.
    if (localCallback != null)
    {
      ValueCallback<Uri[]> localValueCallback = localCallback.chromeClient.filePathCallback;
      if (localValueCallback != null)
      {
        // A cancelled pick gives a null intent and is answered with null, so the page can choose
        // again.
        localValueCallback.onReceiveValue(paramIntent == null ? null : new Uri[] { paramIntent.getData() });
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
