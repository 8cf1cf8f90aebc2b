/*
 * A listener told when SVIP info changes and when product info loads.
 */
package com.galdemex.kkid;

import java.util.List;

public abstract interface ISVIPListener
{
  public abstract void onSVIPInfoChanged();
  
  /**
   * Receives the loaded product ids together with the response code of the load.
   */
  public abstract void onSVIPProductInfoLoaded(List<String> productIds, int responseCode);
}
