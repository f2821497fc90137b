/* Stand-in for Firebase (no registry here serves it): only the members this app calls.
 * Nothing in the demo build reaches it (AuthManager.isConfigured is false). */
package com.google.firebase.firestore;

import java.util.List;

public class QuerySnapshot {
    /**
     * Throws here, unlike Firebase.
     */
    public boolean isEmpty() { throw new UnsupportedOperationException(); }
    public int size() { throw new UnsupportedOperationException(); }
    public List<DocumentSnapshot> getDocuments() { throw new UnsupportedOperationException(); }
}
