/*
 * Read-only record of a past inspection: its type, inspector, user, start time, equipment and
 * areas. It has getters only and no setters or constructor, so the fields stay at their defaults
 * unless they are filled reflectively, as Gson deserialisation does.
 */
package com.solnonia.vtlib.model.impl;

import com.solnonia.vtlib.form.model.InspectionType;
import com.solnonia.vtlib.form.model.InspectorType;

import java.util.List;

import org.joda.time.DateTime;

public class DvirFormHistory extends Model {

    private InspectionType inspectionType;
    private InspectorType inspectorType;
    private long userId;
    private DateTime startTime;
    private long equipmentId;
    /**
     * Unlike DvirForm, the areas list has no initial value, so getAreas can return null.
     */
    private List<DvirArea> areas;

    public InspectionType getInspectionType() {
        return inspectionType;
    }

    public InspectorType getInspectorType() {
        return inspectorType;
    }

    public long getUserId() {
        return userId;
    }

    public DateTime getStartTime() {
        return startTime;
    }

    public long getEquipmentId() {
        return equipmentId;
    }

    public List<DvirArea> getAreas() {
        return areas;
    }

}
