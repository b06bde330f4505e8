/*
 * Image file helpers for the media screens. They build an output location for a camera capture,
 * map its uri back to a file path, read the EXIF rotation, decode bitmaps at reduced size, rotate
 * them, and rewrite a captured photo on a background task. A capture typically goes
 * createOutputMediaUri, camera, getPath, then saveImageAsync. That last step decodes the photo at
 * about 1.2 million pixels, turns it upright, writes it back as JPEG over the same file and then
 * notifies the listener.
 */
package com.solnonia.vtlib.media;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.solnonia.vtlib.permission.Permission;
import com.solnonia.vtlib.permission.PermissionManager;
import com.solnonia.vtlib.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class MediaUtils {
    private static String TAG = MediaUtils.class.getName();

    /**
     * Returns a bitmap sampled down by a whole-number factor, or null if the file's size cannot be
     * read. Example: a 4000x3000 photo with maxLength 200 gets inSampleSize 4000 / 200 = 20.
     */
    public static Bitmap decodeSampledBitmap(String uriPath, int maxLength) {
        File file = new File(uriPath);

        // First decode with inJustDecodeBounds=true to check dimensions
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);

        // Bounds of -1 mean the file could not be decoded, as when it is missing or not an image.
        if (options.outWidth != -1 && options.outHeight != -1) {
            // Determine which dimension is larger
            int originalSize = (options.outHeight > options.outWidth) ? options.outHeight : options.outWidth;

            // Calculate inSampleSize
            options.inSampleSize = originalSize / maxLength;

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;

            return BitmapFactory.decodeFile(file.getPath(), options);
        }

        return null;
    }

    /**
     * True only when the name is non-empty and the file existed and was deleted; a null or empty
     * name gives false without touching the file system.
     */
    public static boolean deleteFileAtPath(String filename) {
        if (!TextUtils.isEmpty(filename)) {
            File localFile = new File(filename);
            if (localFile.exists() && localFile.delete()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null when the folder cannot be created, and the activity then shows an error. Otherwise the
     * uri may be a file or a content uri; getPath turns either back into this path.
     */
    public static Uri createOutputMediaUri(Context context, MediaFileType type) {
        String fileName = createOutputFile(type);
        if (fileName == null) {
            return null;
        }
        return FileUtils.getFileUri(context, new File(fileName));
    }

    /**
     * The file an output uri of createOutputMediaUri stands for: a file uri's own path, or for the
     * FileProvider's content uri the file of that name in the folder createOutputFile writes to.
     */
    public static String getPath(Uri uri) {
        return ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) ? new File(getMediaStorageDir(), uri.getLastPathSegment()).getPath() : uri.getPath();
    }

    /**
     * Shared by createOutputFile and getPath so both resolve names against the same folder.
     */
    private static File getMediaStorageDir() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "SolnoNia");
    }

    /**
     * Builds a path under the public Pictures/SolnoNia directory, creating the directory if
     * needed; returns null if it cannot be created. The name is IMG_ or VID_ plus the time to the
     * second, so two captures in the same second get the same name. The file itself is not created
     * here.
     */
    private static String createOutputFile(MediaFileType type) {

        File mediaStorageDir = getMediaStorageDir();

        String uri;

        if (!mediaStorageDir.exists()) {
            // A failure here returns null up through createOutputMediaUri.
            if (!mediaStorageDir.mkdirs()) {
                Log.e(TAG + ".getOutputMediaFileName", "failed to create directory");
                return null;
            }
        }

        DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd-HH.mm.ss");
        String timeStamp = fmt.print(DateTime.now());

        // Any other type, i.e. VIDEO, gets VID_ and .mp4.
        if (type == MediaFileType.IMAGE) {
            uri =  mediaStorageDir.getPath() + File.separator
                    + "IMG_" + timeStamp + ".jpg";
        } else {
            uri =  mediaStorageDir.getPath() + File.separator
                    + "VID_" + timeStamp + ".mp4";
        }

        return uri;
    }

    /**
     * Maps the EXIF orientation tag to the degrees rotateBitmap expects. Flipped or transposed
     * orientations, a missing tag and a read error all give 0.
     */
    public static int getRotationDegrees(Media media) {
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        int rotation = 0;

        try {
            ExifInterface exif = new ExifInterface(media.getAbsolutePath());
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
                default:
                    break;
            }
        } catch (IOException ex) {
            Log.e(MediaUtils.class.getSimpleName(), "Error getting rotation", ex);

        }

        return rotation;
    }

    /**
     * Decodes the photo at about 1.2 million pixels: first a coarse inSampleSize decode, then a
     * filtered scale to that count that keeps the aspect ratio. Images already at or under the
     * count are decoded as they are.
     */
    public static Bitmap decodeScaledBitmap(Media media) {
        // scale the image down to about 1.2 million pixels to prevent OOM exceptions
        Bitmap result;

        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(media.getAbsolutePath(), bmOptions);

        // Desired pixel count
        double quality = 1.2e6;

        int sampleSize = 1;
        // An unreadable file reports -1 for both sides, a product of 1, so it skips the loop and
        // the plain decode below returns null.
        double bitmapSize = bmOptions.outWidth * bmOptions.outHeight * (1 / Math.pow(sampleSize, 2));
        // Finds the smallest sample size that brings the pixel count to 1.2 million or under.
        // Example: 4000x3000 (12 million) gives 3 million at 2, about 1.33 million at 3 and
        // 750,000 at 4, so the loop stops at 4.
        while (bitmapSize > quality) {
            sampleSize++;
            bitmapSize = bmOptions.outWidth * bmOptions.outHeight * (1 / Math.pow(sampleSize, 2));
        }

        // Resize to desired quality
        if (sampleSize > 1) {
            // Steps back one (to 3 in the example) so the sampled image stays above the target and
            // the final scale shrinks it rather than enlarging it.
            sampleSize--;
            // Decode with inSampleSize
            BitmapFactory.Options scaledBM = new BitmapFactory.Options();
            scaledBM.inSampleSize = sampleSize;
            Bitmap bitmapToScale = BitmapFactory.decodeFile(media.getAbsolutePath(), scaledBM);
            // Target height that keeps the aspect ratio at the desired pixel count
            Double sampledHeight = Math.sqrt(quality / ((double) bitmapToScale.getWidth() / bitmapToScale.getHeight()));
            // Height is sqrt(target / (width / height)) and width follows from the ratio. A 4:3
            // image comes out about 1264 wide and 948 high, close to 1.2 million pixels.
            result = Bitmap.createScaledBitmap(bitmapToScale, (int) (sampledHeight / bitmapToScale.getHeight() * bitmapToScale.getWidth()), sampledHeight.intValue(), true);
            // The intermediate bitmap is freed at once, since only the scaled copy is returned.
            bitmapToScale.recycle();
            System.gc();
        } else {
            // Resize is not needed
            result = BitmapFactory.decodeFile(media.getAbsolutePath());
        }

        return result;
    }

    /**
     * Rotates about the centre into a new bitmap sized to the rotated bounds and recycles the
     * source, so callers must use only the returned bitmap. Zero degrees or a null source return
     * the input untouched.
     */
    public static Bitmap rotateBitmap(Bitmap src, int degrees) {
        if (degrees != 0 && src != null) {
            Matrix m = new Matrix();
            m.setRotate(degrees, (float) src.getWidth() / 2, (float) src.getHeight() / 2);

            try {
                Bitmap rotatedBitmap = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m,
                        true);
                // createBitmap can return the source itself, which must not be recycled.
                if (src != rotatedBitmap) {
                    src.recycle();
                    src = rotatedBitmap;
                }
            } catch (OutOfMemoryError err) {
                throw err;
            }
        }

        return src;
    }

    /**
     * Without storage permission no task starts, and the listener is never called.
     */
    public static void saveImageAsync(Media media, Context context) {
        if (PermissionManager.hasPermission(context, Permission.Storage)) {
            new SaveImageTask().execute(media, context);
        }
    }

    public static enum MediaFileType {IMAGE, VIDEO}

    /**
     * status is -1 once a decoded bitmap has gone to the write step, and 0 when the task was
     * cancelled before starting or decoding failed.
     */
    public interface ImageSaveListener {
        void onImageSaved(int status);
    }

    /**
     * The context passed in is notified only if it implements ImageSaveListener, with the status,
     * so a listener also learns of a failed save. onPostExecute runs on the main thread.
     */
    private static class SaveImageTask extends AsyncTask<Object, Void, Integer> {
        private Exception exception;
        /**
         * Set in the background step and read later in onPostExecute.
         */
        private Context context;

        @Override
        protected Integer doInBackground(Object... params) {
            return compressAndSave(params);
        }

        @Override
        protected void onPostExecute(Integer status) {
            notifyListener(status);
        }

        /**
         * args are the Media, then the Context, in the order saveImageAsync passes them. Rotation
         * is read from the original file before it is overwritten, and the image is rewritten
         * upright as JPEG at quality 50 over the same path.
         */
        protected Integer compressAndSave(Object... args) {
            Media media = (Media) args[0];
            context = (Context) args[1];

            if (isCancelled()) { return 0; }

            int rotation = getRotationDegrees(media);
            Bitmap image = decodeScaledBitmap(media);
            image = rotateBitmap(image, rotation);

            if (image == null) {
                return 0;
            } else {
                try {
                    ContentResolver resolver = context.getContentResolver();
                    // The file uri is built from the absolute path, so the target is the file
                    // getPath resolved from the capture uri.
                    OutputStream imageFileOS = resolver.openOutputStream(Uri.fromFile(new File(media.getAbsolutePath())));
                    image.compress(Bitmap.CompressFormat.JPEG, 50, imageFileOS);
                    imageFileOS.close();
                } catch (IOException ex) {
                    exception = ex;
                }
                return -1;
            }
        }

        protected void notifyListener(Integer status) {
            if (this.context != null && this.context instanceof ImageSaveListener) {
                ((ImageSaveListener) this.context).onImageSaved(status);
            }
        }
    }
}
