/*
 * Exposes native Android services to the wallet's WebView script: biometric-sealed secret storage,
 * notification permission and posting, background monitor settings, QR scanning, checked external
 * links, file exports, and TLS requests to a line-based JSON server. Script calls arrive on the
 * WebView bridge thread, move to the UI thread or the cached network pool, and answer by
 * evaluating window.__bc2NativeCallback with the caller's transaction id, an ok flag and a string.
 * Several flows are split in two: a script-facing method stores a pending id in a field, the
 * activity runs a prompt or picker, and a package-level finish method takes and clears that id.
 * Biometric data is kept per wallet, in the preference file chosen by selectWallet.
 */
package com.lorrotro.wallet;

import android.Manifest;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeBridge {
    /**
     * PREFS is both the shared file name and the prefix of each non-legacy wallet's own security
     * file; notifyReceived posts to CHANNEL, which the constructor creates.
     */
    static final String PREFS = "bc2_native_security", KEY_ALIAS = "biometric_alias",
        CIPHERTEXT = "biometric_ciphertext", IV = "biometric_iv", NOTIFICATIONS = "notifications",
        CHANNEL = "bc2_transactions";
    private final MainActivity activity;
    private final WebView webView;
    private final SharedPreferences prefs;
    /**
     * This unbounded cached pool runs export writes and server sockets so they stay off the UI
     * thread; close() interrupts it.
     */
    private final ExecutorService network = Executors.newCachedThreadPool();
    /**
     * These hold pending transaction ids for the two-step flows. While reportCallback is non-null,
     * saveReport and savePublicWallet refuse a second export. reportContent keeps the text until
     * finishReportSave writes it.
     */
    private String notificationCallback, qrCallback, reportCallback, reportContent, pendingConnectRequest;
    /**
     * The field is volatile because script calls set it on the bridge thread while lambdas read it
     * on other threads. The value legacy selects the shared PREFS file.
     */
    private volatile String selectedWalletId = "legacy";

    // The web layer asks native Android to ask the user for notification permission.
    // The wallet user interface awaits the callbacks returned here, while this
    // bridge owns the Android prompts and persists the local notification flag.
    NativeBridge(final MainActivity activity, final WebView webView) {
        this.activity = activity;
        this.webView = webView;
        // This shared file holds the legacy wallet's biometric entries plus the notification flag
        // and all monitor settings.
        prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // Creating a channel that already exists with the same id is allowed by Android and keeps
        // the settings the user has changed.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "GoldWallet transactions", NotificationManager.IMPORTANCE_DEFAULT));
        // The background monitor is scheduled on every construction, not only after its settings
        // change.
        BackgroundMonitorWorker.schedule(activity);
    }

    /**
     * Picks the preference file for the selected wallet: the shared file for legacy, otherwise
     * PREFS plus an underscore plus the id, so wallet w1 uses bc2_native_security_w1. Each
     * biometric method calls this on the calling thread before changing threads.
     */
    private SharedPreferences walletSecurityPrefs() {
        return selectedWalletId.equals("legacy") ? prefs :
            activity.getSharedPreferences(PREFS + "_" + selectedWalletId, Context.MODE_PRIVATE);
    }

    @JavascriptInterface
    public void selectWallet(String walletId) {
        // The id becomes part of a file name, so it is limited to 1–80 letters, digits,
        // underscores or hyphens. Any other value is ignored and the selection stays unchanged.
        if (walletId == null || !walletId.matches("[A-Za-z0-9_-]{1,80}")) return;
        // Switching to a different wallet turns off the monitor, whose stored settings belong to
        // the previous wallet. Selecting the same id again leaves the monitor running.
        if (!walletId.equals(selectedWalletId)) BackgroundMonitorWorker.disable(activity);
        selectedWalletId = walletId;
    }

    @JavascriptInterface
    public boolean biometricAvailable() {
        FingerprintManager fingerprints = activity.getSystemService(FingerprintManager.class);
        KeyguardManager keyguard = activity.getSystemService(KeyguardManager.class);
        // Needs a secure lock screen plus fingerprint hardware with at least one enrolled finger.
        // A missing FingerprintManager gives false instead of throwing.
        return keyguard.isDeviceSecure() && fingerprints != null && fingerprints.isHardwareDetected()
            && fingerprints.hasEnrolledFingerprints();
    }

    @JavascriptInterface
    public boolean biometricEnabled() {
        SharedPreferences security = walletSecurityPrefs();
        String alias = security.getString(KEY_ALIAS, null);
        // The alias, ciphertext and IV must all be present; if any one is missing, biometric
        // unlock counts as off.
        if (alias == null || !security.contains(CIPHERTEXT) || !security.contains(IV)) return false;
        try {
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            // The key must still exist in the Android keystore; any keystore error also reads as
            // off.
            return store.containsAlias(alias);
        } catch (Exception ignored) {
            return false;
        }
    }

    @JavascriptInterface
    public void enableBiometric(String secret, String transactionId) {
        SharedPreferences security = walletSecurityPrefs();
        // Key setup and the prompt run on the UI thread. Any failure before the prompt appears
        // goes straight to the failure callback.
        activity.runOnUiThread(() -> {
            try {
                if (!biometricAvailable()) throw new IllegalStateException("Enroll a fingerprint in Android settings first.");
                // Each enrollment gets a fresh alias, so the new key exists alongside the old one
                // until the new ciphertext is saved.
                String alias = "bc2_wallet_biometric_" + System.currentTimeMillis();
                KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                // This AES-GCM key can be used only after the user authenticates, and it becomes
                // invalid when a new biometric is enrolled.
                KeyGenParameterSpec.Builder parameters = new KeyGenParameterSpec.Builder(alias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setUserAuthenticationRequired(true).setInvalidatedByBiometricEnrollment(true);
                // On Android 11 and later, a timeout of 0 with strong biometrics requires
                // authentication for every use. Older versions use -1, which also requires per-use
                // authentication through a CryptoObject.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) parameters.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG);
                else parameters.setUserAuthenticationValidityDurationSeconds(-1);
                generator.init(parameters.build());
                SecretKey key = generator.generateKey();
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // In encrypt mode the provider chooses the IV; getIV reads it back later so it can
                // be stored.
                cipher.init(Cipher.ENCRYPT_MODE, key);
                authenticate(cipher, transactionId, result -> {
                    try {
                        // The cipher taken from the result is the one the prompt unlocked. The
                        // secret is encrypted as UTF-8 bytes.
                        byte[] encrypted = result.getCryptoObject().getCipher().doFinal(secret.getBytes(StandardCharsets.UTF_8));
                        String previous = security.getString(KEY_ALIAS, null);
                        // The alias, ciphertext and IV are saved in one edit, each Base64-encoded
                        // without line breaks.
                        security.edit().putString(KEY_ALIAS, alias)
                            .putString(CIPHERTEXT, Base64.encodeToString(encrypted, Base64.NO_WRAP))
                            .putString(IV, Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)).apply();
                        // The previous key is deleted only after the new entries have been saved.
                        if (previous != null && !previous.equals(alias)) deleteKey(previous);
                        callback(transactionId, true, "enabled");
                    } catch (Exception error) {
                        // If encryption or saving fails, the new key is removed so it is not left
                        // unreferenced in the keystore.
                        deleteKey(alias);
                        callback(transactionId, false, error.getMessage());
                    }
                });
            } catch (Exception error) { callback(transactionId, false, error.getMessage()); }
        });
    }

    @JavascriptInterface
    public void unlockBiometric(String transactionId) {
        SharedPreferences security = walletSecurityPrefs();
        activity.runOnUiThread(() -> {
            try {
                String alias = security.getString(KEY_ALIAS, null);
                if (alias == null) throw new IllegalStateException("Biometric unlock is not enabled.");
                KeyStore store = KeyStore.getInstance("AndroidKeyStore");
                store.load(null);
                // Android keystore keys are fetched with a null password.
                SecretKey key = (SecretKey) store.getKey(alias, null);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // Decrypt mode needs the stored IV and a 128-bit tag length, which matches the GCM
                // tag the keystore produced at encryption.
                cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128,
                    Base64.decode(security.getString(IV, ""), Base64.NO_WRAP)));
                String encrypted = security.getString(CIPHERTEXT, "");
                authenticate(cipher, transactionId, result -> {
                    try {
                        // On success the plaintext secret goes back to the script as the callback
                        // value. A tag mismatch or corrupted ciphertext ends in the generic
                        // decrypt failure.
                        byte[] plain = result.getCryptoObject().getCipher().doFinal(Base64.decode(encrypted, Base64.NO_WRAP));
                        callback(transactionId, true, new String(plain, StandardCharsets.UTF_8));
                    } catch (Exception error) { callback(transactionId, false, "Unable to decrypt the biometric vault."); }
                });
            } catch (Exception error) { callback(transactionId, false, "Biometric key is unavailable. Use the wallet password."); }
        });
    }

    @JavascriptInterface
    public void disableBiometric() {
        SharedPreferences security = walletSecurityPrefs();
        String alias = security.getString(KEY_ALIAS, null);
        // The keystore key is deleted first, then all three entries are removed. Calling this when
        // nothing is stored only removes keys that are already absent.
        if (alias != null) deleteKey(alias);
        security.edit().remove(KEY_ALIAS).remove(CIPHERTEXT).remove(IV).apply();
    }

    @JavascriptInterface
    public boolean notificationsEnabled() {
        // Before Android 13, posting needs no runtime permission, so only the stored flag matters
        // there.
        boolean permission = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED;
        // Both the system permission and the user's opt-in flag are needed. Revoking the
        // permission in settings makes this false even though the flag stays true.
        return permission && prefs.getBoolean(NOTIFICATIONS, false);
    }

    @JavascriptInterface
    public void requestNotifications(String transactionId) {
        activity.runOnUiThread(() -> {
            // On Android 13 and later without permission, the activity shows the system dialog.
            // The answer comes back through finishNotificationPermission, so no callback is sent
            // here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) { activity.requestNotificationPermission(transactionId); return; }
            // When permission is already granted, this records the opt-in, reschedules the monitor
            // and answers at once.
            prefs.edit().putBoolean(NOTIFICATIONS, true).apply(); BackgroundMonitorWorker.schedule(activity);
            callback(transactionId, true, "enabled");
        });
    }

    /**
     * Stores the id that finishNotificationPermission will answer; a later request replaces an
     * earlier one that has not been answered yet.
     */
    void setNotificationCallback(final String transactionId) { notificationCallback = transactionId; }

    void finishNotificationPermission(final boolean granted) {
        if (granted) { prefs.edit().putBoolean(NOTIFICATIONS, true).apply(); BackgroundMonitorWorker.schedule(activity); }
        // The id is taken and cleared before the callback, so a repeated result cannot answer
        // twice. With no stored id, nothing is sent.
        String transactionId = notificationCallback; notificationCallback = null;
        if (transactionId != null) callback(transactionId, granted, granted ? "enabled" : "Notification permission was not granted.");
    }

    @JavascriptInterface
    public void notifyReceived(String title, String body) {
        // Without permission or opt-in, the notification is dropped silently.
        if (!notificationsEnabled()) return;
        Intent launch = new Intent(activity, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every notification.
        // The immutable flag is required when targeting Android 12 or later.
        PendingIntent open = PendingIntent.getActivity(activity, 0, launch,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(activity, CHANNEL).setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title).setContentText(body).setContentIntent(open).setAutoCancel(true).build();
        // The id is the current time in milliseconds cast to int, so notifications posted at
        // different moments normally get different ids and do not replace each other.
        activity.getSystemService(NotificationManager.class).notify((int) System.currentTimeMillis(), notification);
    }

    @JavascriptInterface
    public void configureBackgroundWallet(String walletId, String label, String hashesJson, String knownBalance,
            String latestActivity, String endpoint) {
        try {
            // Only the selected wallet may configure monitoring. The label must be at most 40
            // characters, and latestActivity must be empty or exactly 64 lowercase hex characters.
            // Rejected calls return without changing stored settings.
            if (!selectedWalletId.equals(walletId) || label == null || label.length() > 40 || latestActivity == null
                    || !latestActivity.matches("([0-9a-f]{64})?")) return;
            Uri uri = Uri.parse(endpoint);
            // An endpoint that is not wss, has no host or includes user info turns the monitor off
            // rather than keeping the older settings.
            if (!"wss".equals(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null) {
                BackgroundMonitorWorker.disable(activity); return;
            }
            JSONArray array = new JSONArray(hashesJson);
            // The list must hold 1 to 4000 entries, each 64 lowercase hex characters with no
            // duplicates; one bad entry rejects the whole call. For example, two equal hashes fail
            // at the second add.
            if (array.length() < 1 || array.length() > 4000) return;
            HashSet<String> unique = new HashSet<>();
            for (int item = 0; item < array.length(); item++) {
                if (!array.getString(item).matches("[0-9a-f]{64}") || !unique.add(array.getString(item))) return;
            }
            // A non-numeric balance throws NumberFormatException, and the outer catch drops the
            // whole call.
            long balance = Long.parseLong(knownBalance);
            // The token stays the same while the hashes, endpoint and wallet match the stored
            // values, and becomes a new random UUID when any of them changes. Changing only the
            // label, balance or txid keeps it. The hashes are compared as raw JSON text, so
            // reordering them counts as a change.
            String token = prefs.getString("monitor_token", "");
            if (!hashesJson.equals(prefs.getString("monitor_hashes", "")) ||
                    !endpoint.equals(prefs.getString("monitor_endpoint", "")) ||
                    !walletId.equals(prefs.getString("monitor_wallet", "")))
                token = UUID.randomUUID().toString();
            prefs.edit().putString("monitor_hashes", hashesJson).putString("monitor_endpoint", endpoint)
                .putString("monitor_wallet", walletId).putString("monitor_label", label).putString("monitor_token", token)
                .putLong("monitor_balance", balance).putString("monitor_txid", latestActivity).apply();
            // Rescheduling comes after the edit; apply makes the new values visible in memory at
            // once.
            BackgroundMonitorWorker.schedule(activity);
        } catch (Exception error) {}
    }

    @JavascriptInterface
    public void disableBackgroundMonitor() { BackgroundMonitorWorker.disable(activity); }

    @JavascriptInterface
    public void scanQr(final String transactionId) {
        activity.runOnUiThread(() -> activity.startQrScan(transactionId));
    }

    @JavascriptInterface
    public void scanQrImage(final String transactionId) {
        activity.runOnUiThread(() -> activity.startQrImageScan(transactionId));
    }

    @JavascriptInterface
    public void openExternal(final String url) {
        if (url == null) return;
        Uri uri = Uri.parse(url);
        // Only an https link to one fixed host with the exact explorer path is opened, and its
        // query is not checked. Any other link is ignored without a reply.
        if (!"https".equals(uri.getScheme()) || !"wallet-site.example".equals(uri.getHost()) ||
                !"/explorer".equals(uri.getPath())) return;
        activity.runOnUiThread(() -> activity.startActivity(new Intent(Intent.ACTION_VIEW, uri)));
    }

    void setQrCallback(final String transactionId) { qrCallback = transactionId; }

    @JavascriptInterface
    public void openUpdate(final String url, final String transactionId) {
        // Unlike openExternal, this reports every rejection back to the caller.
        if (url == null) { callback(transactionId, false, "Invalid update link."); return; }
        Uri uri = Uri.parse(url);
        String host = uri.getHost(), path = uri.getPath();
        // siteOrigin requires https with no user info, explicit port or fragment. The link must
        // then match one of three shapes: a versioned debug APK under /downloads with no query, a
        // versioned release tag page with no query, or a store details page whose only query
        // parameter is this package's id. For example, a link ending v1.2.3-debug.apk passes, but
        // the same link with ?x=1 fails.
        boolean siteOrigin = "https".equals(uri.getScheme()) && uri.getUserInfo() == null && uri.getPort() == -1
            && uri.getFragment() == null, apk = "wallet-site.example".equals(host)
            && path != null && path.matches("/downloads/GoldWallet-v[0-9]+[.][0-9]+[.][0-9]+-debug[.]apk")
            && uri.getQuery() == null, release = "github.com".equals(host) && path != null
            && path.matches("/example-owner/GoldWallet/releases/tag/v[0-9]+[.][0-9]+[.][0-9]+")
            && uri.getQuery() == null, store = "play.google.com".equals(host) && "/store/apps/details".equals(path)
            && "com.lorrotro.wallet".equals(uri.getQueryParameter("id")) && uri.getQueryParameterNames().size() == 1;
        if (!siteOrigin || !(apk || release || store)) {
            callback(transactionId, false, "Untrusted update link."); return;
        }
        activity.runOnUiThread(() -> {
            try {
                // startActivity throws when no app can handle the view intent, and that becomes a
                // failure reply.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                callback(transactionId, true, "opened");
            } catch (RuntimeException error) {
                callback(transactionId, false, "No application can open the update link.");
            }
        });
    }

    void finishQrScan(final String contents) {
        String transactionId = qrCallback; qrCallback = null;
        // Null contents means the scan was cancelled, which is reported as a failure with a fixed
        // message; otherwise the decoded text is the value.
        if (transactionId != null) callback(transactionId, contents != null,
            contents == null ? "QR scan cancelled." : contents);
    }

    void finishQrError(final String message) {
        String transactionId = qrCallback; qrCallback = null;
        if (transactionId != null) callback(transactionId, false, message);
    }

    @JavascriptInterface
    public void consumeConnectRequest(final String transactionId) {
        // Takes and clears the pending request, so a second call gets ok true with an empty
        // string.
        String request = pendingConnectRequest; pendingConnectRequest = null;
        callback(transactionId, true, request == null ? "" : request);
    }

    void setPendingConnectRequest(final String request) {
        // Null requests and requests longer than 5000 characters are dropped.
        if (request == null || request.length() > 5000) return;
        pendingConnectRequest = request;
        // The request is JSON-quoted into the script so quotes inside it cannot end the string
        // literal. Optional chaining makes the call do nothing when the page has no handler, and
        // consumeConnectRequest can still fetch the request later.
        final String script = "globalThis.__bc2ConnectRequest?.(" + JSONObject.quote(request) + ")";
        activity.runOnUiThread(() -> webView.evaluateJavascript(script, null));
    }

    @JavascriptInterface
    public void saveReport(final String filename, final String csv, final String transactionId) {
        activity.runOnUiThread(() -> {
            // Only one export may wait for its save picker at a time.
            if (reportCallback != null) { callback(transactionId, false, "Another export is already open."); return; }
            // The name must be a prefixed token ending in .csv. The content must be at most
            // 2,000,000 characters and start with a byte-order mark followed by the expected first
            // header.
            if (filename == null || !filename.matches("GoldWallet-[A-Za-z0-9_-]+[.]csv") ||
                    csv == null || csv.length() > 2_000_000 || !csv.startsWith("\uFEFFDate (UTC+7),")) {
                callback(transactionId, false, "Invalid CSV report."); return;
            }
            // The content and id are stored before the picker opens; the result arrives through
            // finishReportSave.
            reportContent = csv; reportCallback = transactionId; activity.startReportSave(filename);
        });
    }

    @JavascriptInterface
    public void savePublicWallet(final String filename, final String envelope, final String transactionId) {
        activity.runOnUiThread(() -> {
            if (reportCallback != null) { callback(transactionId, false, "Another export is already open."); return; }
            try {
                if (filename == null || !filename.matches("GoldWallet-zpub-[A-Za-z0-9_-]+[.]json") ||
                        envelope == null || envelope.length() > 2000) throw new IllegalArgumentException();
                JSONObject parsed = new JSONObject(envelope);
                if (!"goldwallet-public-account".equals(parsed.getString("type")) ||
                        !"bc2-mainnet".equals(parsed.getString("network")) ||
                        !"m/84'/0'/0'".equals(parsed.getString("path")) ||
                        !parsed.getString("zpub").matches("zpub[1-9A-HJ-NP-Za-km-z]{107}"))
                    throw new IllegalArgumentException();
                // Rebuild the envelope from the validated fields only.
                reportContent = new JSONObject().put("type", "goldwallet-public-account")
                    .put("network", "bc2-mainnet").put("path", "m/84'/0'/0'")
                    .put("zpub", parsed.getString("zpub")).toString(2);
                reportCallback = transactionId;
                activity.startReportSave(filename, "application/json");
            } catch (Exception error) {
                // A missing field makes getString throw, which also ends here.
                callback(transactionId, false, "Invalid public account export.");
            }
        });
    }

    void finishReportSave(final Uri destination) {
        // Both pending values are taken and cleared first, so the export lock is released even
        // when the user cancels.
        final String transactionId = reportCallback, content = reportContent; reportCallback = null; reportContent = null;
        if (transactionId == null) return;
        if (destination == null) { callback(transactionId, false, "Export cancelled."); return; }
        network.execute(() -> {
            // Mode wt truncates an existing file, so no bytes from a longer earlier file remain
            // after the write.
            try (OutputStream out = activity.getContentResolver().openOutputStream(destination, "wt")) {
                if (out == null) throw new IOException("No output stream");
                out.write(content.getBytes(StandardCharsets.UTF_8));
                callback(transactionId, true, "saved");
            } catch (Exception error) { callback(transactionId, false, "Unable to save export."); }
        });
    }

    @JavascriptInterface
    public void electrumRequest(final String host, final int port, final boolean tls,
            final String request, final String transactionId) {
        // Plain TCP is refused before any other check.
        if (!tls) { callback(transactionId, false, "Mainnet Electrum TCP requires TLS."); return; }
        // The host may contain only letters, digits, dots and hyphens, so colons and spaces are
        // rejected. The port must be 1–65535 and the request at most 1,000,000 characters.
        if (host == null || !host.matches("[A-Za-z0-9.-]{1,253}") || port < 1 || port > 65535
                || request.length() > 1_000_000) { callback(transactionId, false, "Invalid Electrum connection parameters."); return; }
        network.execute(() -> {
            SSLSocket socket = null;
            try {
                // The request is parsed only to reject anything that is not a JSON object; the
                // original text is what gets sent.
                new JSONObject(request);
                socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket();
                // The connect timeout is 8 seconds, and each later read may block for up to 12
                // seconds.
                socket.connect(new InetSocketAddress(host, port), 8000);
                socket.setSoTimeout(12000);
                SSLParameters parameters = socket.getSSLParameters();
                // HTTPS endpoint identification makes the handshake check that the certificate
                // matches the host name, not only that it chains to a trusted root.
                parameters.setEndpointIdentificationAlgorithm("HTTPS");
                socket.setSSLParameters(parameters);
                socket.startHandshake();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
                // One newline-terminated request is sent, and the reply is read up to the first
                // newline.
                writer.write(request); writer.write("\n"); writer.flush();
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String response = readLimitedLine(reader, 8_000_000);
                socket.close();
                if (response == null) throw new IllegalStateException("Electrum closed without a response.");
                callback(transactionId, true, response);
            } catch (Exception error) {
                // A failed handshake, read or write still releases the socket.
                if (socket != null) try { socket.close(); } catch (Exception ignored) {}
                callback(transactionId, false, "Electrum TCP/TLS failed: " + error.getMessage());
            }
        });
    }

    /**
     * Reads one character at a time until a newline or end of stream, leaving out the newline, and
     * throws if the line would pass the limit. It returns null only when the stream ends before
     * any character is read. An empty line gives an empty string, and a final line without a
     * newline is returned as it is.
     */
    private String readLimitedLine(BufferedReader reader, int maximum) throws Exception {
        StringBuilder out = new StringBuilder(); int value;
        while ((value = reader.read()) != -1 && value != '\n') {
            if (out.length() >= maximum) throw new IllegalStateException("Electrum response is too large.");
            out.append((char) value);
        }
        return value == -1 && out.length() == 0 ? null : out.toString();
    }

    // Every enrollment and unlock passes its cipher to the biometric prompt
    // through a CryptoObject and uses the authenticated cipher from the result.
    private interface AuthSuccess { void run(BiometricPrompt.AuthenticationResult result); }

    private void authenticate(Cipher cipher, String transactionId, AuthSuccess success) {
        CancellationSignal signal = new CancellationSignal();
        BiometricPrompt prompt = new BiometricPrompt.Builder(activity)
            .setTitle("GoldWallet security").setSubtitle("Confirm your fingerprint")
            .setNegativeButton("Cancel", activity.getMainExecutor(), (dialog, which) -> callback(transactionId, false, "Authentication cancelled."))
            .build();
        // Callbacks run on the main executor, so the success actions that touch preferences and
        // the WebView run on the UI thread.
        prompt.authenticate(new BiometricPrompt.CryptoObject(cipher), signal, activity.getMainExecutor(),
            new BiometricPrompt.AuthenticationCallback() { @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) { success.run(result); }
                @Override public void onAuthenticationError(int code, CharSequence message) { callback(transactionId, false, message.toString()); } });
    }

    private void deleteKey(String alias) {
        // Errors, including an alias that does not exist, are ignored so cleanup never blocks the
        // reply that follows.
        try { KeyStore store = KeyStore.getInstance("AndroidKeyStore"); store.load(null); store.deleteEntry(alias); }
        catch (Exception ignored) {}
    }

    private void callback(String transactionId, boolean ok, String value) {
        // The id and value are both JSON-quoted into the script, and a null value becomes a
        // generic message. For example, id t1, ok false and a null value give
        // window.__bc2NativeCallback("t1",false,"Operation failed.").
        String script = "window.__bc2NativeCallback(" + JSONObject.quote(transactionId) + "," + ok + "," +
            JSONObject.quote(value == null ? "Operation failed." : value) + ")";
        // evaluateJavascript must be called on the UI thread, so every reply is posted there,
        // whichever thread produced it.
        activity.runOnUiThread(() -> webView.evaluateJavascript(script, null));
    }

    /**
     * shutdownNow interrupts running tasks; after this, execute on the pool throws
     * RejectedExecutionException.
     */
    void close() { network.shutdownNow(); }
}
