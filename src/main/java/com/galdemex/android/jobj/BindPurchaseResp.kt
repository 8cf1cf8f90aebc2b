package com.galdemex.android.jobj

import com.google.gson.annotations.SerializedName

class BindPurchaseResp : BaseResp() {
    /**
     * Nullable, so a response without a user leaves it null. The gateway names it "uesr".
     */
    @SerializedName("uesr")
    var user: User? = null
}
