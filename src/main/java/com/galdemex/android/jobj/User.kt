/*
 * Holds account and subscription state; reading a lateinit string before a response or logout
 * assigns it throws.
 */
package com.galdemex.android.jobj

class User {
    var uid: Long = 0
    lateinit var token: String
    var expire: Long = 0
    var renewal: Boolean = false
    var subsed: Boolean = false
    lateinit var nick: String
    lateinit var subject: String

    /**
     * Sets the lateinit strings to empty so later reads do not throw; expire 0 makes isExpired
     * true.
     */
    fun logout() {
        this.uid = 0
        this.token = ""
        this.expire = 0
        this.renewal = false
        this.subsed = false
        this.nick = ""
        this.subject = ""
    }

    // expire is in seconds
    val isExpired get() = expire * 1000 < System.currentTimeMillis()
}
