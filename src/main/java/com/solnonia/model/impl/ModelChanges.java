/*
 * Groups models to be created, updated and deleted into one read-only result. A caller adds models
 * one at a time through the Builder, then build() wraps the three builder lists. hasChanges
 * reports whether any group is non-empty.
 */
package com.solnonia.model.impl;

import com.solnonia.model.IModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ModelChanges<T extends IModel> {

    private final List<T> createList;
    private final List<T> updateList;
    private final List<T> deleteList;

    /**
     * unmodifiableList gives read-only views over the builder's own lists, not copies, so models
     * added to the same Builder after build() also appear here.
     */
    private ModelChanges(Builder<T> builder) {
        this.createList = Collections.unmodifiableList(builder.createList);
        this.updateList = Collections.unmodifiableList(builder.updateList);
        this.deleteList = Collections.unmodifiableList(builder.deleteList);
    }

    public List<T> getCreateList() {
        return createList;
    }

    public List<T> getUpdateList() {
        return updateList;
    }

    public List<T> getDeleteList() {
        return deleteList;
    }

    public boolean hasChanges() {
        // True when at least one of the three lists holds a model.
        return createList.size() > 0 | updateList.size() > 0 | deleteList.size() > 0;
    }

    public static class Builder<T extends IModel> {

        private List<T> createList = new ArrayList<T>();
        private List<T> deleteList = new ArrayList<T>();
        private List<T> updateList = new ArrayList<T>();

        public Builder<T> addCreated(T model) {
            createList.add(model);
            return this;
        }

        public Builder<T> addDeleted(T model) {
            deleteList.add(model);
            return this;
        }

        public Builder<T> addUpdated(T model) {
            updateList.add(model);
            return this;
        }

        public ModelChanges<T> build() {
            return new ModelChanges<T>(this);
        }

    }

}
