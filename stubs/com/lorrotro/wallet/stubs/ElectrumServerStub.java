// Stand-in for an Electrum server, for tests: newline-delimited JSON-RPC over TLS and the same over wss, on
// localhost. It answers from the ledger its caller gives, asked anew for every request, so the ledger may change.
package com.lorrotro.wallet.stubs;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.function.Supplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ElectrumServerStub implements AutoCloseable {
    /** One ledger line: value in satoshis paid to scripthash by tx_hash; height 0 or below is in the mempool. */
    public record Entry(String scripthash, String txHash, int height, long value) {}

    private final Supplier<List<Entry>> ledger;
    private final ServerSocket tls;
    private final WebSocketServer wss;

    public ElectrumServerStub(Supplier<List<Entry>> ledger) throws Exception {
        this.ledger = ledger;
        // The key store that the build made for localhost is also the test JVM's trust store.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) { keys.load(in, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        tls = context.getServerSocketFactory().createServerSocket(0, 8, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "electrum-stub-tls");
        acceptor.setDaemon(true);
        acceptor.start();
        wss = new WebSocketServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0)) {
            @Override public void onMessage(WebSocket socket, String message) { socket.send(answer(message)); }
            @Override public void onOpen(WebSocket socket, ClientHandshake handshake) {}
            @Override public void onClose(WebSocket socket, int code, String reason, boolean remote) {}
            @Override public void onError(WebSocket socket, Exception error) {}
            @Override public void onStart() {}
        };
        wss.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(context));
        wss.start();
        while (wss.getPort() == 0) Thread.sleep(10);
    }

    public int tlsPort() { return tls.getLocalPort(); }

    public String wssEndpoint() { return "wss://localhost:" + wss.getPort(); }

    private void accept() {
        while (!tls.isClosed()) {
            try {
                Socket socket = tls.accept();
                new Thread(() -> serve(socket)).start();
            } catch (Exception closed) { return; }
        }
    }

    private void serve(Socket socket) {
        try (socket; BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            OutputStream out = socket.getOutputStream();
            for (String line; (line = in.readLine()) != null; out.flush()) out.write((answer(line) + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (Exception dropped) {}
    }

    private String answer(String line) {
        try { return reply(line); } catch (JSONException error) {
            return "{\"jsonrpc\":\"2.0\",\"id\":null,\"error\":{\"code\":-32700,\"message\":\"parse error\"}}";
        }
    }

    private String reply(String line) throws JSONException {
        // A batch request, which is a JSON array, fails here as a parse error, whereas Electrum
        // servers answer batches.
        JSONObject request = new JSONObject(line), reply = new JSONObject().put("jsonrpc", "2.0").put("id", request.opt("id"));
        String method = request.optString("method");
        String scripthash = request.optJSONArray("params") == null ? "" : request.optJSONArray("params").optString(0);
        long confirmed = 0, unconfirmed = 0;
        JSONArray history = new JSONArray();
        for (Entry entry : ledger.get()) {
            if (!entry.scripthash().equals(scripthash)) continue;
            if (entry.height() > 0) confirmed += entry.value(); else unconfirmed += entry.value();
            // History keeps ledger order and its mempool entries carry no fee, while Electrum
            // servers list mempool transactions last, each with its fee.
            history.put(new JSONObject().put("tx_hash", entry.txHash()).put("height", entry.height()));
        }
        switch (method) {
            case "blockchain.scripthash.get_balance":
                return reply.put("result", new JSONObject().put("confirmed", confirmed).put("unconfirmed", unconfirmed)).toString();
            case "blockchain.scripthash.get_history": return reply.put("result", history).toString();
            // Only the two scripthash methods are answered; calls such as server.version or
            // server.ping, which Electrum servers support, get a method-not-found error.
            default: return reply.put("error", new JSONObject().put("code", -32601).put("message", "unknown method " + method)).toString();
        }
    }

    @Override
    public void close() throws Exception {
        tls.close();
        wss.stop(1000);
    }
}
