/*
 * Deprecated IAssetGroup holding a name and one flag; isPrimary and setPrimary read and write the
 * field useImage, which starts false, and the setters return nothing.
 */
package com.solnonia.vtlib.model.impl;

import com.solnonia.model.IAssetGroup;

import java.io.Serializable;

@Deprecated
public class AssetGroup extends Model implements IAssetGroup, Serializable {
    private String name;
    private boolean useImage;

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean isPrimary() {
        return this.useImage;
    }

    @Override
    public void setPrimary(boolean useImage) {
        this.useImage = useImage;
    }
}
