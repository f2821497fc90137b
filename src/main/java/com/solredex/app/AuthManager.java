/*
 * Wraps Firebase Authentication behind static methods that the app calls with a Context and, for
 * asynchronous work, a Result callback. Every method first gets the FirebaseAuth instance through
 * auth(), which returns null unless isConfigured agrees. As written, isConfigured returns false,
 * so queries fall back to empty strings, false or -1, and actions report "not-configured". signOut
 * still clears the local stores, and greetingName still returns its fallback label. The sign-in
 * paths are email/password, Google through Credential Manager, and generic OAuth for X and
 * LinkedIn; they and the profile updates turn failures into short codes through code().
 */
package com.solredex.app;

import android.app.Activity;
import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.OAuthProvider;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * Login/auth dengan Firebase Authentication. Dibungkus SATU kelas agar provider bisa diganti
 * tanpa mengubah pemanggil.
 */
public final class AuthManager {

    /**
     * The callback receives null on success; otherwise it receives a short code, either from
     * code() or a literal such as "not-configured" or one of the "google-" codes.
     */
    public static interface Result { void done(String error); } // null = sukses

    private static boolean emulatorApplied = false;

    private AuthManager() {}

    /**
     * These are fixed feature flags for the login options; of the five, only FACEBOOK is false.
     */
    public static final boolean GOOGLE = true;
    public static final boolean EMAIL = true;
    public static final boolean TWITTER = true;
    public static final boolean LINKEDIN = true;
    /** Facebook login tidak aktif. */
    public static final boolean FACEBOOK = false;

    /**
     * auth() consults this gate before any Firebase call; because it returns false for any
     * Context, no method here reaches FirebaseAuth.
     */
    public static boolean isConfigured(Context c) {
        return false;
    }

    /**
     * A null return means "not set up", and each caller checks for null before using the instance
     * or the current user.
     */
    private static FirebaseAuth auth(Context c) {
        if (!isConfigured(c)) return null;
        return FirebaseAuth.getInstance();
    }

    /** Waktu server (epoch ms) dari klaim iat token. -1 bila tak tersedia.
     *  Panggil dari BACKGROUND thread (blocking ~10 detik maksimum). */
    public static long serverTimeFromToken(Context c) {
        // Any exception ends in -1, including a timeout or an interrupted wait from Tasks.await
        // and a failed token refresh.
        try {
            FirebaseAuth a = auth(c);
            com.google.firebase.auth.FirebaseUser u = (a == null) ? null : a.getCurrentUser();
            if (u == null) return -1L;
            // Passing true forces a fresh token from the server, so iat reflects the server clock
            // at refresh time rather than a cached token; the wait blocks for at most 10 seconds.
            com.google.firebase.auth.GetTokenResult tr =
                    Tasks.await(u.getIdToken(true),
                            10, TimeUnit.SECONDS);
            Object iat = tr.getClaims().get("iat");
            // iat is in seconds, so it is scaled to milliseconds; for example, 1234 becomes
            // 1234000. If the claim is missing or not numeric, the method falls through to -1.
            if (iat instanceof Number) return ((Number) iat).longValue() * 1000L;
        } catch (Exception ignored) {}
        return -1L;
    }

    /** UID user login, kosong bila belum login. */
    public static String uid(Context c) {
        FirebaseAuth a = auth(c);
        // The empty string, not null, signals that no one is signed in, so callers can compare
        // without a null check.
        return (a != null && a.getCurrentUser() != null) ? a.getCurrentUser().getUid() : "";
    }

    /** Sudah login (belum tentu terverifikasi). */
    public static boolean isSignedIn(Context c) {
        FirebaseAuth a = auth(c);
        return a != null && a.getCurrentUser() != null;
    }

    /** Login email/password yang BELUM diverifikasi. Sosial yang sudah tercantum Google/X/FB/LI
     *  dianggap sudah diverifikasi oleh provider, jadi tak pernah ditahan di layar Verify. */
    public static boolean needsVerification(Context c) {
        FirebaseAuth a = auth(c);
        if (a == null || a.getCurrentUser() == null) return false;
        com.google.firebase.auth.FirebaseUser u = a.getCurrentUser();
        if (u.isEmailVerified()) return false;
        boolean passwordProvider = false;
        // A "password" entry marks the account as needing verification, and "firebase" entries are
        // skipped. Any other provider id returns false at once. For example, providers [firebase,
        // password] give true, but [firebase, password, google.com] give false.
        for (com.google.firebase.auth.UserInfo p : u.getProviderData()) {
            if ("password".equals(p.getProviderId())) { passwordProvider = true; continue; }
            if (!"firebase".equals(p.getProviderId())) return false;   // punya provider terverifikasi
        }
        return passwordProvider;
    }

    public static String email(Context c) {
        FirebaseAuth a = auth(c);
        com.google.firebase.auth.FirebaseUser u = (a == null) ? null : a.getCurrentUser();
        return (u != null && u.getEmail() != null) ? u.getEmail() : "";
    }

    /** Kirim ulang email verifikasi. null = terkirim. */
    public static void resendVerification(Context c, Result cb) {
        FirebaseAuth a = auth(c);
        com.google.firebase.auth.FirebaseUser u = (a == null) ? null : a.getCurrentUser();
        if (u == null) { cb.done("not-configured"); return; }
        u.sendEmailVerification().addOnSuccessListener(v -> cb.done(null))
         .addOnFailureListener(e -> cb.done(code(e)));
    }

    /** Muat ulang status dari server; cb.done(null) bila terverifikasi, "unverified" bila belum. */
    public static void refreshVerification(Context c, Result cb) {
        FirebaseAuth a = auth(c);
        com.google.firebase.auth.FirebaseUser u = (a == null) ? null : a.getCurrentUser();
        if (u == null) { cb.done("not-configured"); return; }
        // reload refreshes the cached user from the server, so isEmailVerified read afterwards
        // reflects the latest state rather than the state at sign-in.
        u.reload().addOnSuccessListener(v ->
                cb.done(u.isEmailVerified() ? null : "unverified"))
         .addOnFailureListener(e -> cb.done(code(e)));
    }

    public static String displayName(Context c) {
        FirebaseAuth a = auth(c);
        if (a == null || a.getCurrentUser() == null) return "";
        com.google.firebase.auth.FirebaseUser u = a.getCurrentUser();
        String n = u.getDisplayName(), e = u.getEmail();
        // A name N with email E gives "N  •  E". Email alone gives E, and name alone gives N. If
        // the email is empty and the name is null, the result is "".
        if (n != null && !n.isEmpty() && e != null && !e.isEmpty()) return n + "  •  " + e;
        if (e != null && !e.isEmpty()) return e;
        return n == null ? "" : n;
    }

    /** Nama penyedia login untuk informasi akun. */
    public static String providerName(Context c) {
        FirebaseAuth a = auth(c);
        if (a == null || a.getCurrentUser() == null) return "";
        // The first recognized id in provider-data order wins, and unrecognized ids such as
        // "firebase" are skipped. LinkedIn is matched by substring because its id is
        // "oidc.linkedin", as passed in signInLinkedIn.
        for (com.google.firebase.auth.UserInfo p : a.getCurrentUser().getProviderData()) {
            String id = p.getProviderId();
            if ("google.com".equals(id)) return "Google";
            if ("twitter.com".equals(id)) return "X";
            if ("facebook.com".equals(id)) return "Facebook";
            if (id != null && id.contains("linkedin")) return "LinkedIn";
            if ("password".equals(id)) return "Email";
        }
        return "";
    }

    /** Keluar + hapus data keamanan lokal + bersihkan Credential Manager. */
    public static void signOut(Context c) {
        FirebaseAuth a = auth(c);
        // The local stores are cleared before the Firebase sign-out, and they are cleared even
        // when auth() returned null.
        ScheduleSecurity.clear(c);
        AccountGate.clear(c);
        if (a != null) a.signOut();
        // Clearing Credential Manager state is fire-and-forget: both callbacks are empty and any
        // Throwable is swallowed, so a failure there does not propagate out of signOut.
        try {
            CredentialManager.create(c).clearCredentialStateAsync(
                    new ClearCredentialStateRequest(), new CancellationSignal(),
                    c.getMainExecutor(),
                    new CredentialManagerCallback<Void, ClearCredentialException>() {
                        @Override public void onResult(Void result) {}
                        @Override public void onError(ClearCredentialException e) {}
                    });
        } catch (Throwable ignored) {}
    }

    /* ---------- Profil akun ---------- */

    /** Nama display saja (tanpa email). */
    public static String nameOnly(Context c) {
        FirebaseAuth a = auth(c);
        com.google.firebase.auth.FirebaseUser u = (a == null) ? null : a.getCurrentUser();
        String n = (u != null) ? u.getDisplayName() : null;
        // Trimming makes a whitespace-only display name count as empty, so greetingName moves on
        // to the email.
        return (n == null) ? "" : n.trim();
    }

    /** Nama untuk salam: display name, lalu bagian sebelum @ email, lalu "Pengguna"/"User". */
    public static String greetingName(Context c) {
        String n = nameOnly(c);
        if (!n.isEmpty()) return n;
        String e = email(c);
        // at > 0 needs at least one character before '@'. For example, "abc@x" gives "abc", while
        // "@x" or "" fall through to the fallback label.
        int at = e.indexOf('@');
        if (at > 0) return e.substring(0, at);
        // With no usable name or email, this returns whatever GateStore.tr yields for the two
        // given labels.
        return GateStore.tr(c, "Pengguna", "User");
    }

    /** URL foto profil ("" bila tak ada). */
    public static String photoUrl(Context c) {
        FirebaseAuth a = auth(c);
        com.google.firebase.auth.FirebaseUser u = (a == null) ? null : a.getCurrentUser();
        return (u != null && u.getPhotoUrl() != null) ? u.getPhotoUrl().toString() : "";
    }

    /** Akun memakai login email/password (bisa ganti email/kata sandi). */
    public static boolean hasPasswordProvider(Context c) {
        FirebaseAuth a = auth(c);
        com.google.firebase.auth.FirebaseUser u = (a == null) ? null : a.getCurrentUser();
        if (u == null) return false;
        // A single "password" entry is enough, whatever other providers are linked.
        for (com.google.firebase.auth.UserInfo p : u.getProviderData())
            if ("password".equals(p.getProviderId())) return true;
        return false;
    }

    /** Ganti nama tampil. */
    public static void updateName(Context c, String name, Result cb) {
        FirebaseAuth a = auth(c);
        com.google.firebase.auth.FirebaseUser u = (a == null) ? null : a.getCurrentUser();
        if (u == null) { cb.done("not-configured"); return; }
        // The request sets only the display name; the other profile fields are not part of it.
        u.updateProfile(new com.google.firebase.auth.UserProfileChangeRequest.Builder()
                .setDisplayName(name).build())
         .addOnSuccessListener(v -> cb.done(null))
         .addOnFailureListener(e -> cb.done(code(e)));
    }

    /** Ganti email (hanya akun email/password). Re-auth dulu, lalu Firebase kirim
     *  verifikasi ke email baru — terganti setelah user klik link. */
    public static void changeEmail(Context c, String newEmail, String password, Result cb) {
        FirebaseAuth a = auth(c);
        com.google.firebase.auth.FirebaseUser u = (a == null) ? null : a.getCurrentUser();
        String oldEmail = (u == null) ? null : u.getEmail();
        // The old email is needed because reauthentication builds an email credential from it and
        // the typed password.
        if (u == null || oldEmail == null) { cb.done("not-configured"); return; }
        // verifyBeforeUpdateEmail starts only after reauthentication succeeds. A wrong password
        // stops the chain at the outer failure listener, and both failures go through code(). The
        // email actually changes only after the user opens the link sent to the new address.
        u.reauthenticate(com.google.firebase.auth.EmailAuthProvider
                .getCredential(oldEmail, password))
         .addOnSuccessListener(v -> u.verifyBeforeUpdateEmail(newEmail)
                 .addOnSuccessListener(vv -> cb.done(null))
                 .addOnFailureListener(e -> cb.done(code(e))))
         .addOnFailureListener(e -> cb.done(code(e)));
    }

    /** Masuk email/password.  cb.done(null)=sukses, selain itu kode: ERROR_WRONG_PASSWORD, dll. */
    public static void signInEmail(Context c, String email, String password, Result cb) {
        FirebaseAuth a = auth(c);
        if (a == null) { cb.done("not-configured"); return; }
        // Firebase failures arrive as FirebaseAuthException, so cb receives codes such as
        // ERROR_WRONG_PASSWORD.
        a.signInWithEmailAndPassword(email, password)
         .addOnSuccessListener(r -> cb.done(null))
         .addOnFailureListener(e -> cb.done(code(e)));
    }

    /** Daftar akun email/password baru. Email verifikasi dikirim tanpa menunggu hasilnya. */
    public static void signUpEmail(Context c, String email, String password, Result cb) {
        FirebaseAuth a = auth(c);
        if (a == null) { cb.done("not-configured"); return; }
        a.createUserWithEmailAndPassword(email, password)
         .addOnSuccessListener(r -> {
             com.google.firebase.auth.FirebaseUser u = a.getCurrentUser();
             // The verification send is not awaited; if it fails, the sign-up is still reported as
             // a success.
             if (u != null) u.sendEmailVerification(); // best-effort
             cb.done(null);
         })
         .addOnFailureListener(e -> cb.done(code(e)));
    }

    /** Kirim surel reset kata sandi. */
    public static void resetPassword(Context c, String email, Result cb) {
        FirebaseAuth a = auth(c);
        if (a == null) { cb.done("not-configured"); return; }
        a.sendPasswordResetEmail(email)
         .addOnSuccessListener(v -> cb.done(null))
         .addOnFailureListener(e -> cb.done(code(e)));
    }

    /** Login Google via Credential Manager. Butuh Activity (menampilkan dialog Google),
     *  plus Web client ID dari strings.xml (diisi otomatis plugin google-services bila ada). */
    public static void signInGoogle(Activity a, Result cb) {
        FirebaseAuth auth = auth(a);
        if (auth == null) { cb.done("not-configured"); return; }
        // getIdentifier looks up the resource by name and returns 0 when it is absent. That case
        // maps to "google-setup" instead of letting getString throw.
        int id = a.getResources().getIdentifier("default_web_client_id", "string", a.getPackageName());
        if (id == 0) { cb.done("google-setup"); return; }   // Sign-in Google belum diaktifkan
        String webClientId = a.getString(id);

        // Turning off the authorized-accounts filter lists every Google account on the device, not
        // only accounts that signed in before.
        GetGoogleIdOption opt = new GetGoogleIdOption.Builder()
                .setFilterByAuthorizedAccounts(false)   // layar account-picker, bukan auto-pilih
                .setServerClientId(webClientId)
                .build();
        GetCredentialRequest req = new GetCredentialRequest.Builder()
                .addCredentialOption(opt)
                .build();

        CredentialManager cm = CredentialManager.create(a);
        Executor executor = a.getMainExecutor();
        // Results are delivered on the main executor, so cb runs on the main thread.
        cm.getCredentialAsync(a, req, new CancellationSignal(), executor,
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override public void onResult(GetCredentialResponse response) {
                        Credential cred = response.getCredential();
                        // Only a Google ID-token credential is accepted; any other credential type
                        // reports "google-unsupported".
                        if (cred instanceof CustomCredential && GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(cred.getType())) {
                            try {
                                GoogleIdTokenCredential g = GoogleIdTokenCredential.createFrom(cred.getData());
                                // The Google ID token is exchanged for a Firebase credential with
                                // no access token.
                                AuthCredential firebase = GoogleAuthProvider.getCredential(g.getIdToken(), null);
                                auth.signInWithCredential(firebase)
                                    .addOnSuccessListener(r -> cb.done(null))
                                    .addOnFailureListener(e -> cb.done(code(e)));
                            } catch (Exception e) { cb.done("google-parse"); }
                        } else { cb.done("google-unsupported"); }
                    }
                    @Override public void onError(GetCredentialException e) {
                        // Cancellation, no account and provider misconfiguration get fixed codes.
                        // Any other error becomes "google-" followed by its type string.
                        if (e instanceof GetCredentialCancellationException) cb.done("cancelled");
                        else if (e instanceof NoCredentialException) cb.done("google-noaccount");
                        else if (e instanceof GetCredentialProviderConfigurationException) cb.done("google-noplay");
                        else cb.done("google-" + e.getType());   // kode pasti, agar bisa dilacak
                    }
                });
    }

    /** Login via X (Twitter) OAuth. Butuh provider "twitter.com" diaktifkan di Firebase Console. */
    public static void signInTwitter(Activity a, Result cb) {
        signInOAuth(a, "twitter.com", cb);
    }

    /** Login via LinkedIn OIDC. Provider ID wajib mengikuti Firebase: oidc.linkedin. */
    public static void signInLinkedIn(Activity a, Result cb) {
        signInOAuth(a, "oidc.linkedin", cb);
    }

    /** OAuth generic via Firebase Auth (Twitter/dll). */
    private static void signInOAuth(Activity a, String providerId, Result cb) {
        FirebaseAuth auth = auth(a);
        if (auth == null) { cb.done("not-configured"); return; }
        // The provider is built from the id alone, and the Activity hosts the sign-in flow;
        // success and failure are reported exactly as in the email methods.
        OAuthProvider provider = OAuthProvider.newBuilder(providerId).build();
        auth.startActivityForSignInWithProvider(a, provider)
            .addOnSuccessListener(r -> cb.done(null))
            .addOnFailureListener(e -> cb.done(code(e)));
    }

    /** Exception → kode error singkat. */
    static String code(Exception e) {
        // A Firebase auth exception supplies its own error code; "auth" is used when that code is
        // null.
        if (e instanceof FirebaseAuthException) {
            String c = ((FirebaseAuthException) e).getErrorCode();
            return c != null ? c : "auth";
        }
        // Other exceptions are classified by keywords in the message, and "network" is checked
        // before "cancel". For example, "Network cancelled" gives ERROR_NETWORK, and a null
        // message gives "auth".
        String m = (e.getMessage() == null) ? "" : e.getMessage().toLowerCase();
        if (m.contains("network")) return "ERROR_NETWORK";
        if (m.contains("cancel")) return "cancelled";
        return "auth";
    }
}
