// Stand-in for Credential Manager with Google ID sign-in (Google accounts and Play services are
// not on these machines). The device's Google accounts are set by a run's or a test's own call;
// with none, getCredential fails; with one, it gives a Google ID token credential whose token is an
// unsigned JWT naming the account in its "sub" claim.
package androidx.credentials

import android.content.Context
import android.os.Bundle
import android.util.Base64
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.json.JSONObject

class CredentialManager private constructor() {
    companion object {
        /** Ids of the Google accounts on this device. */
        @JvmField
        val accounts: MutableList<String> = mutableListOf()

        /** The account that signed in last, until clearCredentialState forgets it. */
        @Volatile
        var signedIn: String? = null

        @JvmStatic
        fun create(context: Context) = CredentialManager()
    }

    /**
     * The request's options are ignored; the last or first account is returned with no picker,
     * unlike Credential Manager.
     */
    suspend fun getCredential(context: Context, request: GetCredentialRequest): GetCredentialResponse {
        val account = signedIn ?: accounts.firstOrNull()
            ?: throw GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "no Google account on this device")
        signedIn = account
        val data = Bundle()
        data.putString(GoogleIdTokenCredential.BUNDLE_KEY_ID_TOKEN, idToken(account))
        return GetCredentialResponse(CustomCredential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data))
    }

    suspend fun clearCredentialState(request: ClearCredentialStateRequest) {
        signedIn = null
    }

    private fun idToken(account: String): String {
        val flags = Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
        val header = JSONObject().put("alg", "none").put("typ", "JWT").toString()
        val payload = JSONObject().put("iss", "https://accounts.google.com").put("sub", account)
            .put("iat", System.currentTimeMillis() / 1000).toString()
        return Base64.encodeToString(header.toByteArray(), flags) + "." +
            Base64.encodeToString(payload.toByteArray(), flags) + "."
    }
}

open class CredentialOption

class GetCredentialRequest private constructor(val credentialOptions: List<CredentialOption>) {
    class Builder {
        private val options = mutableListOf<CredentialOption>()
        fun addCredentialOption(option: CredentialOption) = apply { options.add(option) }
        fun build() = GetCredentialRequest(options)
    }
}

class GetCredentialResponse(val credential: Credential)

open class Credential(val type: String, val data: Bundle)

class CustomCredential(type: String, data: Bundle) : Credential(type, data)

class ClearCredentialStateRequest
