// Stand-in for the Google ID sign-in options and credential (see androidx.credentials.CredentialManager).
package com.google.android.libraries.identity.googleid

import android.os.Bundle
import androidx.credentials.CredentialOption

class GetGoogleIdOption private constructor(
    val serverClientId: String, val filterByAuthorizedAccounts: Boolean, val autoSelectEnabled: Boolean
) : CredentialOption() {
    class Builder {
        private var serverClientId = ""
        private var filterByAuthorizedAccounts = true
        private var autoSelectEnabled = false
        fun setServerClientId(id: String) = apply { serverClientId = id }
        fun setFilterByAuthorizedAccounts(filter: Boolean) = apply { filterByAuthorizedAccounts = filter }
        fun setAutoSelectEnabled(enabled: Boolean) = apply { autoSelectEnabled = enabled }
        fun build() = GetGoogleIdOption(serverClientId, filterByAuthorizedAccounts, autoSelectEnabled)
    }
}

class GetSignInWithGoogleOption private constructor(val serverClientId: String) : CredentialOption() {
    class Builder(private val serverClientId: String) {
        fun build() = GetSignInWithGoogleOption(serverClientId)
    }
}

/**
 * Only the id token is kept here, and the class is not a Credential. The library's version is a
 * CustomCredential that also carries the account id, names, profile picture and phone number.
 */
class GoogleIdTokenCredential private constructor(val idToken: String) {
    companion object {
        const val TYPE_GOOGLE_ID_TOKEN_CREDENTIAL =
            "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL"
        const val BUNDLE_KEY_ID_TOKEN = "com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN"

        @JvmStatic
        fun createFrom(data: Bundle): GoogleIdTokenCredential {
            val token = data.getString(BUNDLE_KEY_ID_TOKEN) ?: throw GoogleIdTokenParsingException("no id token")
            return GoogleIdTokenCredential(token)
        }
    }
}

class GoogleIdTokenParsingException(message: String) : Exception(message)
