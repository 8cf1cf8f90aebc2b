package com.galdemex.kkid;

/**
 * Handed in by the game with needParentVerify.
 */
public abstract interface IParentVerifiedCallback
{
  public abstract void onParentVerified();
}
