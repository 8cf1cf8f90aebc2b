package com.galdemex.kkid;

/**
 * Parent settings; this build offers none, so KaleAppManager.parentSetting stays null.
 */
public final class ParentSetting {}
