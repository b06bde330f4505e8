/*
 * Holds one document record tied to a driver's day (type, attached media, note, reference number,
 * fuel purchase figures, location and vehicle) on top of the shared Model state. Instances come
 * from the nested Builder: the private constructor copies every builder value, pushing the
 * record-level values into Model's setters and the rest into this class's fields.
 * Builder(DriverDailyDocument) reads a document back into a builder, so changing a document
 * usually means copying it, setting the new values and calling build(). isEqualTo compares content
 * fields and reports whether two documents differ.
 */
package com.solnonia.vtlib.model.impl;

import com.google.gson.annotations.SerializedName;
import com.solnonia.model.impl.IftaState;
import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.media.Media;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.joda.time.DateTime;

public final class DriverDailyDocument extends Model {

    /**
     * Starts as an empty list, but the constructor overwrites it with the builder's list. That
     * list is stored by reference, not copied, so a document and the builder that made it share
     * one list instance.
     */
    private List<? extends Media> media = new ArrayList();

    private String note = "";

    private DateTime dateTime;
    private long driverDailyId;

    private DocumentType documentType;

    private String referenceNumber;

    /**
     * Gson reads and writes this field under the JSON key "userId" rather than the field name.
     */
    @SerializedName("userId")
    private long userServerId;

    private String city;

    /**
     * Compared in isEqualTo, but neither the constructor nor any setter here writes it, and the
     * Builder has no country value.
     */
    private String country;

    private FuelType fuelType;

    private Double cost;

    private Double odometerKm;

    private Double liters;

    private IftaState state;

    /**
     * Gson maps this field to the JSON key "assetId".
     */
    @SerializedName("assetId")
    private long vehicleAssetId;

    /**
     * Builder names differ from field names here: odometer goes to odometerKm, totalCost to cost
     * and gallons to liters. versionNum is passed to setDeletedMillis, serverId to
     * setUpdatedMillis and lastChangedDate to setSyncTime. Builder(DriverDailyDocument) reads
     * those same Model values back, so a copy-and-build round trip carries them unchanged.
     */
    private DriverDailyDocument(Builder builder) {
        setId(builder.getId());
        setDeletedMillis(builder.getVersionNum());
        setUpdatedMillis(builder.getServerId());
        setSyncTime(builder.getLastChangedDate());
        setRestState(builder.getRestState());
        this.dateTime = builder.getDateTime();
        this.driverDailyId = builder.getDriverDailyId();
        this.documentType = builder.getDocumentType();
        this.media = builder.getMedia();
        this.note = builder.getNote();
        this.referenceNumber = builder.getReferenceNumber();
        this.userServerId = builder.getUserServerId();
        this.vehicleAssetId = builder.getVehicleAssetId();
        this.city = builder.getCity();
        this.fuelType = builder.getFuelType();
        this.odometerKm = builder.getOdometer();
        this.state = builder.getState();
        this.cost = builder.getTotalCost();
        this.liters = builder.getGallons();
    }

    public final DateTime getDateTime() {
        return this.dateTime;
    }

    public final void setDateTime(DateTime dateTime) {
        this.dateTime = dateTime;
    }

    public final void setDriverDailyId(long driverDailyId) {
        this.driverDailyId = driverDailyId;
    }

    public final long getDriverDailyId() {
        return this.driverDailyId;
    }

    public final void setDocumentType(DocumentType documentType) {
        this.documentType = documentType;
    }

    public final DocumentType getDocumentType() {
        return this.documentType;
    }

    public final void setMedia(List<? extends Media> media) {
        this.media = media;
    }

    /**
     * The unchecked cast lets callers read the elements as plain Media without copying. The
     * returned list is the same instance this object holds.
     */
    public final List<Media> getMedia() {
        return (List<Media>) this.media;
    }

    public final void setNote(String note) {
        this.note = note;
    }

    public final String getNote() {
        return this.note;
    }

    public final void setReferenceNumber(String referenceNumber) {
        this.referenceNumber = referenceNumber;
    }

    public final String getReferenceNumber() {
        return this.referenceNumber;
    }

    public final void setUserServerId(long userServerId) {
        this.userServerId = userServerId;
    }

    public final long getUserServerId() {
        return this.userServerId;
    }

    public final void setCity(String city) {
        this.city = city;
    }

    public final String getCity() {
        return this.city;
    }

    public final void setCost(Double cost) {
        this.cost = cost;
    }

    public final Double getCost() {
        return this.cost;
    }

    public final void setFuelType(FuelType fuelType) {
        this.fuelType = fuelType;
    }

    public final FuelType getFuelType() {
        return this.fuelType;
    }

    public final void setLiters(Double liters) {
        this.liters = liters;
    }

    public final Double getLiters() {
        return this.liters;
    }

    public final void setOdometerKm(Double odometerKm) {
        this.odometerKm = odometerKm;
    }

    public final Double getOdometerKm() {
        return this.odometerKm;
    }

    public final void setState(IftaState iftaState) {
        this.state = iftaState;
    }

    public final IftaState getState() {
        return this.state;
    }

    public final void setVehicleAssetId(long vehicleAssetId) {
        this.vehicleAssetId = vehicleAssetId;
    }

    public final long getVehicleAssetId() {
        return this.vehicleAssetId;
    }

    /** Returns true unless the object is a document with the same content as this one. */
    @Override
    public boolean isEqualTo(Object object) {
        // Starts as true, so null or any object that is not a DriverDailyDocument counts as
        // differing.
        boolean differs = true;
        if (object instanceof DriverDailyDocument) {
            // driverDailyId and userServerId are left out, and the Model values are too. For
            // example, two documents that differ only in driverDailyId give isEquals() true, so
            // the method returns false. Objects are compared with equals and the long
            // vehicleAssetId with ==.
            EqualsBuilder equalsBuilder = new EqualsBuilder().append(this.dateTime, ((DriverDailyDocument) object).dateTime).append(this.documentType, ((DriverDailyDocument) object).documentType).append(this.media, ((DriverDailyDocument) object).media).append(this.note, ((DriverDailyDocument) object).note).append(this.referenceNumber, ((DriverDailyDocument) object).referenceNumber).append(this.vehicleAssetId, ((DriverDailyDocument) object).vehicleAssetId).append(this.city, ((DriverDailyDocument) object).city).append(this.country, ((DriverDailyDocument) object).country).append(this.fuelType, ((DriverDailyDocument) object).fuelType).append(this.odometerKm, ((DriverDailyDocument) object).odometerKm).append(this.state, ((DriverDailyDocument) object).state).append(this.cost, ((DriverDailyDocument) object).cost).append(this.liters, ((DriverDailyDocument) object).liters);
            differs = !equalsBuilder.isEquals();
        }
        return differs;
    }

    /**
     * Built from an empty Builder, so a new document starts with an empty media list, an empty
     * note, RestState.NONE, deleted millis 1 and sync time at epoch millisecond 0. Every other
     * reference field is null and every other number is zero.
     */
    public DriverDailyDocument() {
        this(new Builder());
    }

    /**
     * Only driverDailyId, documentType, media and vehicleAssetId have setters. The other values
     * keep their defaults unless the copy constructor fills them from an existing document.
     */
    public static final class Builder {
        private long driverDailyId;

        private DocumentType documentType;
        private long id;

        private List<? extends Media> media = new ArrayList();

        private String note = "";

        private RestState restState = RestState.NONE;

        private DateTime dateTime;
        private long vehicleAssetId;

        private Double odometer;

        public final long getId() {
            return this.id;
        }

        private Double gallons;

        private Double totalCost;

        private FuelType fuelType;
        private long serverId;
        private long userServerId;

        private String referenceNumber;

        private String city;
        /**
         * Default 1, which the document constructor passes to setDeletedMillis.
         */
        private long versionNum = 1;

        private IftaState state;

        /**
         * The instant at epoch millisecond 0, used as the sync time when none is copied in.
         */
        private DateTime lastChangedDate = new DateTime(0);

        public Builder() {
        }

        /**
         * Copies every value the document constructor reads, including the media list reference. A
         * builder made from a document therefore shares that document's list.
         */
        public Builder(DriverDailyDocument driverDailyDocument) {
            this.id = driverDailyDocument.getId();
            this.versionNum = driverDailyDocument.getDeletedMillis();
            this.serverId = driverDailyDocument.getServerId();
            this.lastChangedDate = driverDailyDocument.getSyncTime();
            this.restState = ((Model) driverDailyDocument).getRestState();
            this.dateTime = driverDailyDocument.getDateTime();
            this.driverDailyId = driverDailyDocument.getDriverDailyId();
            this.documentType = driverDailyDocument.getDocumentType();
            this.media = driverDailyDocument.getMedia();
            this.note = driverDailyDocument.getNote();
            this.referenceNumber = driverDailyDocument.getReferenceNumber();
            this.userServerId = driverDailyDocument.getUserServerId();
            this.vehicleAssetId = driverDailyDocument.getVehicleAssetId();
            this.city = driverDailyDocument.getCity();
            this.fuelType = driverDailyDocument.getFuelType();
            this.odometer = driverDailyDocument.getOdometerKm();
            this.state = driverDailyDocument.getState();
            this.totalCost = driverDailyDocument.getCost();
            this.gallons = driverDailyDocument.getLiters();
        }

        public final long getVersionNum() {
            return this.versionNum;
        }

        public final long getServerId() {
            return this.serverId;
        }

        public final DateTime getLastChangedDate() {
            return this.lastChangedDate;
        }

        public final RestState getRestState() {
            return this.restState;
        }

        public final DateTime getDateTime() {
            return this.dateTime;
        }

        public final long getDriverDailyId() {
            return this.driverDailyId;
        }

        public final DocumentType getDocumentType() {
            return this.documentType;
        }

        public final List<Media> getMedia() {
            return (List<Media>) this.media;
        }

        public final String getNote() {
            return this.note;
        }

        public final String getReferenceNumber() {
            return this.referenceNumber;
        }

        public final long getUserServerId() {
            return this.userServerId;
        }

        public final long getVehicleAssetId() {
            return this.vehicleAssetId;
        }

        public final String getCity() {
            return this.city;
        }

        public final FuelType getFuelType() {
            return this.fuelType;
        }

        public final Double getOdometer() {
            return this.odometer;
        }

        public final IftaState getState() {
            return this.state;
        }

        public final Double getTotalCost() {
            return this.totalCost;
        }

        public final Double getGallons() {
            return this.gallons;
        }

        public final Builder setDriverDailyId(long driverDailyId) {
            this.driverDailyId = driverDailyId;
            return this;
        }

        public final Builder setDocumentType(DocumentType documentType) {
            this.documentType = documentType;
            return this;
        }

        public final Builder setMedia(List<? extends Media> media) {
            this.media = media;
            return this;
        }

        public final Builder setVehicleAssetId(long vehicleAssetId) {
            this.vehicleAssetId = vehicleAssetId;
            return this;
        }

        /**
         * Each call makes a new document from the builder's current values. The builder can be
         * reused, but every document it builds shares the same media list instance.
         */
        public final DriverDailyDocument build() {
            return new DriverDailyDocument(this);
        }
    }
}
