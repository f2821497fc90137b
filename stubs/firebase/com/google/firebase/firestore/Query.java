/* Stand-in for Firebase (no registry here serves it): only the members this app calls.
 * Nothing in the demo build reaches it (AuthManager.isConfigured is false). */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

/**
 * Every method throws; Firebase returns narrowed queries and results.
 */
public class Query {
    public enum Direction { ASCENDING, DESCENDING }
    public Query whereGreaterThanOrEqualTo(String field, Object value) { throw new UnsupportedOperationException(); }
    public Query whereLessThan(String field, Object value) { throw new UnsupportedOperationException(); }
    public Query orderBy(String field, Direction direction) { throw new UnsupportedOperationException(); }
    public Query limit(long limit) { throw new UnsupportedOperationException(); }
    public Query startAfter(DocumentSnapshot snapshot) { throw new UnsupportedOperationException(); }
    public Task<QuerySnapshot> get() { throw new UnsupportedOperationException(); }
    public Task<QuerySnapshot> get(Source source) { throw new UnsupportedOperationException(); }
}
