/*
 * Maps media rows, each a file path plus the id of the record it belongs to, to Media objects and
 * back, for whatever table and columns are passed in. Deleting by id also removes the file on
 * disk. syncMedia and addMediaOperation append operations to a caller's batch so that media are
 * saved with their owning record. When the owner has no id yet, they use a back reference to the
 * owner's insert.
 */
package com.solnonia.vtlib.provider.contract;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.util.LongSparseArray;

import com.solnonia.model.IModel;
import com.solnonia.vtlib.media.Media;
import com.solnonia.vtlib.media.MediaUtils;
import com.solnonia.vtlib.provider.adapters.ModelAdapter;

import java.util.List;
import java.util.Set;

public class MediaAdapter extends ModelAdapter {

    @Override public ContentValues toContentValues(IModel object) {
        return toValues((Media) object);
    }

    @Override public IModel fromCursor(Cursor c) {
        return parseMedia(c);
    }

    public MediaAdapter(Context ctx, Uri contentUri, Set<String> columns) {
        super(ctx, contentUri, columns);
    }

    public Media parseMedia(Cursor c) {
        final Media media = new Media();
        fillFromCursor(c, media);
        media.setAbsolutePath(c.getString(c.getColumnIndex("absolute_path")));
        media.setModelReferenceId(c.getLong(c.getColumnIndex("model_reference_id")));
        return media;
    }

    public ContentValues toValues(Media media) {
        final ContentValues valueMap = baseValues(media);
        valueMap.put("absolute_path", media.getAbsolutePath());
        valueMap.put("model_reference_id", media.getModelReferenceId());
        return valueMap;
    }

    /**
     * The row is read first to learn its path, and the file is deleted before the row. A missing
     * row skips the file step.
     */
    @Override public int deleteById(long id) {
        Media media = (Media) getById(id);
        if (media != null)
            MediaUtils.deleteFileAtPath(media.getAbsolutePath());

        return super.deleteById(id);
    }

    /**
     * Returns the media of one owning record, in the order the provider gives them.
     */
    public List<Media> getAllByReference(long referenceId) {
        Cursor cursor = getResolver().query(getUri(),
            null, "model_reference_id = ?", new String[] { String.valueOf(referenceId) }, null
        );
        return readListAndClose(cursor);
    }

    public Media getFirstByReference(long referenceId) {
        Cursor cursor = getResolver().query(getUri(),
                null, "model_reference_id = ?", new String[] { String.valueOf(referenceId) }, null
        );
        return (Media) readFirstAndClose(cursor);
    }

    // Updates or inserts the given media; stored media for the reference that are not in the list get deleted.
    public void syncMedia(List<ContentProviderOperation> operations, List<Media> media, long referenceId, int referenceIndex) {
        // All stored media start as candidates for deletion. Each one that gets updated is removed
        // from that set, and the rest are deleted at the end. So a null or empty list deletes all
        // stored media of the reference. Example: stored ids 3 and 5 with incoming ids 5 and 0
        // give an update of 5, an insert and a delete of 3.
        List<Media> existing = getAllByReference(referenceId);
        final LongSparseArray<Media> localRecords = new LongSparseArray<>(existing.size());

        for (Media m : existing) {
            localRecords.put(m.getId(), m);
        }

        if (media != null) {
            for (Media m : media) {
                m.setModelReferenceId(referenceId);

                // An unsaved media item that already has a server id is matched to its stored row,
                // so it is updated there instead of inserted a second time.
                if (m.getId() == 0 && m.getServerId() > 0) {
                    Media equivalent = (Media) getByServerId(m.getServerId());
                    if (equivalent != null)
                        m.setId(equivalent.getId());
                }

                if (m.getId() > 0) {
                    addUpdateOperation(operations, m);
                    localRecords.remove(m.getId());
                } else {
                    final ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(getUri());
                    builder.withValues(toValues(m));

                    // The back reference is used only when referenceId is 0. Media of an owner
                    // inserted in the same batch then get the id produced by the operation at
                    // referenceIndex.
                    if (m.getModelReferenceId() == 0)
                        builder.withValueBackReference("model_reference_id", referenceIndex);

                    operations.add(builder.build());
                }
            }
        }

        for (int i = 0; i < localRecords.size(); i++) {
            long key = localRecords.keyAt(i);
            operations.add(deleteOperation(getUri(), key));
        }
    }

    /**
     * Works like one pass of syncMedia's loop, but without the server-id match and without
     * deleting other stored media.
     */
    public void addMediaOperation(List<ContentProviderOperation> operations, Media media, long referenceId, int referenceIndex) {
        media.setModelReferenceId(referenceId);

        if (media.getId() > 0) {
            addUpdateOperation(operations, media);
        } else {
            final ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(getUri());
            builder.withValues(toValues(media));

            if (media.getModelReferenceId() == 0)
                builder.withValueBackReference("model_reference_id", referenceIndex);

            operations.add(builder.build());
        }
    }

}
