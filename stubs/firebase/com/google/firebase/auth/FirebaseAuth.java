/* Stand-in for Firebase (no registry here serves it): only the members this app calls.
 * Nothing in the demo build reaches it (AuthManager.isConfigured is false). */
package com.google.firebase.auth;

import android.app.Activity;

import com.google.android.gms.tasks.Task;

public class FirebaseAuth {
    /**
     * Every method throws here; Firebase returns the default instance and real tasks.
     */
    public static FirebaseAuth getInstance() { throw new UnsupportedOperationException(); }
    public FirebaseUser getCurrentUser() { throw new UnsupportedOperationException(); }
    public void signOut() { throw new UnsupportedOperationException(); }
    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) { throw new UnsupportedOperationException(); }
    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) { throw new UnsupportedOperationException(); }
    public Task<Void> sendPasswordResetEmail(String email) { throw new UnsupportedOperationException(); }
    public Task<AuthResult> signInWithCredential(AuthCredential credential) { throw new UnsupportedOperationException(); }
    public Task<AuthResult> startActivityForSignInWithProvider(Activity activity, OAuthProvider provider) { throw new UnsupportedOperationException(); }
}
