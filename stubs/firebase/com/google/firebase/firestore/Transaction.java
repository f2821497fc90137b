/* Stand-in for Firebase (no registry here serves it): only the members this app calls.
 * Nothing in the demo build reaches it (AuthManager.isConfigured is false). */
package com.google.firebase.firestore;

public class Transaction {
    public interface Function<T> { T apply(Transaction transaction) throws FirebaseFirestoreException; }
    /**
     * Each call throws; Firebase reads and writes.
     */
    public DocumentSnapshot get(DocumentReference ref) throws FirebaseFirestoreException { throw new UnsupportedOperationException(); }
    public Transaction set(DocumentReference ref, Object data) { throw new UnsupportedOperationException(); }
    public Transaction delete(DocumentReference ref) { throw new UnsupportedOperationException(); }
}
