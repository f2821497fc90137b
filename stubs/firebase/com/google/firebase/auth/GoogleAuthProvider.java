/* Stand-in for Firebase (no registry here serves it): only the members this app calls.
 * Nothing in the demo build reaches it (AuthManager.isConfigured is false). */
package com.google.firebase.auth;

public class GoogleAuthProvider {
    /**
     * Throws here; Firebase builds a Google credential.
     */
    public static AuthCredential getCredential(String idToken, String accessToken) { throw new UnsupportedOperationException(); }
}
