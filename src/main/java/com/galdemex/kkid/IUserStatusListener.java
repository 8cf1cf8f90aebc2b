/*
 * Hears each login state change, with the old and the new state.
 */
package com.galdemex.kkid;

public abstract interface IUserStatusListener
{
  public abstract void onUserStatusChanged(UserStatus oldStatus, UserStatus newStatus);
}
