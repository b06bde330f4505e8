/*
 * Maps six JSON keys of a DriverDaily to and from its properties, handing most of the encoding to
 * helpers: HosException for the exceptions set, VehiclesUsedUtil for three string-encoded lists
 * and DateParser for the date. The vehicleId, trailerId and attachedTrailers values travel as
 * strings. applyFields wraps them with wrapAsJsonArray before parsing, and extractFields produces
 * them with toJson. The fields key is an array of name and value objects, converted by parseFields
 * and fieldsToJson.
 */
package com.solnonia.vtlib.mapping;

import com.google.gson.JsonObject;
import com.solnonia.drivertraq.certify.VehiclesUsedUtil;
import com.solnonia.model.impl.HosException;
import com.solnonia.vtlib.serial.MappedTypeAdapterFactory;
import com.solnonia.vtlib.model.impl.DriverDaily;
import com.solnonia.vtlib.util.DateParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Maps a DriverDaily instance to/from JSON.
 */
public class DriverDailyMapper extends MappedTypeAdapterFactory<DriverDaily> {

    public DriverDailyMapper() {
        super(DriverDaily.class);

        addFieldNames("attachedTrailers",
                "caOffDutyDeferral",
                "exceptions",
                "fields",
                "trailerId",
                "vehicleId");
    }

    @Override
    protected DriverDaily applyFields(DriverDaily dailyInstance, Map<String, com.google.gson.JsonElement> map) {
        for (Map.Entry<String, com.google.gson.JsonElement> entry : map.entrySet()) {
            switch (entry.getKey()) {
                case "exceptions":
                    // The exceptions value is a single string, not a JSON array.
                    // HosException.parseSet decodes it, and joinSet in extractFields produces it.
                    dailyInstance.setExceptions(HosException.parseSet(entry.getValue().getAsString()));
                    break;
                case "vehicleId":
                    // vehicleId feeds setRemarkList, trailerId feeds setLegacyNotes and
                    // attachedTrailers feeds setNotes. extractFields reads the matching getters
                    // under the same keys, so each pair must stay matched.
                    dailyInstance.setRemarkList(VehiclesUsedUtil.parseVehiclesUsed(VehiclesUsedUtil.wrapAsJsonArray(entry.getValue().getAsString())));
                    break;
                case "trailerId":
                    dailyInstance.setLegacyNotes(VehiclesUsedUtil.parseVehiclesUsed(VehiclesUsedUtil.wrapAsJsonArray(entry.getValue().getAsString())));
                    break;
                case "attachedTrailers":
                    dailyInstance.setNotes(VehiclesUsedUtil.parseVehiclesUsed(VehiclesUsedUtil.wrapAsJsonArray(entry.getValue().getAsString())));
                    break;
                case "caOffDutyDeferral":
                    DateTime caOffDutyDeferralDate = DateParser.parse(entry.getValue().getAsString());
                    // Parsed dates whose millis are 1000 or less are not applied, so the end time
                    // keeps its prior value.
                    if (caOffDutyDeferralDate.getMillis() > 1000) {
                        dailyInstance.setEndTime(caOffDutyDeferralDate);
                    }
                    break;
                case "fields":
                    // Fields are replaced only when isJsonArray() is true for the array.
                    if (entry.getValue().isJsonArray()) {
                        dailyInstance.setFields(parseFields(entry.getValue().getAsJsonArray()));
                    }
                    break;
            }
        }

        return dailyInstance;
    }

    @Override
    protected Map<String, com.google.gson.JsonElement> extractFields(DriverDaily dailyInstance, List<String> fieldsToExtract) {
        Map<String, com.google.gson.JsonElement> fields = new HashMap<>();

        for (String fieldName : fieldsToExtract) {
            switch (fieldName) {
                case "exceptions":
                    // An empty exceptions set leaves the key out instead of writing an empty
                    // string.
                    if (dailyInstance.getExceptions().size() > 0) {
                        String exceptionsJson = HosException.joinSet(dailyInstance.getExceptions());
                        fields.put(fieldName, new com.google.gson.JsonPrimitive(exceptionsJson));
                    }

                    break;
                case "vehicleId":
                    String vehicleJson = VehiclesUsedUtil.toJson(dailyInstance.getRemarkList());
                    fields.put(fieldName, new com.google.gson.JsonPrimitive(vehicleJson));
                    break;
                case "attachedTrailers":
                    String trailerJson = VehiclesUsedUtil.toJson(dailyInstance.getNotes());
                    fields.put(fieldName, new com.google.gson.JsonPrimitive(trailerJson));
                    break;
                case "trailerId":
                    String trailerIdJson = VehiclesUsedUtil.toJson(dailyInstance.getLegacyNotes());
                    fields.put(fieldName, new com.google.gson.JsonPrimitive(trailerIdJson));
                    break;
                case "caOffDutyDeferral":
                    // A null date leaves the key out.
                    if (dailyInstance.getDate() != null) {
                        final String caOffDutyDeferralDate = dailyInstance.getDate().toString();
                        fields.put(fieldName, new com.google.gson.JsonPrimitive(caOffDutyDeferralDate));
                    }

                    break;
                case "fields":
                    com.google.gson.JsonArray fieldsJson = fieldsToJson(dailyInstance.getFields());
                    fields.put(fieldName, fieldsJson);
                    break;
            }
        }

        return fields;
    }

    /**
     * Each array element must be an object with string name and value properties. For a repeated
     * name the later element overwrites the earlier one in the HashMap, so name a with value 1
     * followed by name a with value 2 gives a=2.
     */
    private Map<String, String> parseFields(com.google.gson.JsonArray fieldsJson) {
        Map<String, String> fields = new HashMap<>();

        for (int i = 0; i < fieldsJson.size(); i++) {
            final JsonObject rawField = fieldsJson.get(i).getAsJsonObject();

            String name = rawField.get("name").getAsString();
            String value = rawField.get("value").getAsString();

            fields.put(name, value);
        }

        return fields;
    }

    /**
     * Builds one object with name and value per map entry, in the map's iteration order.
     */
    private com.google.gson.JsonArray fieldsToJson(Map<String, String> fields) {
        com.google.gson.JsonArray fieldsJson = new com.google.gson.JsonArray();

        for (Map.Entry<String, String> field : fields.entrySet()) {
            JsonObject fieldJson = new JsonObject();
            fieldJson.addProperty("name", field.getKey());
            fieldJson.addProperty("value", field.getValue());

            fieldsJson.add(fieldJson);
        }


        return fieldsJson;
    }
}
