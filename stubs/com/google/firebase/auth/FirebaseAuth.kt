// Stand-in for Firebase Auth (not served here): signs in the e-mail that a Google ID token of the
// sign-in stand-in carries, keeps the current user for this process and signs out.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseAuth private constructor() {
    var currentUser: FirebaseUser? = null
        private set

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val email = credential.idToken
        if (email.isNullOrBlank()) {
            return Tasks.forException(IllegalArgumentException("The supplied auth credential is malformed"))
        }
        val signedIn = FirebaseUser(UUID.nameUUIDFromBytes(email.toByteArray()).toString(), email)
        currentUser = signedIn
        return Tasks.forResult(object : AuthResult {
            override val user = signedIn
        })
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance() = instance
    }
}

interface AuthResult {
    val user: FirebaseUser?
}

interface UserInfo {
    val email: String?
}

class FirebaseUser(val uid: String, override val email: String?) : UserInfo {
    val providerData: List<UserInfo>
        get() = listOf(this)
}

class AuthCredential(val idToken: String?, val accessToken: String?)

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?) = AuthCredential(idToken, accessToken)
}
