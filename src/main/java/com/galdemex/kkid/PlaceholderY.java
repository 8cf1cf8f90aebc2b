/*
 * Declares an empty final class that holds no state or behavior.
 */
package com.galdemex.kkid;

public final class PlaceholderY { }
