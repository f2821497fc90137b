/* Stand-in for Firebase (no registry here serves it): only the members this app calls.
 * Nothing in the demo build reaches it (AuthManager.isConfigured is false). */
package com.google.firebase.auth;

import java.util.Map;

public class GetTokenResult {
    /**
     * Throws here; Firebase returns the token claims.
     */
    public Map<String, Object> getClaims() { throw new UnsupportedOperationException(); }
}
