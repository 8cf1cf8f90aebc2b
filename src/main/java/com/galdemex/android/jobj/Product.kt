/*
 * Product entry whose pid must be assigned before reading; type defaults to 0, matching subs_all.
 */
package com.galdemex.android.jobj

class Product {
    lateinit var pid: String
    var type : Int = 0
}
