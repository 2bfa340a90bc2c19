// Stand-in for Firebase Auth (not served here): signs in the e-mail that a Google ID token of the
// sign-in stand-in carries, keeps the current user for this process and signs out.
package com.google.firebase.auth.ktx

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.ktx.Firebase

val Firebase.auth: FirebaseAuth
    get() = FirebaseAuth.getInstance()
