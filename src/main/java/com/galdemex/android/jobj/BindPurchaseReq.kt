/*
 * Request holding a device id and its order ids, passing "bind_order" to BaseReq.
 */
package com.galdemex.android.jobj

class BindPurchaseReq(val deviceId:String, val orderIds:List<String>) : BaseReq("bind_order") {
}
