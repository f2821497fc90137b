/* Stand-in for Firebase (no registry here serves it): only the members this app calls.
 * Nothing in the demo build reaches it (AuthManager.isConfigured is false). */
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

import java.util.List;

/**
 * Every method here throws UnsupportedOperationException, whereas Firebase's FirebaseUser returns
 * the signed-in user's data and starts Tasks for requests.
 */
public class FirebaseUser {
    public String getUid() { throw new UnsupportedOperationException(); }
    public String getEmail() { throw new UnsupportedOperationException(); }
    public String getDisplayName() { throw new UnsupportedOperationException(); }
    public Uri getPhotoUrl() { throw new UnsupportedOperationException(); }
    public boolean isEmailVerified() { throw new UnsupportedOperationException(); }
    public List<? extends UserInfo> getProviderData() { throw new UnsupportedOperationException(); }
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) { throw new UnsupportedOperationException(); }
    public Task<Void> sendEmailVerification() { throw new UnsupportedOperationException(); }
    public Task<Void> reload() { throw new UnsupportedOperationException(); }
    public Task<Void> updateProfile(UserProfileChangeRequest request) { throw new UnsupportedOperationException(); }
    public Task<Void> reauthenticate(AuthCredential credential) { throw new UnsupportedOperationException(); }
    public Task<Void> verifyBeforeUpdateEmail(String email) { throw new UnsupportedOperationException(); }
}
