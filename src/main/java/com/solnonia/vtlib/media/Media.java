/*
 * A photo or video attached to a record, held as the file path resolved from its capture uri plus
 * the id of the record it belongs to. Setters return this so calls can be chained.
 */
package com.solnonia.vtlib.media;

import android.net.Uri;

import com.solnonia.vtlib.model.impl.Model;

public class Media extends Model {
    /**
     * New media count as photos unless a type is given; the single-uri constructor keeps PHOTO and
     * leaves modelReferenceId at 0.
     */
    private VtMediaType type = VtMediaType.PHOTO;
    private long modelReferenceId;

    public enum VtMediaType {PHOTO, VIDEO}

    private String absolutePath;

    public Media() { /* Do Nothing */ }

    public Media(long modelReferenceId, Uri mediaUri, VtMediaType type) {
        this.modelReferenceId = modelReferenceId;
        this.absolutePath = MediaUtils.getPath(mediaUri);
        this.type = type;
    }

    public Media(Uri mediaUri) {
        this.absolutePath = MediaUtils.getPath(mediaUri);
    }

    public String getAbsolutePath() {
        return absolutePath;
    }

    public Media setAbsolutePath(String absolutePath) {
        this.absolutePath = absolutePath;
        return this;
    }

    public String getFileName() {
        // Text after the last slash, e.g. /a/b/IMG_1.jpg gives IMG_1.jpg; a path with no slash
        // comes back whole, since lastIndexOf returns -1. A path must have been set first.
        return absolutePath.substring(absolutePath.lastIndexOf("/") + 1);
    }

    public long getModelReferenceId() {
        return modelReferenceId;
    }

    public Media setModelReferenceId(long modelReferenceId) {
        this.modelReferenceId = modelReferenceId;
        return this;
    }
}
