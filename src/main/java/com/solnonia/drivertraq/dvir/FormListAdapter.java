/*
 * Lists DvirForm entries as rows with a name and an optional thumbnail, and uses the same rows for
 * the drop-down view. With thumbnails on, a form whose id is above -1 and that has media has its
 * first media item loaded through ThumbnailLoader, and the result arrives in onThumbnailLoaded.
 * Other forms get a bundled image matched by name, or the default. Bitmaps are cached by row
 * position, and that position is also the image view's tag so a late result can be checked against
 * its row.
 */
package com.solnonia.drivertraq.dvir;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnonia.hvat.arrayadapter.GenericArrayAdapter;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.media.Media;
import com.solnonia.vtlib.model.impl.DvirForm;
import com.solnonia.vtlib.util.ThumbnailLoader;

import java.util.List;

public class FormListAdapter extends GenericArrayAdapter implements ThumbnailLoader.ThumbnailListener {

    private LayoutInflater inflater;
    /**
     * Keyed by row position, holding the bitmap last shown for that row.
     */
    private android.support.v4.util.LongSparseArray<Bitmap> bitmapCache;
    /**
     * Applies to every row through isEnabled.
     */
    private boolean selectable = true;
    private Bitmap defaultBitmap;
    private boolean showThumbnails = false;

    @Override
    public Object getItem(int position) {
        return getForm(position);
    }

    public FormListAdapter(Context context, List<DvirForm> forms) {
        super(context, 0, forms);

        inflater = LayoutInflater.from(context);
        bitmapCache = new android.support.v4.util.LongSparseArray<>();
        // Decoded once, then shown while a thumbnail loads and when no bundled image matches.
        defaultBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_forms_default_image);
    }

    public List<DvirForm> getForms() {
        return this.objects;
    }

    /** Every form of the list (getForms), as the asset rows name it. */
    public List<DvirForm> getAllForms() {
        return getForms();
    }

    /** Whether the rows can be picked (all of them are, unless set otherwise). */
    public FormListAdapter setSelectable(boolean selectable) {
        this.selectable = selectable;
        return this;
    }

    @Override
    public boolean isEnabled(int position) {
        return selectable;
    }

    public FormListAdapter setShowThumbnails(boolean showThumbnails) {
        this.showThumbnails = showThumbnails;
        return this;
    }

    public DvirForm getForm(int position) {
        return (DvirForm) super.getItem(position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return this.getView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        FormViewHolder holder;

        if (convertView == null) {
            view = this.inflater.inflate(R.layout.layout_form_item, parent, false);
            holder = this.new FormViewHolder(view);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (FormViewHolder) convertView.getTag();
        }

        DvirForm form = getForm(position);

        holder.nameView.setText(form.getName());
        // The position stored here is what onThumbnailLoaded parses to find the row.
        holder.thumbnailView.setTag(position);
        // Reset first so a recycled row does not keep showing the previous form's image.
        holder.thumbnailView.setImageBitmap(defaultBitmap);

        if (showThumbnails) {
            // A form with id 12 and two media loads the first one; a form with id -1 or no media
            // gets a bundled image by name.
            if (form.getId() > -1 && form.getMedia().size() > 0) {
                Media media = getForm(position).getMedia().get(0);
                loadThumbnail(media, holder.thumbnailView, position);
            } else {
                loadFormThumbnail(form, holder.thumbnailView, position);
            }
        }

        return view;
    }

    private void loadFormThumbnail(DvirForm form, ImageView thumbnailView, long id) {
        Resources res = inflater.getContext().getResources();
        // The names and images arrays are parallel, matched by index.
        String[] names = res.getStringArray(R.array.appBasedDefaultInspectionForms_names);
        TypedArray images = res.obtainTypedArray(R.array.appBasedDefaultInspectionForms_images);

        Bitmap bitmap = bitmapCache.get(id);

        if (bitmap == null) {
            bitmap = this.defaultBitmap;

            // The match ignores case and the first match wins; with no match the default is
            // cached, so the lookup is not repeated for that row.
            for (int i = 0; i < names.length; i++) {
                if (names[i].equalsIgnoreCase(form.getName())) {
                    bitmap = BitmapFactory.decodeResource(res, images.getResourceId(i, 0));
                    break;
                }
            }

            bitmapCache.put(id, bitmap);
            thumbnailView.setImageBitmap(bitmap);
        } else {
            thumbnailView.setImageBitmap(bitmap);
        }

        // A TypedArray must be recycled after use.
        images.recycle();
    }

    @Override
    public void onThumbnailLoaded(Bitmap bitmap, Media media, ImageView imageView) {
        // The tag holds the row position set in getView.
        long id = Long.parseLong(imageView.getTag().toString());

        // The row may have been recycled for another form while the thumbnail was loading.
        if (id >= getCount() || getForm((int) id).getMedia().isEmpty()
                || !media.equals(getForm((int) id).getMedia().get(0)))
            return;

        // The first bitmap cached for a row is kept, and later loads show that cached one.
        if (bitmapCache.get(id) == null)
            bitmapCache.put(id, bitmap);

        imageView.setImageBitmap(bitmapCache.get(id));
    }

    private void loadThumbnail(Media media, ImageView imageView, long id) {
        if (bitmapCache.get(id) == null) {
            // The loader gets the image view, and the row position is passed as the task argument.
            ThumbnailLoader loader = new ThumbnailLoader(media, imageView);
            loader.execute(new Long[]{id});
            loader.setListener(this);
        } else {
            imageView.setImageBitmap(bitmapCache.get(id));
            // Visibility follows the current thumbnail setting on the cached path.
            imageView.setVisibility(showThumbnails ? View.VISIBLE : View.GONE);
        }
    }

    private class FormViewHolder {
        ImageView thumbnailView;
        TextView nameView;

        public FormViewHolder(View view) {
            this.thumbnailView = (ImageView) view.findViewById(R.id.ivFormThumbnail);
            this.nameView = (TextView) view.findViewById(R.id.tvFormName);
            // Set when the holder is created, so a later showThumbnails change affects only newly
            // created rows and the cached path.
            this.thumbnailView.setVisibility(showThumbnails ? View.VISIBLE : View.GONE);
        }
    }
}
