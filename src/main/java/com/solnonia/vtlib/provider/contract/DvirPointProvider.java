package com.solnonia.vtlib.provider.contract;

import android.content.ContentProviderOperation;
import android.content.Context;

import com.solnonia.vtlib.media.Media;

import com.solnonia.vtlib.provider.VtContract;

import java.util.List;

/**
 * Point rows are read and written through the MediaAdapter base, bound to this contract URI.
 */
public class DvirPointProvider extends MediaAdapter {
  public DvirPointProvider(Context context) {
    super(context, VtContract.MediaDriverDailyDocument.CONTENT_URI, VtContract.MediaDriverDailyDocument.COLUMNS);
  }

  /** The media rows of one document (getAllByReference). */
  public List<Media> queryMedia(long referenceId) {
    return getAllByReference(referenceId);
  }

  /** Brings the stored media of one document in line with the given list (syncMedia). */
  public void addMediaOperations(List<ContentProviderOperation> operations, List<Media> media, long referenceId, int referenceIndex) {
    syncMedia(operations, media, referenceId, referenceIndex);
  }
}
