package com.galdemex.kkid;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

/**
 * Hosts a headless fragment that receives activity results for a FragmentActivity.
 */
public final class ActivityResultDispatcher
{
  public ActivityResultFragment dispatcherFragment;
  
  public ActivityResultDispatcher(FragmentActivity paramFragmentActivity)
  {
    this.dispatcherFragment = getDispatcher(paramFragmentActivity);
  }
  
  // Reuses the headless result fragment if it is already attached, otherwise adds it.
  public final ActivityResultFragment getDispatcher(FragmentActivity paramFragmentActivity)
  {
    FragmentManager localFragmentManager = paramFragmentActivity.getSupportFragmentManager();
    // The fixed tag keeps one dispatcher fragment per activity across repeated lookups.
    ActivityResultFragment localActivityResultFragment = (ActivityResultFragment)localFragmentManager.findFragmentByTag("on_act_result_event_dispatcher_fragment");
    if (localActivityResultFragment == null)
    {
      localActivityResultFragment = new ActivityResultFragment();
      // commitAllowingStateLoss lets the fragment be added even after state is saved.
      localFragmentManager.beginTransaction().add(localActivityResultFragment, "on_act_result_event_dispatcher_fragment").commitAllowingStateLoss();
      // Runs the add now so the returned fragment is attached before startActivityForResult is
      // called on it.
      localFragmentManager.executePendingTransactions();
    }
    return localActivityResultFragment;
  }
  
  public static abstract interface ActivityResultCallback
  {
    public abstract void onResult(Intent paramIntent);
  }
}
