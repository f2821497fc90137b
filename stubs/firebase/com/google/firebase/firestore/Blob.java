/* Stand-in for Firebase (no registry here serves it): only the members this app calls.
 * Nothing in the demo build reaches it (AuthManager.isConfigured is false). */
package com.google.firebase.firestore;

public class Blob {
    /**
     * Throws here; Firebase wraps the bytes.
     */
    public static Blob fromBytes(byte[] bytes) { throw new UnsupportedOperationException(); }
    public byte[] toBytes() { throw new UnsupportedOperationException(); }
}
