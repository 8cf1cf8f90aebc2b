package com.galdemex.kkid;

/**
 * Login states of the account; KaleID starts at NOT_LOGIN.
 */
public enum UserStatus
{
  /**
   * KaleID stays here when no login was saved.
   */
  NOT_LOGIN,
  LOGIN;
}
