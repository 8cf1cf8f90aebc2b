package com.galdemex.kkid;

/**
 * Handed in by the game with tryLogin; called once the page reports the login.
 */
public abstract interface LoginCallback
{
  /**
   * Called once per login even if the page reports it twice.
   */
  public abstract void onLogined();
}
