/* Stand-in for Firebase (no registry here serves it): only the members this app calls.
 * Nothing in the demo build reaches it (AuthManager.isConfigured is false). */
package com.google.firebase.firestore;

public class CollectionReference extends Query {
    /**
     * Throws here; Firebase returns a new-id document.
     */
    public DocumentReference document() { throw new UnsupportedOperationException(); }
    public DocumentReference document(String path) { throw new UnsupportedOperationException(); }
}
