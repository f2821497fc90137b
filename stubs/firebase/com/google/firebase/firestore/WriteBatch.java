/* Stand-in for Firebase (no registry here serves it): only the members this app calls.
 * Nothing in the demo build reaches it (AuthManager.isConfigured is false). */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

/**
 * Every method throws, unlike Firestore's real WriteBatch.
 */
public class WriteBatch {
    public WriteBatch set(DocumentReference ref, Object data) { throw new UnsupportedOperationException(); }
    public WriteBatch delete(DocumentReference ref) { throw new UnsupportedOperationException(); }
    public Task<Void> commit() { throw new UnsupportedOperationException(); }
}
