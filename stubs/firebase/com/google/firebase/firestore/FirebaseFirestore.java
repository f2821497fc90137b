/* Stand-in for Firebase (no registry here serves it): only the members this app calls.
 * Nothing in the demo build reaches it (AuthManager.isConfigured is false). */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

public class FirebaseFirestore {
    /**
     * Throws here; Firebase returns the default instance.
     */
    public static FirebaseFirestore getInstance() { throw new UnsupportedOperationException(); }
    public void useEmulator(String host, int port) { throw new UnsupportedOperationException(); }
    public CollectionReference collection(String path) { throw new UnsupportedOperationException(); }
    public WriteBatch batch() { throw new UnsupportedOperationException(); }
    public <T> Task<T> runTransaction(Transaction.Function<T> fn) { throw new UnsupportedOperationException(); }
}
