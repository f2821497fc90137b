/* Stand-in for Firebase (no registry here serves it): only the members this app calls.
 * Nothing in the demo build reaches it (AuthManager.isConfigured is false). */
package com.google.firebase.auth;

public class EmailAuthProvider {
    /**
     * Throws here; Firebase returns an email credential.
     */
    public static AuthCredential getCredential(String email, String password) { throw new UnsupportedOperationException(); }
}
