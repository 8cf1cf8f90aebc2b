/*
 * A callback pair for a dialog's negative and positive choices.
 */
package com.galdemex.kkid;

public abstract interface DialogCallback
{
  public abstract void onNegative();
  
  public abstract void onPositive();
}
