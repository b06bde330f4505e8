/*
 * Inspection form that can be marked as a template, holding its areas, its attached media and the
 * account and user it belongs to. Every setter returns this for chaining. The area and media lists
 * start empty, so addAreas works on a new instance. Gson maps the account and user server ids to
 * the JSON keys accountId and userId.
 */
package com.solnonia.vtlib.model.impl;

import com.google.gson.annotations.SerializedName;
import com.solnonia.vtlib.media.Media;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class DvirForm extends Model {

    private List<DvirArea> areas = new ArrayList<>();
    @SerializedName("accountId")
    private long accountServerId;
    /**
     * Boxed so that a form can have no equipment id, which reads as null.
     */
    private Long equipmentId;
    private List<Media> media = new ArrayList<>();
    private String name;
    private String description;
    private DateTime deletedAt;
    @SerializedName("userId")
    private long userServerId;
    private boolean isTemplate;
    /**
     * Written only by setTemplateId and read by nothing here; it defaults to 0.
     */
    private long templateId;

    public long getAccountServerId() {
        return accountServerId;
    }

    /**
     * Takes a boxed Long but stores a primitive, so passing null throws a NullPointerException
     * when the value is unboxed.
     */
    public DvirForm setAccountServerId(Long accountServerId) {
        this.accountServerId = accountServerId;
        return this;
    }

    public DvirForm addAreas(List<DvirArea> areas) {
        // Appends to whatever list is current, including one passed to setAreas; a null argument
        // makes addAll throw.
        this.areas.addAll(areas);
        return this;
    }

    public List<DvirArea> getAreas() {
        // Returns the live list, not a copy, so edits through it change this form.
        return areas;
    }

    /** The same list as getAreas, under the name the PDF serializer and DvirManager use. */
    public List<DvirArea> getDvirAreaList() {
        return getAreas();
    }

    public DvirForm setAreas(List<DvirArea> areas) {
        this.areas = areas;
        return this;
    }

    public Long getEquipmentId() {
        return equipmentId;
    }

    public DvirForm setEquipmentId(Long equipmentId) {
        this.equipmentId = equipmentId;
        return this;
    }

    public List<Media> getMedia() {
        return media;
    }

    public DvirForm setMedia(List<Media> media) {
        this.media = media;
        return this;
    }

    public String getName() {
        return name;
    }

    public DvirForm setName(String name) {
        this.name = name;
        return this;
    }

    public DateTime getDeletedAt() {
        return deletedAt;
    }

    public DvirForm setDeletedAt(DateTime deletedAt) {
        this.deletedAt = deletedAt;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public DvirForm setDescription(String description) {
        this.description = description;
        return this;
    }

    public boolean isTemplate() {
        return isTemplate;
    }

    public DvirForm setTemplate(boolean template) {
        isTemplate = template;
        return this;
    }

    public long getUserServerId() {
        return userServerId;
    }

    public DvirForm setUserServerId(long userServerId) {
        this.userServerId = userServerId;
        return this;
    }

    public DvirForm setTemplateId(long templateId) {
        this.templateId = templateId;
        return this;
    }

}
