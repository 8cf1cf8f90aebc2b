// Stand-in for Credential Manager's exceptions (see androidx.credentials.CredentialManager).
package androidx.credentials.exceptions

/**
 * Open here, and CredentialManager's stub throws it directly with TYPE_NO_CREDENTIAL. In the
 * library this class is abstract, and a missing credential comes as its subclass
 * NoCredentialException.
 */
open class GetCredentialException(val type: String, errorMessage: CharSequence? = null) :
    Exception(errorMessage?.toString()) {
    companion object {
        const val TYPE_NO_CREDENTIAL = "android.credentials.GetCredentialException.TYPE_NO_CREDENTIAL"
    }
}

class GetCredentialCancellationException(errorMessage: CharSequence? = null) :
    GetCredentialException("android.credentials.GetCredentialException.TYPE_USER_CANCELED", errorMessage)
