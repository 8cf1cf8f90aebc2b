/*
 * A click handler that finishes the activity and then ends the whole process.
 */
package com.galdemex.kkid;

import android.app.Activity;
import android.view.View;

public final class DeclineClickListener
  implements View.OnClickListener
{
  public final Activity activity;
  
  public DeclineClickListener(Activity activity)
  {
    this.activity = activity;
  }
  
  public final void onClick(View view)
  {
    this.activity.finish();
    System.exit(0);
  }
}
