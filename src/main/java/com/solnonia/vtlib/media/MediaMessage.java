package com.solnonia.vtlib.media;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What MediaReportActivity edits and hands back as its "mediaMessage" extra: the name of the item
 * reported on (a DVIR point or a work order), its comment and photos, and the id of the point.
 * Photos added during the report are pending until the caller saves them.
 */
public class MediaMessage implements Serializable {

    private String name;
    private String comment;
    private String pointId;
    private final List<Media> mediaList = new ArrayList<>();
    private final List<Media> savedMedia = new ArrayList<>();

    public MediaMessage setName(String name) {
        this.name = name;
        return this;
    }

    public String getDescription() {
        return name == null ? "" : name;
    }

    public MediaMessage setComment(String comment) {
        this.comment = comment;
        return this;
    }

    public String getComment() {
        return comment;
    }

    public MediaMessage setPointId(String pointId) {
        this.pointId = pointId;
        return this;
    }

    public String getPointId() {
        return pointId;
    }

    // The media the item already has; they are not pending
    public MediaMessage setMedia(List<Media> media) {
        mediaList.clear();
        savedMedia.clear();
        if (media != null) {
            mediaList.addAll(media);
            savedMedia.addAll(media);
        }
        return this;
    }

    public List<Media> getMedia() {
        return new ArrayList<>(mediaList);
    }

    // The list itself: photos taken in the report are added to it
    public List<Media> getMediaList() {
        return mediaList;
    }

    // By identity, as getPendingMedia: media with equal model fields (new photos) are still different photos
    public void removeMedia(Media media) {
        for (int i = 0; i < mediaList.size(); i++) {
            if (mediaList.get(i) == media) {
                mediaList.remove(i);
                return;
            }
        }
    }

    // Media added since setMedia, still to be saved
    public List<Media> getPendingMedia() {
        // By identity: unsaved media can't be told apart by their model fields
        List<Media> pending = new ArrayList<>();
        for (Media media : mediaList) {
            boolean saved = false;
            for (Media old : savedMedia) {
                saved |= old == media;
            }
            if (!saved) {
                pending.add(media);
            }
        }
        return pending;
    }
}
