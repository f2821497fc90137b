/* Stand-in for Firebase (no registry here serves it): only the members this app calls.
 * Nothing in the demo build reaches it (AuthManager.isConfigured is false). */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

/**
 * Each call throws here; Firebase reads, writes and listens.
 */
public class DocumentReference {
    public String getPath() { throw new UnsupportedOperationException(); }
    public CollectionReference collection(String path) { throw new UnsupportedOperationException(); }
    public Task<DocumentSnapshot> get() { throw new UnsupportedOperationException(); }
    public Task<DocumentSnapshot> get(Source source) { throw new UnsupportedOperationException(); }
    public Task<Void> set(Object data) { throw new UnsupportedOperationException(); }
    public Task<Void> delete() { throw new UnsupportedOperationException(); }
    public ListenerRegistration addSnapshotListener(MetadataChanges changes,
            EventListener<DocumentSnapshot> listener) { throw new UnsupportedOperationException(); }
}
