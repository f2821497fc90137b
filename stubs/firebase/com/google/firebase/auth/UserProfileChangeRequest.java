/* Stand-in for Firebase (no registry here serves it): only the members this app calls.
 * Nothing in the demo build reaches it (AuthManager.isConfigured is false). */
package com.google.firebase.auth;

public class UserProfileChangeRequest {
    public static class Builder {
        /**
         * Throws here; Firebase sets the name.
         */
        public Builder setDisplayName(String name) { throw new UnsupportedOperationException(); }
        public UserProfileChangeRequest build() { throw new UnsupportedOperationException(); }
    }
}
