/*
 * Adapts a list of DocumentType values for a spinner, showing each type's label in a TextView.
 * getView and getDropDownView share buildView and differ only in the layout they inflate. Both
 * layouts start as the constructor's resource, and setDropDownResource replaces only the drop-down
 * one.
 */
package com.solnonia.drivertraq.driver_documents;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solnonia.vtlib.model.impl.DocumentType;

import java.util.List;

public class DocumentTypeAdapter extends BaseAdapter {

    private Context context;
    private int dropDownResource;
    private List<DocumentType> documentTypes;
    private int itemResource;

    @Override
    public Object getItem(int position){
        return getDocumentType(position);
    }

    public DocumentTypeAdapter(Context context, int resourceId, List<DocumentType> documentTypes){
        this.documentTypes = documentTypes;
        this.context = context;
        this.dropDownResource = resourceId;
        this.itemResource = resourceId;
    }

    public void setDropDownResource(int resourceId){
        this.dropDownResource = resourceId;
    }

    @Override
    public int getCount(){
        return this.documentTypes.size();
    }

    public DocumentType getDocumentType(int position){
        return this.documentTypes.get(position);
    }

    /**
     * The list index serves as the id, so ids follow positions rather than the types themselves.
     */
    @Override
    public long getItemId(int position){
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        return buildView(position, convertView, parent, this.itemResource);
    }

    /**
     * Inflates only when no recycled view is supplied. The layout's root must be a TextView
     * because it is cast directly, and a null entry leaves the recycled view's previous text in
     * place.
     */
    private View buildView(int position, View convertView, ViewGroup parent, int layoutId){
        if (convertView == null){
            convertView = LayoutInflater.from(this.context).inflate(layoutId, parent, false);
        }

        DocumentType documentType = getDocumentType(position);

        TextView documentView = ((TextView) convertView);
        if (documentType != null) {
            documentView.setText(documentType.getLabel());
        }

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent){
        return buildView(position, convertView, parent, this.dropDownResource);
    }
}
