/*
 * Tests the activity and the bridge features it drives. The results of pickers, scanners and
 * permission requests are fed back through ShadowActivity.receiveResult, as Android returns them,
 * and the page's answers are read with BridgeTest.answer. Other checks cover the loaded page and
 * the notification channel created at start, rescheduling of a configured monitor on the next
 * start, and refused requests once the activity is destroyed. Exports are checked by reading back
 * the file the picker returned.
 */
package com.lorrotro.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.RejectedExecutionException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

public class MainActivityTest extends BridgeTest {
    @Test
    public void startLoadsPageRegistersBridgeAndClosesIt() throws Exception {
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertNotNull(bridge);
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel("bc2_transactions"));
        // A configured monitor is scheduled at the next start.
        enableNotifications();
        // After a configured monitor, the job is cancelled by hand; a second activity start must
        // schedule it again.
        bridge.configureBackgroundWallet("legacy", "Main", "[\"" + "a".repeat(64) + "\"]", "0", "", "wss://localhost:50004");
        activity.getSystemService(JobScheduler.class).cancelAll();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, activity.getSystemService(JobScheduler.class).getAllPendingJobs().size());
        controller.destroy();
        // Once the activity is destroyed, the closed bridge rejects further Electrum requests.
        assertThrows(RejectedExecutionException.class, () -> bridge.electrumRequest("localhost", 50002, true, "{}", "closed"));
    }

    @Test
    public void notificationPermissionRefusedThenGranted() throws Exception {
        bridge.requestNotifications("refused");
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        answerPermission(PackageManager.PERMISSION_DENIED);
        // A denial reaches the page as a refused answer.
        assertEquals("false Notification permission was not granted.", answer("refused"));
        bridge.requestNotifications("granted");
        // The permission is granted in the app before the dialog's answer, so the bridge's own
        // check also sees it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        answerPermission(PackageManager.PERMISSION_GRANTED);
        assertEquals("true enabled", answer("granted"));
        assertTrue(bridge.notificationsEnabled());
    }

    /** Answers the permission dialog as Android does, through the activity result of its request. */
    private void answerPermission(int result) {
        // Answers the started request with the permission names and results in the extras, the
        // form onRequestPermissionsResult is built from.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {Manifest.permission.POST_NOTIFICATIONS})
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
    }

    @Test
    public void cameraScanResultCancelAndNoScanner() throws Exception {
        bridge.scanQr("scan");
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "bc2:address"));
        assertEquals("true bc2:address", answer("scan"));
        bridge.scanQr("cancel");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("false QR scan cancelled.", answer("cancel"));
        // checkActivities(true) makes an intent that no app can handle throw
        // ActivityNotFoundException, which leads to the no-scanner answer.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        bridge.scanQr("none");
        assertEquals("false No QR scanner app is installed.", answer("none"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imageScanDecodesQrAndRejectsImageWithout() throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode("bc2:from-image", BarcodeFormat.QR_CODE, 200, 200);
        Bitmap code = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888), blank = code.copy(Bitmap.Config.ARGB_8888, true);
        blank.eraseColor(Color.WHITE);
        // Draws the QR matrix in black and white at full size; blank is an all-white copy with no
        // code.
        for (int x = 0; x < 200; x++) for (int y = 0; y < 200; y++) code.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
        assertEquals("true bc2:from-image", scanImage(code, "image"));
        assertEquals("false No QR code found in the image.", scanImage(blank, "blank"));
    }

    private String scanImage(Bitmap bitmap, String transactionId) throws Exception {
        // The PNG goes to the cache dir, and its file Uri becomes the picker's answer.
        File file = new File(activity.getCacheDir(), transactionId + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        bridge.scanQrImage(transactionId);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return answer(transactionId);
    }

    @Test
    public void csvReportSavedToPickedFileAndBadNameRefused() throws Exception {
        // The byte order mark and the content must come back unchanged as UTF-8; the second name
        // lacks the expected prefix and is refused.
        String csv = "\uFEFFDate (UTC+7),Amount\n2026-12-01,0.5\n";
        assertEquals("text/csv", saveExport(() -> bridge.saveReport("GoldWallet-history.csv", csv, "csv"), "GoldWallet-history.csv"));
        assertEquals("true saved", answer("csv"));
        assertEquals(csv, Files.readString(new File(activity.getCacheDir(), "export").toPath(), StandardCharsets.UTF_8));
        bridge.saveReport("history.csv", csv, "bad-name");
        assertEquals("false Invalid CSV report.", answer("bad-name"));
    }

    @Test
    public void publicAccountSavedAsJson() throws Exception {
        // The saved file keeps the zpub but drops the unknown "extra" field, and the picker type
        // is application/json.
        String zpub = "zpub" + "6".repeat(107), envelope = "{\"type\":\"goldwallet-public-account\",\"network\":\"bc2-mainnet\","
            + "\"path\":\"m/84'/0'/0'\",\"zpub\":\"" + zpub + "\",\"extra\":1}";
        assertEquals("application/json", saveExport(() -> bridge.savePublicWallet("GoldWallet-zpub-main.json", envelope, "json"), "GoldWallet-zpub-main.json"));
        assertEquals("true saved", answer("json"));
        String saved = Files.readString(new File(activity.getCacheDir(), "export").toPath());
        assertTrue(saved.contains(zpub) && !saved.contains("extra"));
    }

    /** Starts an export, checks the picker's title, answers it with a file and gives the picker's type. */
    private String saveExport(Runnable export, String title) {
        export.run();
        // The export must start a document create intent whose title is the suggested file name.
        Intent save = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        assertEquals(title, save.getStringExtra(Intent.EXTRA_TITLE));
        // Answering with a cache file lets the test read back what the bridge wrote.
        shadowOf(activity).receiveResult(save, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(activity.getCacheDir(), "export"))));
        return save.getType();
    }

    @Test
    public void connectRequestFromLinkHandedOverOnce() throws Exception {
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("bc2wallet:connect?origin=shop")));
        // The link reaches the page as a JSON-quoted string, and consuming hands it over once: the
        // second consume answers with an empty value.
        assertEquals("globalThis.__bc2ConnectRequest?.(\"bc2wallet:connect?origin=shop\")", shadowOf(webView).getLastEvaluatedJavascript());
        bridge.consumeConnectRequest("first");
        assertEquals("true bc2wallet:connect?origin=shop", answer("first"));
        bridge.consumeConnectRequest("second");
        assertEquals("true ", answer("second"));
    }

    @Test
    public void explorerAndUpdateLinksOpenOnlyTrustedOnes() throws Exception {
        // A root explorer URL opens nothing, while one with a transaction query is opened.
        bridge.openExternal("https://wallet-site.example/explorer/");
        assertNull(shadowOf(activity).getNextStartedActivity());
        bridge.openExternal("https://wallet-site.example/explorer?tx=ab");
        assertEquals("https://wallet-site.example/explorer?tx=ab", shadowOf(activity).getNextStartedActivity().getDataString());
        // An update link with a fragment is refused, and the plain release link is opened as a
        // VIEW intent.
        bridge.openUpdate("https://github.com/example-owner/GoldWallet/releases/tag/v1.2.3#notes", "fragment");
        assertEquals("false Untrusted update link.", answer("fragment"));
        bridge.openUpdate("https://github.com/example-owner/GoldWallet/releases/tag/v1.2.3", "release");
        assertEquals("true opened", answer("release"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void receivedNotificationPostedOnlyWhenEnabled() throws Exception {
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // Before notifications are enabled nothing is posted; afterwards the notification's tap
        // intent targets MainActivity.
        bridge.notifyReceived("Main", "Received 1 BC2");
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
        enableNotifications();
        bridge.notifyReceived("Main", "Received 1 BC2");
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Received 1 BC2", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
