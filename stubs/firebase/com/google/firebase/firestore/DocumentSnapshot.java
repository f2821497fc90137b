/* Stand-in for Firebase (no registry here serves it): only the members this app calls.
 * Nothing in the demo build reaches it (AuthManager.isConfigured is false). */
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

/**
 * Every getter throws here; Firebase returns field values.
 */
public class DocumentSnapshot {
    public String getId() { throw new UnsupportedOperationException(); }
    public boolean exists() { throw new UnsupportedOperationException(); }
    public Object get(String field) { throw new UnsupportedOperationException(); }
    public Long getLong(String field) { throw new UnsupportedOperationException(); }
    public String getString(String field) { throw new UnsupportedOperationException(); }
    public Timestamp getTimestamp(String field) { throw new UnsupportedOperationException(); }
    public Blob getBlob(String field) { throw new UnsupportedOperationException(); }
    public SnapshotMetadata getMetadata() { throw new UnsupportedOperationException(); }
}
