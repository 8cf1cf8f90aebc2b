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

  public FilePickerFragment(FilePickerCallback callback)
  {
    this.callback = callback;
  }
  
  public final void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // Throws ClassCastException if the callback is any other FilePickerCallback type.
    FileChooserFragmentCallback fragmentCallback = (FileChooserFragmentCallback)this.callback;
    // A fragment that the framework recreated has no callback, and its result has no page to reach.
    if (fragmentCallback != null)
    {
      ValueCallback<Uri[]> filePathCallback = fragmentCallback.chromeClient.filePathCallback;
      if (filePathCallback != null)
      {
        // A cancelled pick gives a null intent and is answered with null, so the page can choose
        // again.
        filePathCallback.onReceiveValue(data == null ? null : new Uri[] { data.getData() });
        // Cleared so the callback gets one answer only.
        fragmentCallback.chromeClient.filePathCallback = null;
      }
    }
  }
  
  public final void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Without a callback the picker never opens and the fragment does nothing.
    if (callback != null)
    {
      Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      intent.setType("image/*");
      startActivityForResult(intent, 1001);
    }
  }
  
  public static abstract interface FilePickerCallback {}
}
