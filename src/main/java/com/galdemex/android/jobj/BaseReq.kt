package com.galdemex.android.jobj

/**
 * Every request names its action, so that the gateway knows what is asked.
 */
open class BaseReq(val action: String)
