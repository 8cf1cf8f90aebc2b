package com.galdemex.kkid;

/**
 * Handed in by the game with changeActivity; told when the SVIP information changes.
 */
public abstract interface IRemoteClient
{
  public abstract void onSVIPInfoChanged();
}
