/*
 * A callback that receives the LoginMethod that was selected.
 */
package com.galdemex.kkid;

public abstract interface LoginMethodListener
{
  public abstract void onLoginMethodSelected(LoginMethod method);
}
