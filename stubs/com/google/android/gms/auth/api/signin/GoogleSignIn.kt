// Stand-in for Google sign-in (a sign-in service, not rebuilt): the result of the sign-in intent
// carries the chosen account name as AccountManager.KEY_ACCOUNT_NAME; no result or no account is a
// cancelled sign-in.
package com.google.android.gms.auth.api.signin

import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

object GoogleSignIn {
    const val ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN"

    @JvmStatic
    fun getClient(activity: Activity, options: GoogleSignInOptions) = GoogleSignInClient(options)

    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val email = data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
        if (email.isNullOrBlank()) {
            return Tasks.forException(ApiException(Status(CommonStatusCodes.CANCELED)))
        }
        val id = UUID.nameUUIDFromBytes(email.toByteArray()).toString()
        return Tasks.forResult(GoogleSignInAccount(id, email, email))
    }
}

/** The ID token is the account's e-mail, which the Firebase Auth stand-in reads back. */
class GoogleSignInAccount(val id: String?, val email: String?, val idToken: String?)

class GoogleSignInClient(val options: GoogleSignInOptions) {
    val signInIntent: Intent
        get() = Intent(GoogleSignIn.ACTION_SIGN_IN)

    fun signOut(): Task<Void?> = Tasks.forResult(null)
}

class GoogleSignInOptions private constructor(val idTokenClientId: String?, val email: Boolean) {
    class Builder(options: GoogleSignInOptions) {
        private var clientId = options.idTokenClientId
        private var email = options.email

        fun requestIdToken(clientId: String) = apply { this.clientId = clientId }

        fun requestEmail() = apply { email = true }

        fun build() = GoogleSignInOptions(clientId, email)
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions(null, false)
    }
}
