/*
 * Tests the background monitor through the bridge the page uses. They cover validation and storage
 * of the monitor settings, scheduling, stopping on wallet change or disable, notifying arrivals
 * against a local Electrum server stub, and the token guard. They also cover the bridge's direct
 * Electrum request over TLS. The ledger is handed to the stub, and tests append entries to it to
 * make funds arrive. Notifications are enabled before each test, because schedule needs them.
 */
package com.lorrotro.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;

import com.lorrotro.wallet.stubs.ElectrumServerStub;
import com.lorrotro.wallet.stubs.ElectrumServerStub.Entry;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class BackgroundMonitorTest extends BridgeTest {
    static final String HASH = "a".repeat(64), OTHER = "b".repeat(64), PAID = "1".repeat(64), NEW = "2".repeat(64);
    /**
     * The starting ledger pays 50,000,000 to HASH under txid PAID. A CopyOnWriteArrayList lets the
     * stub read the list while the test adds entries.
     */
    final List<Entry> ledger = new CopyOnWriteArrayList<>(List.of(new Entry(HASH, PAID, 100, 50_000_000)));

    @Before
    public void allowNotifications() throws Exception { enableNotifications(); }

    private void configure(String wallet, String label, String hashes, String balance, String endpoint) {
        // Every configuration passes PAID as the last known txid.
        bridge.configureBackgroundWallet(wallet, label, hashes, balance, PAID, endpoint);
    }

    private boolean scheduled() { return !activity.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty(); }

    @Test
    public void settingsValidatedStoredAndTokenKept() {
        String hashes = "[\"" + HASH + "\"]", endpoint = "wss://localhost:50004";
        configure("legacy", "Main", hashes, "50000000", endpoint);
        String token = prefs.getString("monitor_token", "");
        assertTrue(scheduled() && !token.isEmpty());
        configure("legacy", "Renamed", hashes, "7", endpoint);
        assertEquals(token, prefs.getString("monitor_token", ""));
        for (String[] rejected : new String[][] {{"legacy", "[\"xyz\"]", "7"}, {"legacy", "[\"" + HASH + "\",\"" + HASH + "\"]", "7"},
                {"legacy", hashes, "many"}, {"other", hashes, "7"}}) {
            configure(rejected[0], "Rejected", rejected[1], rejected[2], endpoint);
            assertEquals("Renamed", prefs.getString("monitor_label", ""));
        }
        configure("legacy", "Main", "[\"" + OTHER + "\"]", "0", endpoint);
        assertNotEquals(token, prefs.getString("monitor_token", ""));
        for (String refused : new String[] {"ws://localhost:50004", "wss://user@localhost:50004"}) {
            // A valid configure before each refused endpoint shows that the refusal also clears a
            // working setup: a plain ws URL and one with user info both unschedule the job and
            // drop the token.
            configure("legacy", "Main", hashes, "0", endpoint);
            configure("legacy", "Main", hashes, "0", refused);
            assertFalse(scheduled() || prefs.contains("monitor_token"));
        }
    }

    @Test
    public void otherWalletAndDisableStopMonitoring() {
        configure("legacy", "Main", "[\"" + HASH + "\"]", "0", "wss://localhost:50004");
        // Selecting another wallet cancels the job and clears its hashes; configuring the newly
        // selected wallet schedules it again.
        bridge.selectWallet("second");
        assertFalse(scheduled() || prefs.contains("monitor_hashes"));
        configure("second", "Second", "[\"" + HASH + "\"]", "0", "wss://localhost:50004");
        assertTrue(scheduled());
        bridge.disableBackgroundMonitor();
        assertFalse(scheduled() || prefs.contains("monitor_hashes"));
    }

    @Test
    public void jobNotifiesArrivedFundsOnce() throws Exception {
        try (ElectrumServerStub server = new ElectrumServerStub(() -> ledger)) {
            configure("legacy", "Main", "[\"" + HASH + "\",\"" + OTHER + "\"]", "50000000", server.wssEndpoint());
            runJob();
            assertEquals(0, notifications().size());
            ledger.add(new Entry(OTHER, NEW, 0, 25_000_000));
            runJob();
            runJob();
            assertEquals(1, notifications().size());
            assertEquals("Main", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Received 0.25000000 BC2", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
            assertEquals(75_000_000, prefs.getLong("monitor_balance", 0));
            assertEquals(NEW, prefs.getString("monitor_txid", ""));
        }
    }

    @Test
    public void jobKeepsValuesWhenTokenChangesDuringRun() throws Exception {
        ledger.add(new Entry(HASH, NEW, 0, 1_000));
        // The page reconfigures while the job waits for the server.
        try (ElectrumServerStub server = new ElectrumServerStub(() -> { prefs.edit().putString("monitor_token", "new").commit(); return ledger; })) {
            configure("legacy", "Main", "[\"" + HASH + "\"]", "50000000", server.wssEndpoint());
            runJob();
            assertEquals("new", prefs.getString("monitor_token", ""));
            // Although the ledger now holds 50,001,000 with NEW as its latest entry, the
            // configured values remain.
            assertEquals(50_000_000, prefs.getLong("monitor_balance", 0));
            assertEquals(PAID, prefs.getString("monitor_txid", ""));
        }
    }

    /** Starts the job as Android starts a job service, and waits until it reports that it finished. */
    private void runJob() throws Exception {
        BackgroundMonitorWorker service = Robolectric.setupService(BackgroundMonitorWorker.class);
        // Null parameters are enough, since the worker only hands them back to jobFinished.
        assertTrue(service.onStartJob(null));
        // Polls for up to 400 × 25 ms, about ten seconds.
        for (int wait = 0; wait < 400 && !shadowOf(service).getIsJobFinished(); wait++) Thread.sleep(25);
        assertTrue(shadowOf(service).getIsJobFinished());
    }

    private List<Notification> notifications() {
        return shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void electrumRequestOverTlsAndRefusals() throws Exception {
        try (ElectrumServerStub server = new ElectrumServerStub(() -> ledger)) {
            // Answers arrive as "ok value". Plain TCP is refused, a host with a space is invalid,
            // and a body that is not JSON fails on the TLS path.
            bridge.electrumRequest("localhost", server.tlsPort(), true,
                "{\"jsonrpc\":\"2.0\",\"id\":7,\"method\":\"blockchain.scripthash.get_balance\",\"params\":[\"" + HASH + "\"]}", "balance");
            assertEquals("true {\"jsonrpc\":\"2.0\",\"id\":7,\"result\":{\"confirmed\":50000000,\"unconfirmed\":0}}", answer("balance"));
            bridge.electrumRequest("localhost", server.tlsPort(), false, "{}", "plain");
            assertEquals("false Mainnet Electrum TCP requires TLS.", answer("plain"));
            bridge.electrumRequest("local host", server.tlsPort(), true, "{}", "host");
            assertEquals("false Invalid Electrum connection parameters.", answer("host"));
            bridge.electrumRequest("localhost", server.tlsPort(), true, "balance please", "json");
            assertTrue(answer("json").startsWith("false Electrum TCP/TLS failed: "));
        }
    }
}
