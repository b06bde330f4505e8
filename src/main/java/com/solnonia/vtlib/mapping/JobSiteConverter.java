/*
 * Copies a JobSite's free-form string fields to and from a single JSON object under the key
 * "fields", one property per field.
 */
package com.solnonia.vtlib.mapping;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solnonia.vtlib.model.impl.JobSite;
import com.solnonia.vtlib.serial.MappedTypeAdapterFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JobSiteConverter extends MappedTypeAdapterFactory<JobSite> {
    public JobSiteConverter() {
        super(JobSite.class);

        addFieldNames("fields");
    }

    @Override
    protected JobSite applyValues(JobSite jobSite, Map<String, JsonElement> values) {
        for (Map.Entry<String, JsonElement> entry : values.entrySet()) {
            switch (entry.getKey()) {
                case "fields":
                    JsonObject jFields = entry.getValue().getAsJsonObject();
                    for (Map.Entry<String, JsonElement> jField : jFields.entrySet()) {
                        // A JSON null becomes "" and other values are read with getAsString, e.g.
                        // {"a": null, "b": 5} stores a="" and b="5".
                        jobSite.putField(jField.getKey(), jField.getValue() == null || jField.getValue().isJsonNull() ?
                                "" :
                                jField.getValue().getAsString());
                    }
                    break;
            }
        }

        return jobSite;
    }

    @Override
    protected Map<String, JsonElement> extractValues(JobSite jobSite, List<String> fieldNames) {
        Map<String, JsonElement> values = new HashMap<>();
        for (String fieldName : fieldNames) {
            switch (fieldName) {
                case "fields":
                    JsonObject jFields = new JsonObject();

                    for (Map.Entry<String, String> field : jobSite.getFields().entrySet()) {
                        // A null field value is written as "", so after a round trip a null field
                        // comes back as "".
                        jFields.addProperty(field.getKey(), field.getValue() == null ?
                                "" :
                                field.getValue());
                    }
                    values.put(fieldName, jFields);
                    break;
            }
        }

        return values;
    }
}
