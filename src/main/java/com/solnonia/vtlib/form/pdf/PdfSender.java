/*
 * Sends PDF report requests to a server and offers helpers to encode images for them. sendAndSave
 * posts XML to the host and path given at construction and streams the response body into a file
 * under storageDir, returning -1 on success; postPdf sends the same request but returns the
 * response text. Each request carries the account name and a cookie header built by OkHttpHelper,
 * and runs on its PDF client. The static helpers capture a view as a bitmap and turn a bitmap into
 * Base64 PNG text, optionally center-cropped to 250 by 250.
 */
package com.solnonia.vtlib.form.pdf;

import android.accounts.Account;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.solnonia.vtlib.crashreports.CrashLogger;
import com.solnonia.vtlib.network.OkHttpHelper;
import com.solnonia.vtlib.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class PdfSender {

    private static final String TAG = PdfSender.class.getSimpleName();
    private final OkHttpHelper client;
    private final String url;
    private final String host;
    private final String path;
    private final String storageDir;
    private final String uploadPath;

    public PdfSender(
            OkHttpHelper client, String host, String path, String uploadPath, String storageDir
    ) {
        this.client = client;
        this.host = host;
        this.path = path;
        this.uploadPath = uploadPath;
        this.storageDir = storageDir;

        // getUrl reports this fixed http form; the requests below build their own URL with the
        // scheme taken from the client.
        url = "http://" + host + "/" + path;
    }


    public static Bitmap captureBitmap(View view) {
        // Enabling the drawing cache makes getDrawingCache return the view's rendered content; the
        // bitmap is copied before the cache is destroyed, so the result stays valid.
        view.setDrawingCacheEnabled(true);
        Bitmap b = Bitmap.createBitmap(view.getDrawingCache());
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, baos);
        view.destroyDrawingCache();
        return b;
    }


    public static String bitmapToBase64(Bitmap bmp, Boolean resize) {
        String base64 = "";

        // A null bitmap yields an empty string.
        if (bmp != null) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            Bitmap newBmp;
            if (resize) {
                // Resizing crops a centered square and scales it to 250 by 250, so proportions are
                // kept and edges are cut.
                newBmp = scaleBitmap(bmp, 250, 250);
            } else {
                newBmp = bmp;
            }
            newBmp.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            // Base64.DEFAULT inserts line breaks into long output.
            base64 = Base64.encodeToString(byteArray, Base64.DEFAULT);
        }

        return base64;
    }


    private static Bitmap scaleBitmap(Bitmap srcBmp, int width, int height) {
        Rect src = centerCropRect(srcBmp.getWidth(), srcBmp.getHeight(), width, height);
        Rect dst = new Rect(0, 0, width, height);

        Bitmap output = Bitmap.createBitmap(dst.width(), dst.height(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(output);
        // Bitmap filtering smooths the scaled image.
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

        canvas.drawBitmap(srcBmp, src, dst, paint);

        return output;
    }


    private static Rect centerCropRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight) {

        // Picks the largest centered source rectangle with the destination's aspect ratio.
        // Example: 1000 by 500 into 250 by 250 gives ratios 2 against 1, so cropWidth is 500,
        // leftX is 250, and the rectangle runs from 250,0 to 750,500.
        float targetAr = (float) dstWidth / dstHeight;
        float ar = (float) srcWidth / srcHeight;

        Rect src;

        if (ar > targetAr) {
            // Source image is wider. Crop the sides
            int cropWidth = (int) (srcHeight * targetAr);
            int leftX = (srcWidth - cropWidth) / 2;
            src = new Rect(leftX, 0, leftX + cropWidth, srcHeight);
        } else {
            // Source image is taller. Crop top and bottom
            int cropHeight = (int) ((float) srcWidth / targetAr);
            // Example: 400 by 800 into a square gives cropHeight 400 and leftY 200, keeping rows
            // 200 to 600.
            int leftY = (srcHeight - cropHeight) / 2;
            src = new Rect(0, leftY, srcWidth, leftY + cropHeight);
        }

        return src;
    }


    public String postPdf(Account activeAccount, String data) throws IOException {
        // Empty or null data sends nothing and returns null.
        if (TextUtils.isEmpty(data)) {
            return null;
        }

        // The scheme is the server setting's, as for the app's other API calls.
        HttpUrl cookieUrl = new HttpUrl.Builder().scheme(client.buildUrl(path, null).scheme()).host(host).addPathSegments(path).build();

        // vt-account names the account, and the cookie header is built by the client for that same
        // account.
        Request request = new Request.Builder()
                .url(cookieUrl)
                .post(RequestBody.create(OkHttpHelper.Companion.getXmlMediaType(), data))
                .addHeader("vt-account", activeAccount.name)
                .addHeader("Cookie", client.buildCookieHeader(activeAccount))
                .build();

        Response httpResponse = client.executeWithPdfClient(request);
        // The response body is read whole as text and trimmed.
        return httpResponse.body().string().trim();
    }


    public int sendAndSave(Account activeAccount, String data, String outputPath)
        throws FileNotFoundException {

        // Empty or null data returns 0, which DvirPdfFragment treats as a failed generation.
        if (TextUtils.isEmpty(data)) {
            return 0;
        }

        // The scheme is the server setting's, as for the app's other API calls.
        HttpUrl cookieUrl = new HttpUrl.Builder().scheme(client.buildUrl(path, null).scheme()).host(host).addPathSegments(path).build();

        Request request = new Request.Builder()
                .url(cookieUrl)
                .post(RequestBody.create(OkHttpHelper.Companion.getXmlMediaType(), data))
                .addHeader("vt-account", activeAccount.name)
                .addHeader("Cookie", client.buildCookieHeader(activeAccount))
                .build();

        Response httpResponse = null;

        try {
            httpResponse = client.executeWithPdfClient(request);
            // The body is streamed straight to disk rather than held in memory.
            writeToFile(httpResponse.body().byteStream(), outputPath);
        } finally {
            // Runs whether or not the write succeeded, releasing the response.
            FileUtils.closeQuietly(httpResponse);
        }

        // -1 signals success to the caller
        return -1;
    }


    public String getUrl() {
        return url;
    }


    public String getUploadPath() {
        return uploadPath;
    }


    /** The about text handed in at construction, which the PDF reports print as their copyright line. */
    public String getCopyright() {
        return uploadPath;
    }


    private void writeToFile(InputStream source, String fileName) throws FileNotFoundException {
        try {
            int bytesRead;
            byte[] buffer = new byte[1024];

            // fileName is resolved under storageDir and may include subfolders; the parent
            // directory is created if missing.
            File file = new File(storageDir, fileName);

            File folder = file.getParentFile();
            // A failed mkdirs is only logged; the write still goes ahead.
            if (!folder.exists() && !folder.mkdirs()) {
                String message = "failed to create storage directory";
                Log.e(TAG, message);
                CrashLogger.logMessage(TAG, message);
            }

            FileOutputStream outputStream = new FileOutputStream(file);

            try {
                // Copies in 1024-byte chunks until read returns zero or less.
                while ((bytesRead = source.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, bytesRead);
                }
            } finally {
                outputStream.close();
            }
        } catch (Throwable t) {
            // Rethrows any failure, checked or not, unchanged to the caller.
            throw sneakyThrow(t);
        }
    }


    // Rethrows any exception, including checked ones, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
