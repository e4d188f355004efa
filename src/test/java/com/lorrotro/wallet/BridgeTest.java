/*
 * Base class for the Robolectric tests. Before each test it installs a key store stub and starts
 * MainActivity through setup. It then takes the WebView, the bridge registered as "BC2Native" and
 * the preferences file. answer plays the page's side: it reads the callback script the bridge last
 * evaluated on the WebView.
 */
package com.lorrotro.wallet;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lorrotro.wallet.stubs.AndroidKeyStoreStub;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity as Android does and plays the page: it calls the bridge that the WebView holds. */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTest {
    /**
     * Prefix of the script the bridge evaluates to answer a page call.
     */
    static final String CALLBACK = "window.__bc2NativeCallback(";
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView webView;
    NativeBridge bridge;
    SharedPreferences prefs;

    @Before
    public void startApp() {
        AndroidKeyStoreStub.install();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The same bridge instance that the page's JavaScript would call.
        bridge = (NativeBridge) shadowOf(webView).getJavascriptInterface("BC2Native");
        // The tests read "monitor_" and "biometric_" keys here, so this name must match the one
        // the bridge and the worker use.
        prefs = activity.getSharedPreferences("bc2_native_security", Context.MODE_PRIVATE);
    }

    void enableNotifications() throws Exception {
        // The permission is granted first, so the request resolves without a dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        bridge.requestNotifications("enable-notifications");
        answer("enable-notifications");
    }

    /** Waits for the page's callback for the transaction and gives "ok value" as the page would receive them. */
    String answer(String transactionId) throws Exception {
        for (int wait = 0; wait < 400; wait++) {
            // Idling the main looper runs the tasks the bridge posted, and then the last evaluated
            // script is checked. Only that last script is seen.
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != null && script.startsWith(CALLBACK)) {
                // The arguments are wrapped in brackets and parsed as JSON:
                // "scan",true,"bc2:address" gives "true bc2:address".
                JSONArray call = new JSONArray("[" + script.substring(CALLBACK.length(), script.length() - 1) + "]");
                if (call.getString(0).equals(transactionId)) return call.getBoolean(1) + " " + call.getString(2);
            }
            Thread.sleep(25);
        }
        // Reached after 400 × 25 ms, about ten seconds, without a matching answer.
        throw new AssertionError("no answer for " + transactionId);
    }
}
