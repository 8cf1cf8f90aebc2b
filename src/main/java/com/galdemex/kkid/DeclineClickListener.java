package com.galdemex.kkid;

import android.app.Activity;
import android.view.View;

/**
 * Declining the privacy terms closes the activity and ends the whole process.
 */
public final class DeclineClickListener
  implements View.OnClickListener
{
  public final Activity activity;
  
  public DeclineClickListener(Activity paramActivity)
  {
    this.activity = paramActivity;
  }
  
  public final void onClick(View paramView)
  {
    this.activity.finish();
    // System.exit stops the process, so no code after finish runs.
    System.exit(0);
  }
}
