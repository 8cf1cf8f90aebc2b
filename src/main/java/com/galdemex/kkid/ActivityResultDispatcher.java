/*
 * Gives callers one headless result fragment per activity, found by a fixed tag and added only
 * when missing. Callers register an ActivityResultCallback with that fragment and start activities
 * through it.
 */
package com.galdemex.kkid;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

public final class ActivityResultDispatcher
{
  /**
   * Set once in the constructor. Asking again for the same activity gives the same instance,
   * because the lookup uses the fixed tag.
   */
  public ActivityResultFragment dispatcherFragment;
  
  public ActivityResultDispatcher(FragmentActivity activity)
  {
    this.dispatcherFragment = getDispatcher(activity);
  }
  
  // Reuses the headless result fragment if it is already attached, otherwise adds it.
  public final ActivityResultFragment getDispatcher(FragmentActivity activity)
  {
    FragmentManager fragmentManager = activity.getSupportFragmentManager();
    ActivityResultFragment fragment = (ActivityResultFragment)fragmentManager.findFragmentByTag("on_act_result_event_dispatcher_fragment");
    if (fragment == null)
    {
      fragment = new ActivityResultFragment();
      fragmentManager.beginTransaction().add(fragment, "on_act_result_event_dispatcher_fragment").commitAllowingStateLoss();
      // Runs the add at once instead of later, so the fragment is attached before it is returned
      // and a second lookup by tag finds it.
      fragmentManager.executePendingTransactions();
    }
    return fragment;
  }
  
  public static abstract interface ActivityResultCallback
  {
    public abstract void onResult(Intent data);
  }
}
