/*
 * Wraps the Android Credential Manager to get a Google ID token and reports each outcome, as an
 * integer code plus a string, to every registered ILoginResult listener through one shared
 * instance. check makes a request limited to already authorized accounts, and signUp starts the
 * Sign in with Google flow. Each launches a coroutine that sends a response to handleSignIn and a
 * GetCredentialException to handleFailure. Before each request, isSignIn is set, and it chooses
 * the code family those handlers report, so the flow started last decides the codes. logout clears
 * the stored credential state.
 */
package com.galdemex.android

import android.app.Activity
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SignUseCredential {
    /**
     * check sets this to true and signUp sets it to false, and it is read when a result arrives.
     * For example, a token from signUp is reported as 11 rather than 1.
     */
    private var isSignIn = false
    /**
     * Each check call creates a new manager, while signUp and logout create one only if none
     * exists yet.
     */
    private lateinit var credentialManager: CredentialManager
    /**
     * Listeners are called in the order they were registered. A listener added twice is notified
     * twice, and removeClient drops only one of those entries.
     */
    private val clients = ArrayList<ILoginResult>()

    companion object Ins {
        @JvmStatic
        private var instance: SignUseCredential? = null
        private const val SERVER_ID =
            "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com"

        @JvmStatic
        fun getInstance(): SignUseCredential {
            if (instance == null) {
                instance = SignUseCredential()
            }
            return instance!!
        }
    }

    fun addClient(client: ILoginResult) {
        clients.add(client)
    }

    fun removeClient(client: ILoginResult) {
        clients.remove(client)
    }

    // Sign-in results use codes 1, -1..-4 and -9; sign-up results use 11, -11..-14 and -91.
    private fun notifyClient(code: Int, data: String) {
        // Every listener gets the same code and data, and if no client is registered the result is
        // dropped.
        clients.forEach {
            it.onLogined(code, data)
        }
    }

    fun check(activity: Activity) {
        // The flag and manager are set inside the posted block, so they may change only after
        // check has returned.
        activity.runOnUiThread {
            isSignIn = true
            credentialManager = CredentialManager.create(activity)
            // Only accounts that have already authorized this app are offered, and automatic
            // selection is requested.
            val googleIdOption = GetGoogleIdOption.Builder()
                .setFilterByAuthorizedAccounts(true)
                .setServerClientId(SERVER_ID)
                .setAutoSelectEnabled(true)
                .build()
            val request = GetCredentialRequest.Builder()
                .addCredentialOption(googleIdOption)
                .build()
            GlobalScope.launch {
                try {
                    // This suspends until a credential arrives or the request fails. Only a
                    // GetCredentialException is caught here.
                    val result = credentialManager.getCredential(
                        context = activity,
                        request = request
                    )
                    handleSignIn(result)
                } catch (e: GetCredentialException) {
                    handleFailure(e)
                }
            }
        }
    }

    internal fun handleSignIn(result: GetCredentialResponse) {
        // Handle the successfully returned credential.
        val credential = result.credential

        // Only a CustomCredential carrying the Google ID token type yields a token. Other custom
        // types report -3 or -13, and other credential kinds report -4 or -14.
        when (credential) {

            // GoogleIdToken credential
            is CustomCredential -> {
                if (credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                    try {
                        val googleIdTokenCredential = GoogleIdTokenCredential
                            .createFrom(credential.data)
                        notifyClient(if (isSignIn) 1 else 11, googleIdTokenCredential.idToken)
                    } catch (e: GoogleIdTokenParsingException) {
                        // A parsing failure reports -2 or -12 with the message, or an empty string
                        // when there is no message.
                        notifyClient(if (isSignIn) -2 else -12, e.localizedMessage ?: "")
                    }
                } else {
                    // Catch any unrecognized credential type here.
                    notifyClient(if (isSignIn) -3 else -13, "")
                }
            }

            else -> {
                // Catch any unrecognized credential type here.
                notifyClient(if (isSignIn) -4 else -14, "")
            }
        }
    }

    fun signUp(activity: Activity) {
        isSignIn = false
        // This option is built from the server id alone, without the authorized-account filter
        // that check uses.
        val googleIdOption = GetSignInWithGoogleOption.Builder(SERVER_ID)
            .build()
        // Create the Credential Manager request
        val request: GetCredentialRequest = GetCredentialRequest.Builder()
            .addCredentialOption(googleIdOption)
            .build()
        if (!this::credentialManager.isInitialized) {
            credentialManager = CredentialManager.create(activity)
        }
        GlobalScope.launch {
            try {
                val result = credentialManager.getCredential(
                    context = activity,
                    request = request
                )
                handleSignIn(result)
            } catch (e: GetCredentialException) {
                handleFailure(e)
            }
        }
    }

    internal fun handleFailure(err: GetCredentialException) {
        println("SignSignSignError ${err.localizedMessage}")
        // A cancellation reports -9 or -91, which keeps it separate from other failures (-1 or
        // -11).
        if (err is GetCredentialCancellationException) {
            notifyClient(
                if (isSignIn) -9 else -91, err.localizedMessage ?: ""
            )
        } else {
            notifyClient(
                if (isSignIn) -1 else -11, err.localizedMessage ?: ""
            )
        }
    }

    /**
     * This must run inside a coroutine. It notifies no client and leaves isSignIn unchanged.
     */
    suspend fun logout(activity: Activity) {
        if (!this::credentialManager.isInitialized) {
            credentialManager = CredentialManager.create(activity)
        }
        val clearRequest = ClearCredentialStateRequest()
        credentialManager.clearCredentialState(clearRequest)
    }
}
