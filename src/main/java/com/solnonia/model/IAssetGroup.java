/*
 * Deprecated named group of assets, which can be flagged as primary.
 */
package com.solnonia.model;

@Deprecated
public interface IAssetGroup extends IModel {
    String getName();

    void setName(String name);

    void setPrimary(boolean primary);

    boolean isPrimary();
}
