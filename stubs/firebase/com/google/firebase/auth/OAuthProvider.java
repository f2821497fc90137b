/* Stand-in for Firebase (no registry here serves it): only the members this app calls.
 * Nothing in the demo build reaches it (AuthManager.isConfigured is false). */
package com.google.firebase.auth;

public class OAuthProvider {
    /**
     * Throws here; Firebase returns a builder.
     */
    public static Builder newBuilder(String providerId) { throw new UnsupportedOperationException(); }
    public static class Builder {
        public OAuthProvider build() { throw new UnsupportedOperationException(); }
    }
}
