/*
 * Binds rows of a driver-document cursor to list or grid cells and forwards edit and delete taps
 * to a DocumentActionListener. Each cell shows the document's first media thumbnail, a label, and
 * the date of its driver daily. Each row's document is read through the document provider, and its
 * daily is looked up by id through the daily provider. Thumbnails load asynchronously through
 * ThumbnailLoader, which calls back onThumbnailLoaded; results are cached by media id, and each
 * ImageView's tag records the media id it currently expects. The adapter also keeps a set of
 * selected documents and reports its size to the listener on every change, so setListener must run
 * before selection changes or button taps.
 */
package com.solnonia.drivertraq.driver_documents;

import android.content.Context;
import android.database.Cursor;
import android.database.StaleDataException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LongSparseArray;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnonia.model.IDriverDaily;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.crashreports.CrashLogger;
import com.solnonia.vtlib.media.Media;
import com.solnonia.vtlib.model.impl.DriverDailyDocument;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.DriverDailyAdapter;
import com.solnonia.vtlib.provider.adapters.DriverDailyDocumentAdapter;
import com.solnonia.vtlib.util.ThumbnailLoader;

class DocumentCursorAdapter extends CursorAdapter implements ThumbnailLoader.ThumbnailListener {

    private static final String TAG = DocumentCursorAdapter.class.getSimpleName();
    private final DriverDailyAdapter dailyProvider;
    private final DriverDailyDocumentAdapter documentProvider;
    private DocumentActionListener listener;
    /**
     * When true, rows use the list layout with alternating backgrounds; when false, they use the
     * grid layout. newView and getItemViewType both read this flag, so rows must be rebound with
     * notifyDataSetChanged after it changes.
     */
    private boolean listMode = false;
    /**
     * Indexed by cursor position modulo 2: position 0 gets the even drawable, 1 the odd one, and 2
     * the even one again.
     */
    private int[] rowBackgrounds = new int[] {R.drawable.list_view_even_row, R.drawable.list_view_odd_row};
    /**
     * Decoded thumbnails keyed by media id; this class only adds entries and never removes them.
     */
    private LongSparseArray<Bitmap> bitmapCache = new LongSparseArray<Bitmap>();
    /**
     * Keyed by document id, so selecting the same document twice keeps a single entry.
     */
    private LongSparseArray<DriverDailyDocument> selectedDocuments = new LongSparseArray<DriverDailyDocument>();

    /**
     * When set, the row label shows the document's reference number instead of its type label.
     */
    private final boolean fuelReceipt;
    private final AppPreferences preferences;

    DocumentCursorAdapter(Context context, Cursor cursor, DriverDailyAdapter dailyProvider, DriverDailyDocumentAdapter
            documentProvider, boolean fuelReceipt, AppPreferences preferences) {
        // Flags 0 means no auto-requery and no content observer. The cursor may start null and is
        // replaced later through swapCursor.
        super(context, cursor, 0);
        this.fuelReceipt = fuelReceipt;
        this.preferences = preferences;
        this.dailyProvider = dailyProvider;
        this.documentProvider = documentProvider;
    }

    @Override
    public void bindView(View convertView, Context context, Cursor cursor) {
        // The holder is created on first bind rather than in newView, and recycled views reuse
        // their cached child lookups.
        ViewHolder viewHolder = ((ViewHolder)convertView.getTag());
        if (viewHolder == null) {
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        }
        if (this.listMode) {
            // Only list mode sets a row background; grid cells keep whatever their layout defines.
            convertView.setBackgroundResource(this.rowBackgrounds[cursor.getPosition() % 2]);
        }
        // CursorAdapter has already moved the cursor to this row, and readDocument builds the
        // document from it.
        DriverDailyDocument document = this.documentProvider.readDocument(cursor);
        // getById may return null. In that case the date text is cleared.
        IDriverDaily driverDaily = (IDriverDaily) dailyProvider.getById(document.getDriverDailyId());
        // Without media, the placeholder is shown and the media-id tag is cleared. A load still
        // running for this recycled view then fails the tag check in onThumbnailLoaded and is not
        // drawn over the placeholder.
        if (document.getMedia().isEmpty()) {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_no_image);
            viewHolder.thumbnail.setTag(R.id.documentImageIV, null);
            viewHolder.thumbnail.setImageBitmap(bitmap);
        } else {
            // Only the first media item becomes the thumbnail.
            loadThumbnail((Media)document.getMedia().get(0), viewHolder.thumbnail);
        }
        viewHolder.typeText.setText(this.fuelReceipt ? document.getReferenceNumber() : document.getDocumentType().getLabel());
        if (driverDaily != null) {
            viewHolder.dateText.setText(driverDaily.getLocalDate().toString("MMM dd, yyyy"));
        } else {
            viewHolder.dateText.setText("");
        }
        // Click handlers are reassigned on every bind because views are recycled, and each lambda
        // captures this row's document. Edit clears the selection first, which also notifies the
        // listener with a count of 0.
        viewHolder.editButton.setOnClickListener(v-> {
            clearSelection();
            listener.onEditRequested(document.getId());
        });
        viewHolder.deleteButton.setOnClickListener(view -> listener.onDeleteRequested(document));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Each mode inflates its own layout; getItemViewType keeps the two kinds of views from
        // being recycled into each other.
        return this.listMode? LayoutInflater.from(context).inflate(R.layout.drivertraq_document_list_row, parent, false):
                LayoutInflater.from(context).inflate(R.layout.drivertraq_document_grid_row, parent, false);
    }

    @Override
    public int getItemViewType(int position) {
        // The type depends only on the mode, so every row shares one type at a time: 0 for list
        // rows and 1 for grid cells.
        return this.listMode? 0: 1;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover both values that getItemViewType can return.
        return 2;
    }

    @Override
    public long getItemId(int position) {
        long itemId;
        // If reading the id from the cursor throws StaleDataException, the error is logged and
        // reported to the crash logger in debug mode, and -1 is returned instead of crashing.
        try{
            itemId = super.getItemId(position);
        }catch (StaleDataException ex){
            String msg = "Unable to retrieve item id on position: " + position;
            Log.e(TAG, msg, ex);
            if(preferences.isDebugMode()){
                CrashLogger.logMessage(TAG, msg);
                CrashLogger.logException(ex);
            }
            itemId = -1;
        }

        return itemId;
    }

    void setListener(DocumentActionListener listener){
        this.listener = listener;
    }

    public boolean isListMode(){
        return this.listMode;
    }

    public void setListMode(boolean mode){
        this.listMode = mode;
    }

    /**
     * Selecting adds the document under its id and deselecting removes it. The listener is
     * notified with the new size even when nothing changed, for example when removing an id that
     * was never selected.
     */
    void setDocumentSelected(DriverDailyDocument document, boolean selected){

        if (selected) {
            selectedDocuments.put(document.getId(), document);
        } else {
            selectedDocuments.remove(document.getId());
        }

        listener.onSelectionChanged(getSelectedCount());
    }

    int getSelectedCount(){
        return selectedDocuments.size();
    }

    /**
     * Notifies the listener with 0 even if the selection was already empty, so a listener must be
     * set.
     */
    void clearSelection(){
        selectedDocuments.clear();

        listener.onSelectionChanged(getSelectedCount());
    }

    /**
     * The view is tagged with the media id before loading so onThumbnailLoaded can tell whether it
     * still wants this image. On a cache miss the view is blanked and a ThumbnailLoader is started
     * for the media id; on a hit the cached bitmap is shown at once. For example, the first bind
     * of media 42 starts a load, and once that result is cached, a later bind of 42 draws directly
     * from the cache.
     */
    private void loadThumbnail(Media media, ImageView thumbnail) {
        thumbnail.setTag(R.id.documentImageIV, Long.valueOf(media.getId()));
        if (bitmapCache.get(media.getId()) == null) {
            thumbnail.setImageDrawable(null);
            ThumbnailLoader thumbnailLoader = new ThumbnailLoader(media, thumbnail);
            thumbnailLoader.execute(media.getId());
            thumbnailLoader.setListener(this);
        } else {
            thumbnail.setImageBitmap(bitmapCache.get(media.getId()));
        }
    }

    @Override
    public void onThumbnailLoaded(Bitmap bitmap, Media media, ImageView thumbnail) {
        // The first bitmap stored for a media id is kept, and later loads for the same id display
        // the cached one, but only if the view still shows that media.
        if (bitmapCache.get(media.getId()) == null) {
            bitmapCache.put(media.getId(), bitmap);
        }
        // The boxed Long is compared with equals because the tag is an Object. A view reset to the
        // placeholder has a null tag and fails this test, so the bitmap is only cached.
        if (Long.valueOf(media.getId()).equals(thumbnail.getTag(R.id.documentImageIV))) {
            thumbnail.setImageBitmap(bitmapCache.get(media.getId()));
        }
    }

    /**
     * Callbacks for the row buttons and for selection; onSelectionChanged receives the selection
     * size after each change.
     */
    interface DocumentActionListener {

        void onDeleteRequested(DriverDailyDocument document);

        void onEditRequested(long documentId);

        void onSelectionChanged(int numberSelected);
    }

    /**
     * Looks up the same child ids in both the list and the grid layout, so both layouts need these
     * ids.
     */
    private class ViewHolder {
        ImageView thumbnail;
        TextView typeText;
        TextView dateText;
        View editButton;
        View deleteButton;

        public ViewHolder(View view) {
            this.thumbnail = (ImageView)view.findViewById(R.id.documentImageIV);
            this.typeText = (TextView)view.findViewById(R.id.documentTypeTV);
            this.dateText = (TextView)view.findViewById(R.id.documenteDateTV);
            this.editButton = view.findViewById(R.id.documentActionEditBtn);
            this.deleteButton = view.findViewById(R.id.documentActionDeleteBtn);
        }
    }
}
