/*
 * Ties a FilePickerFragment to the chrome client whose pending file callback the fragment answers.
 */
package com.galdemex.kkid;

public final class FileChooserFragmentCallback
  implements FilePickerFragment.FilePickerCallback
{
  public final WebPageController.FileChooserChromeClient chromeClient;
  
  public FileChooserFragmentCallback(WebPageController.FileChooserChromeClient chromeClient)
  {
    this.chromeClient = chromeClient;
  }
}
