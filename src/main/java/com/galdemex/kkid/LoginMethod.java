/*
 * Two login methods that a LoginMethodListener can be told of.
 */
package com.galdemex.kkid;

public enum LoginMethod
{
  DEFAULT,
  HUAWEI;
  
  private LoginMethod() {}
}
