package com.galdemex.kkid;

/**
 * Subscription states; UNKNOWN comes first, before any state is known.
 */
public enum SubscriptionStatus
{
  UNKNOWN,
  NOT_SUPPORTED,
  NORMAL,
  EXPIRED;
  
  private SubscriptionStatus() {}
}
