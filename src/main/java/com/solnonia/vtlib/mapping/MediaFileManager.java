/*
 * Builds Media records that point at local image files and downloads the image when the file is
 * missing. The two public create methods choose a directory: a "SolnoNia" folder under the public
 * Pictures directory, or FileUtils.dvirSignatureDir. createMedia then sets the path and copies the
 * local id of any record the repository already holds for that server id. downloadMedia later
 * fetches baseUrl followed by "/" and the server id, decodes the body as a bitmap and writes it to
 * that path.
 */
package com.solnonia.vtlib.mapping;

import android.accounts.Account;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.solnonia.vtlib.media.Media;
import com.solnonia.vtlib.network.OkHttpHelper;
import com.solnonia.vtlib.provider.contract.MediaAdapter;
import com.solnonia.vtlib.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import okhttp3.Call;
import okhttp3.Response;

public class MediaFileManager {
    private static final String logTag = MediaFileManager.class.getSimpleName();

    private final String baseUrl;
    private final OkHttpHelper apiClient;

    public MediaFileManager(String baseUrl, OkHttpHelper apiClient) {
        this.baseUrl = baseUrl;
        this.apiClient = apiClient;
    }

    public Media createPicturesMedia(MediaAdapter repository, long serverId, String
            fileName) {
        File mediaDir = new File(Environment.getExternalStoragePublicDirectory(Environment
                .DIRECTORY_PICTURES), "SolnoNia");

        return createMedia(mediaDir, repository, serverId, fileName);
    }

    /** The media record of a picture that the server names by id and file name (createPicturesMedia). */
    public Media loadMedia(MediaAdapter repository, long serverId, String fileName) {
        return createPicturesMedia(repository, serverId, fileName);
    }

    public Media createDvirSignatureMedia(MediaAdapter repository, long serverId, String
            fileName) {
        return createMedia(new File(FileUtils.dvirSignatureDir), repository, serverId, fileName);
    }

    private Media createMedia(File mediaDir, MediaAdapter repository, long serverId, String
            fileName) {

        // No file is touched here. Only the base name of fileName is kept, so "a/b/sig.png"
        // becomes the chosen directory plus "sig.png". When the repository already holds a record
        // for the server id, its local id is copied onto the new object.
        Media media = new Media();
        media.setUpdatedMillis(serverId);
        String baseName = new File(fileName).getName();
        media.setAbsolutePath(mediaDir.getPath() + File.separator + baseName);
        Media cached = (Media) repository.getByServerId(media.getServerId());

        if (cached != null) {
            media.setId(cached.getId());
        }

        return media;
    }
    public void downloadMedia(Media media, Account account) {
        downloadMedia(media, account, Bitmap.CompressFormat.JPEG);
    }

    /**
     * Fetch a bitmap from the server when it isn't stored locally yet.
     *
     * @param compressFormat Format the downloaded bitmap is saved in
     */
    public void downloadMedia(Media media, Account account,
                              Bitmap.CompressFormat compressFormat) {
        // Media without a path is skipped, and an existing file is never downloaded again.
        if (media.getAbsolutePath() == null)
            return;

        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inPreferredConfig = Bitmap.Config.ALPHA_8;

        File localFile = new File(media.getAbsolutePath());
        if (!localFile.exists()) {
            String url = baseUrl + "/" + media.getServerId();

            Call call = apiClient.newGetCall(account, url, null);
            Response response = null;

            try {
                // Only FileNotFoundException from opening the destination is caught and logged;
                // any other exception propagates, and the response is closed in the finally block
                // either way.
                response = apiClient.executeAndCheck(call);
                Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                saveBitmap(bitmap, localFile, compressFormat);
            } catch (FileNotFoundException ex) {
                Log.e(logTag, "Media file not found.", ex);
            } finally {
                FileUtils.closeQuietly(response);
            }
        }
    }

    private void saveBitmap(Bitmap bitmap, File dest, Bitmap.CompressFormat compressFormat) throws
            FileNotFoundException {
        // A body that fails to decode gives a null bitmap, and then nothing is written. The bitmap
        // is compressed at quality 100 and recycled afterwards, so it cannot be used once this
        // returns.
        if (bitmap != null) {
            FileOutputStream out = new FileOutputStream(dest);
            try {
                bitmap.compress(compressFormat, 100, out);
                bitmap.recycle();
            } finally {
                FileUtils.closeQuietly(out);
            }
        }
    }
}
