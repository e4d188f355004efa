/*
 * Shows the wallet page in a WebView with JavaScript enabled and exposes a NativeBridge to it as
 * "BC2Native". Work the page cannot do itself starts here after a callback id is stored in the
 * bridge: the notification permission request, camera and image QR scans, and document saves. Each
 * result comes back through onRequestPermissionsResult or onActivityResult and goes to the
 * matching finish method of the bridge. bc2wallet links from the launch intent or later intents
 * become pending connect requests. The bridge is closed when the activity is destroyed.
 */
package com.lorrotro.wallet;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.InputStream;

public class MainActivity extends Activity {
    /**
     * Request codes tell the results apart in onActivityResult and onRequestPermissionsResult, so
     * they must stay distinct.
     */
    private static final int QR_SCAN = 1, QR_IMAGE = 2, REPORT_SAVE = 3, NOTIFICATION_PERMISSION = 4;
    private NativeBridge bridge;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // The bridge must exist before handleLink runs below, since a launch link is handed to it.
        bridge = new NativeBridge(this, webView);
        webView.addJavascriptInterface(bridge, "BC2Native");
        setContentView(webView);
        webView.loadUrl("file:///android_asset/index.html");
        // The launch intent is checked here; links that arrive while the activity is running come
        // through onNewIntent.
        handleLink(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleLink(intent);
    }

    // A bc2wallet: link that opened the app is a connect request for the page.
    private void handleLink(Intent intent) {
        Uri link = intent.getData();
        // Only VIEW intents whose data has the scheme bc2wallet pass, and the whole data string,
        // query included, is handed on.
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && link != null && "bc2wallet".equals(link.getScheme()))
            bridge.setPendingConnectRequest(intent.getDataString());
    }

    void requestNotificationPermission(String transactionId) {
        // The id is stored before the dialog opens, so the answer can be routed back to the page's
        // waiting call.
        bridge.setNotificationCallback(transactionId);
        requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // An empty result means the request was interrupted, which counts as refused.
        if (requestCode == NOTIFICATION_PERMISSION)
            bridge.finishNotificationPermission(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED);
    }

    void startQrScan(String transactionId) {
        bridge.setQrCallback(transactionId);
        // The camera scan is handed to a scanner app, which answers with SCAN_RESULT.
        Intent scan = new Intent("com.google.zxing.client.android.SCAN").putExtra("SCAN_MODE", "QR_CODE_MODE");
        // Without a scanner app the page gets an error answer at once instead of a cancel.
        try { startActivityForResult(scan, QR_SCAN); }
        catch (ActivityNotFoundException error) { bridge.finishQrError("No QR scanner app is installed."); }
    }

    void startQrImageScan(String transactionId) {
        bridge.setQrCallback(transactionId);
        // CATEGORY_OPENABLE limits the choice to content that can be opened as a stream, which
        // decodeQrImage needs.
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
        try { startActivityForResult(pick, QR_IMAGE); }
        catch (ActivityNotFoundException error) { bridge.finishQrError("No image picker is available."); }
    }

    /**
     * Defaults to the CSV type that reports use.
     */
    void startReportSave(String filename) { startReportSave(filename, "text/csv"); }

    void startReportSave(String filename, String mimeType) {
        // EXTRA_TITLE only suggests the file name; the user may change it in the picker.
        Intent save = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(mimeType)
            .putExtra(Intent.EXTRA_TITLE, filename);
        // Without a picker the export ends as cancelled, which frees the bridge's single export slot.
        try { startActivityForResult(save, REPORT_SAVE); } catch (ActivityNotFoundException error) { bridge.finishReportSave(null); }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Null stands for a cancelled scan or save in each of the bridge's finish methods.
        boolean ok = resultCode == RESULT_OK && data != null;
        if (requestCode == QR_SCAN) bridge.finishQrScan(ok ? data.getStringExtra("SCAN_RESULT") : null);
        else if (requestCode == QR_IMAGE && (!ok || data.getData() == null)) bridge.finishQrScan(null);
        else if (requestCode == QR_IMAGE) decodeQrImage(data.getData());
        else if (requestCode == REPORT_SAVE) bridge.finishReportSave(ok ? data.getData() : null);
    }

    /**
     * Loads the whole image as ARGB ints (width × height of them) and decodes one QR code. A
     * missing code gets its own message, and any other failure, such as a Uri that cannot be
     * opened, gets the generic one.
     */
    private void decodeQrImage(Uri image) {
        try (InputStream in = getContentResolver().openInputStream(image)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // BitmapFactory returns null for data it cannot decode; the throw routes that case to
            // the generic message.
            if (bitmap == null) throw new IllegalArgumentException("not an image");
            int width = bitmap.getWidth(), height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            // The stride equals the width, so the rows lie packed one after another in the array.
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            bridge.finishQrScan(new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(width, height, pixels)))).getText());
        } catch (NotFoundException error) {
            bridge.finishQrError("No QR code found in the image.");
        } catch (Exception error) {
            bridge.finishQrError("Unable to read the QR image.");
        }
    }

    @Override
    protected void onDestroy() {
        // Closing the bridge first makes it refuse later requests; MainActivityTest sees this as a
        // RejectedExecutionException.
        bridge.close();
        super.onDestroy();
    }
}
