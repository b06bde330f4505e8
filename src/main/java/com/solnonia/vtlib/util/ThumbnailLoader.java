/*
 * Decodes a media file's image into a thumbnail and rotates it on the AsyncTask background thread.
 * It then hands the thumbnail, the media and the target view to a listener on the UI thread. The
 * view is held weakly and its id captured at construction, so a result is delivered only while
 * that view still exists and still has the same id.
 */
package com.solnonia.vtlib.util;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.solnonia.vtlib.media.Media;
import com.solnonia.vtlib.media.MediaUtils;

import java.lang.ref.WeakReference;

/**
 * Loads a bitmap thumbnail off the UI thread.
 */
public class ThumbnailLoader extends AsyncTask<Long, Void, Bitmap> {
    private WeakReference<ImageView> imageRef;
    private Media media;
    private int viewId;
    private ThumbnailListener listener;

    @Override
    protected Bitmap doInBackground(Long... params) {
        return loadBitmap(params);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        showBitmap(bitmap);
    }

    public ThumbnailLoader(Media media, ImageView imageView) {
        imageRef = new WeakReference<>(imageView);
        viewId = imageView.getId();
        this.media = media;
    }

    public void setListener(ThumbnailListener listener) {
        this.listener = listener;
    }

    protected Bitmap loadBitmap(Long... params) {
        int degreesRotation = MediaUtils.getRotationDegrees(media);
        // Passed to decodeSampledBitmap as the target size. Rotation to the media's orientation is
        // applied afterwards, to the already decoded thumbnail.
        int thumbsize = 200;
        Bitmap bitmap = MediaUtils.decodeSampledBitmap(media.getAbsolutePath(), thumbsize);
        bitmap = MediaUtils.rotateBitmap(bitmap, degreesRotation);
        return bitmap;
    }

    protected void showBitmap(Bitmap bitmap) {
        super.onPostExecute(bitmap);

        // Without a listener nothing is shown, because this class never puts the bitmap on the
        // view itself.
        if (imageRef != null && imageRef.get() != null && viewId == imageRef.get().getId()) {
            if (listener != null)
                listener.onThumbnailLoaded(bitmap, media, imageRef.get());
        }
    }

    public interface ThumbnailListener {
        void onThumbnailLoaded(Bitmap bitmap, Media media, ImageView imageView);
    }
}
