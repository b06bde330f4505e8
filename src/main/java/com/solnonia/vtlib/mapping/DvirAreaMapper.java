/*
 * Maps the dvirFormId key of a DvirArea between JSON and the instance. Reading stores the JSON
 * number as given, with no lookup. Writing treats the stored value as a local id, resolves it with
 * DvirFormProvider.getById and sends the form's server id.
 */
package com.solnonia.vtlib.mapping;

import com.solnonia.vtlib.serial.MappedTypeAdapterFactory;
import com.solnonia.vtlib.model.impl.DvirArea;
import com.solnonia.vtlib.model.impl.DvirForm;
import com.solnonia.vtlib.provider.contract.DvirFormProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DvirAreaMapper extends MappedTypeAdapterFactory<DvirArea> {
    private final DvirFormProvider dvirProvider;

    public DvirAreaMapper(DvirFormProvider dvirProvider) {
        super(DvirArea.class);
        this.dvirProvider = dvirProvider;

        addFieldNames("dvirFormId");
    }

    @Override
    protected DvirArea applyFields(DvirArea instance, Map<String, com.google.gson.JsonElement> map) {
        for (Map.Entry<String, com.google.gson.JsonElement> entry : map.entrySet()) {
            switch (entry.getKey()) {
                case "dvirFormId":
                    long dvirFormId = entry.getValue().getAsLong();
                    instance.setDvirFormId(dvirFormId);
                    break;
            }
        }

        return instance;
    }

    @Override
    protected Map<String, com.google.gson.JsonElement> extractFields(DvirArea instance, List<String> fieldsToExtract) {
        Map<String, com.google.gson.JsonElement> fields = new HashMap<>();

        for (String fieldName : fieldsToExtract) {
            switch (fieldName) {
                case "dvirFormId":
                    DvirForm dvirForm = (DvirForm) dvirProvider.getById(instance.getDvirFormId());
                    // The key is written only when the form exists and already has a positive
                    // server id. Otherwise the area is sent without dvirFormId.
                    if (dvirForm != null && dvirForm.getServerId() > 0) {
                        fields.put(fieldName, new com.google.gson.JsonPrimitive(dvirForm.getServerId()));
                    }
                    break;
            }
        }

        return fields;
    }
}
