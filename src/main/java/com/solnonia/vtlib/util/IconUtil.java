package com.solnonia.vtlib.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.solnonia.vtlib.app.VtApplication;

/**
 * Loads the large icon of a notification from the app's drawables.
 */
public final class IconUtil {

    private IconUtil() {
    }

    // The first drawable that decodes to a bitmap; null when neither does
    public static Bitmap loadLargeIcon(int resId, int fallbackResId) {
        Resources resources = VtApplication.Companion.getInstance().getResources();
        Bitmap icon = BitmapFactory.decodeResource(resources, resId);
        if (icon == null) {
            icon = BitmapFactory.decodeResource(resources, fallbackResId);
        }
        return icon;
    }
}
