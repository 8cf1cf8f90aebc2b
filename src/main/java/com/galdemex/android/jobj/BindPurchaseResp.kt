package com.galdemex.android.jobj

class BindPurchaseResp : BaseResp() {
    /**
     * Nullable, so a response without a user leaves it null.
     */
    var uesr: User? = null;
}
