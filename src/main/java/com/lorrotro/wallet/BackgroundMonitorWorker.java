/*
 * Runs a periodic background job that checks the stored script hashes on the stored server and
 * posts a notification when funds arrive. schedule and disable manage the job and the "monitor_"
 * preference keys. onStartJob runs check on a worker thread. check sums the balances across all
 * hashes and finds the newest transaction. It notifies only when that transaction id differs from
 * the stored one and the total has grown. Electrum sends one JSON-RPC request at a time and takes
 * replies from a queue that the socket's callback thread fills. Results are stored back only if
 * the monitor token still matches the one read at the start.
 */
package com.lorrotro.wallet;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONObject;

/** Checks the monitored wallet's script hashes on its Electrum server and notifies when funds arrive. */
public class BackgroundMonitorWorker extends JobService {
    /**
     * The one id shared by schedule and disable, so a second schedule replaces the job and cancel
     * removes it.
     */
    private static final int JOB_ID = 1;

    static void schedule(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(NativeBridge.PREFS, Context.MODE_PRIVATE);
        // The same test as NativeBridge.notificationsEnabled: a monitor that cannot notify has no use.
        boolean permission = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED;
        // A failed condition returns without cancelling a job that is already scheduled; only
        // disable cancels it.
        if (!permission || !prefs.getBoolean(NativeBridge.NOTIFICATIONS, false) || !prefs.contains("monitor_token")) return;
        // Scheduling the same id again replaces the job, so every launch and setting change may call this.
        context.getSystemService(JobScheduler.class).schedule(new JobInfo.Builder(JOB_ID,
            new ComponentName(context, BackgroundMonitorWorker.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(TimeUnit.MINUTES.toMillis(15)).build());
    }

    /**
     * Removes every "monitor_" key, the token among them, so a later schedule call returns early
     * until the page configures the monitor again.
     */
    static void disable(Context context) {
        context.getSystemService(JobScheduler.class).cancel(JOB_ID);
        SharedPreferences prefs = context.getSharedPreferences(NativeBridge.PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The keys come from a snapshot taken by getAll, and all removals are committed together
        // by the single apply below.
        for (String key : prefs.getAll().keySet()) if (key.startsWith("monitor_")) editor.remove(key);
        editor.apply();
    }

    @Override
    public boolean onStartJob(JobParameters parameters) {
        // The network is not allowed on the main thread. A failed check waits for the next period.
        new Thread(() -> { check(); jobFinished(parameters, false); }).start();
        // Returning true tells the scheduler the work goes on in the thread until jobFinished;
        // passing false there asks for no retry, so the next period is the next attempt.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) { return false; }

    private void check() {
        SharedPreferences prefs = getSharedPreferences(NativeBridge.PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString("monitor_token", null), endpoint = prefs.getString("monitor_endpoint", null);
        // After disable both keys are gone, so the job does nothing and opens no connection.
        if (token == null || endpoint == null) return;
        // A missing stored balance counts as zero.
        long known = prefs.getLong("monitor_balance", 0);
        Electrum electrum = new Electrum(URI.create(endpoint));
        // Any exception in here is swallowed, whether from a timeout, an error reply or malformed
        // JSON, and the stored values stay as they were; the finally block closes the socket on
        // every path, including the early return.
        try {
            if (!electrum.connectBlocking(10, TimeUnit.SECONDS)) return;
            // An empty or missing list gives a balance of 0 and an empty latest id.
            JSONArray hashes = new JSONArray(prefs.getString("monitor_hashes", "[]"));
            // latestHeight starts at the lowest long, so the first history entry always becomes
            // the latest.
            long balance = 0, latestHeight = Long.MIN_VALUE; String latest = "";
            for (int item = 0; item < hashes.length(); item++) {
                JSONObject funds = (JSONObject) electrum.call("blockchain.scripthash.get_balance", hashes.getString(item));
                // Example: 50,000,000 confirmed on one hash plus 25,000,000 unconfirmed on another
                // gives 75,000,000.
                balance += funds.getLong("confirmed") + funds.getLong("unconfirmed");
                JSONArray history = (JSONArray) electrum.call("blockchain.scripthash.get_history", hashes.getString(item));
                for (int entry = 0; entry < history.length(); entry++) {
                    // Mempool entries (height 0 or -1) are newer than any block.
                    long height = history.getJSONObject(entry).getLong("height");
                    if (height <= 0) height = Long.MAX_VALUE;
                    // With >= a tie goes to the entry seen later, across hashes as well, so among
                    // several mempool entries the last one read wins.
                    if (height >= latestHeight) { latestHeight = height; latest = history.getJSONObject(entry).getString("tx_hash"); }
                }
            }
            // The amount notified is the growth, e.g. 75,000,000 - 50,000,000 = 25,000,000. A new
            // txid with a lower balance posts nothing but is still stored, and so is a higher
            // balance under the same txid.
            if (!latest.equals(prefs.getString("monitor_txid", "")) && balance > known) notifyReceived(prefs.getString("monitor_label", ""), balance - known);
            // A token changed since the start means the page configured other hashes or another
            // wallet meanwhile, and these results would overwrite its values.
            if (token.equals(prefs.getString("monitor_token", null)))
                prefs.edit().putLong("monitor_balance", balance).putString("monitor_txid", latest).apply();
        } catch (Exception ignored) {
        } finally { electrum.close(); }
    }

    private void notifyReceived(String label, long satoshis) {
        // SINGLE_TOP sends the tap to onNewIntent of a MainActivity that is already on top,
        // instead of stacking a new one.
        Intent launch = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent open = PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // valueOf(satoshis, 8) moves the point eight places, so 25,000,000 shows as 0.25000000;
        // toPlainString keeps it out of exponent form.
        Notification notification = new Notification.Builder(this, NativeBridge.CHANNEL).setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(label).setContentText("Received " + BigDecimal.valueOf(satoshis, 8).toPlainString() + " BC2")
            .setContentIntent(open).setAutoCancel(true).build();
        // The id comes from the millisecond clock, so notices posted in different milliseconds do
        // not replace one another.
        getSystemService(NotificationManager.class).notify((int) System.currentTimeMillis(), notification);
    }

    /** JSON-RPC 2.0 over a WebSocket, one request at a time, one message a frame. */
    private static final class Electrum extends WebSocketClient {
        /**
         * onMessage fills this unbounded queue on the socket thread, and call drains it on the job
         * thread.
         */
        private final BlockingQueue<String> replies = new LinkedBlockingQueue<>();
        /**
         * Incremented before each send, so the first request carries id 1 and a reply is matched
         * to the latest request only.
         */
        private int id;

        Electrum(URI endpoint) { super(endpoint); }

        /**
         * Each wait for a message lasts up to 12 seconds, and a skipped message starts a new wait.
         * The result is whatever JSON value "result" holds, so callers cast it to the shape they
         * expect.
         */
        Object call(String method, String scripthash) throws Exception {
            send(new JSONObject().put("jsonrpc", "2.0").put("id", ++id).put("method", method)
                .put("params", new JSONArray().put(scripthash)).toString());
            while (true) {
                String message = replies.poll(12, TimeUnit.SECONDS);
                if (message == null) throw new IOException("Electrum did not answer " + method);
                JSONObject reply = new JSONObject(message);
                // Anything that is not the answer to this request, such as a server notice, is skipped.
                if (reply.optInt("id", -1) != id) continue;
                // An error reply becomes an IOException, which ends check without storing
                // anything.
                if (reply.has("error")) throw new IOException(reply.get("error").toString());
                return reply.get("result");
            }
        }

        /**
         * Close and error events are not reported; a dropped connection shows up as a timeout in
         * call.
         */
        @Override public void onOpen(ServerHandshake handshake) {}
        @Override public void onMessage(String message) { replies.add(message); }
        @Override public void onClose(int code, String reason, boolean remote) {}
        @Override public void onError(Exception error) {}
    }
}
