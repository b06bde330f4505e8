/*
 * Holds one inspection record for the history list: date, id, equipment name, inspection type,
 * inspector and its DvirPoint entries. The nested builder collects these values and the
 * constructor reads them into final fields. The points list reference is stored as given.
 */
package com.solnonia.drivertraq.dvir;

import com.solnonia.vtlib.model.impl.DvirPoint;

import java.util.List;

import org.joda.time.DateTime;

public class DvirHistoryItem {
    private final DateTime date;
    private final long id;
    private final List<DvirPoint> points;
    private final String equipmentName;
    private final String inspectionType;
    private final String inspector;

    /**
     * Fields the builder never set arrive as null, or 0 for the id.
     */
    public DvirHistoryItem(DvirHistoryItemBuilder builder) {
        this.date = builder.date;
        this.id = builder.id;
        this.points = builder.points;
        this.equipmentName = builder.equipmentName;
        this.inspectionType = builder.inspectionType;
        this.inspector = builder.inspector;
    }

    public DateTime getDate() {
        return date;
    }

    public long getId() {
        return id;
    }

    public String getEquipmentName() {
        return equipmentName;
    }

    public String getInspectionType() {
        return inspectionType;
    }

    public String getInspector() {
        return inspector;
    }

    public List<DvirPoint> getPoints() {
        return points;
    }

    /**
     * Each setter returns the same builder so calls chain, and build accepts any subset of values.
     * For example, setId(5) followed by build gives an item with id 5 and every other field null.
     */
    public static class DvirHistoryItemBuilder {
        private DateTime date;
        private long id;
        private List<DvirPoint> points;
        private String equipmentName;
        private String inspectionType;
        private String inspector;

        public DvirHistoryItemBuilder setDate(DateTime date) {
            this.date = date;
            return DvirHistoryItemBuilder.this;
        }

        public DvirHistoryItemBuilder setPoints(List<DvirPoint> points) {
            this.points = points;
            return DvirHistoryItemBuilder.this;
        }

        public DvirHistoryItemBuilder setId(long id) {
            this.id = id;
            return DvirHistoryItemBuilder.this;
        }

        public DvirHistoryItemBuilder setEquipmentName(String equipmentName) {
            this.equipmentName = equipmentName;
            return DvirHistoryItemBuilder.this;
        }

        public DvirHistoryItemBuilder setInspectionType(String inspectionType) {
            this.inspectionType = inspectionType;
            return DvirHistoryItemBuilder.this;
        }

        public DvirHistoryItemBuilder setInspector(String inspector) {
            this.inspector = inspector;
            return DvirHistoryItemBuilder.this;
        }

        /**
         * Each call makes a new item from the builder's current values; later setter calls do not
         * change items already built.
         */
        public DvirHistoryItem build() {
            return new DvirHistoryItem(DvirHistoryItemBuilder.this);
        }
    }
}
