/*
 * Converts driver calc records between the app model and the server's flat JSON shape. Serializing
 * turns the outer record into a tree with a private Gson, drops its nested "calc", and merges the
 * inner calc's fields into the same object. Along the way it swaps the local driver history id for
 * the stored history's server value and wraps violations as {"DriverViolations": [...]}. Parsing
 * walks the flat keys into a Calc.Builder and rebuilds violations from that same wrapper. It then
 * maps the server "id" and "lastChangedDate" onto the DriverCalc's updatedMillis and sync time.
 */
package com.solnonia.vtlib.serialization.adapter;

import android.util.Log;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.Expose;
import com.solnonia.model.ICalc;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.IDriverViolation;
import com.solnonia.model.impl.DrivingRuleType;
import com.solnonia.vtlib.model.IDriverCalc;
import com.solnonia.vtlib.model.impl.Calc;
import com.solnonia.vtlib.model.impl.DriverCalc;
import com.solnonia.vtlib.model.impl.DriverViolation;
import com.solnonia.vtlib.provider.adapters.DriverHistoryTable;
import com.solnonia.vtlib.util.EnumParser;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.joda.time.DateTime;

public class DriverCalcAdapter implements JsonDeserializer<IDriverCalc>, JsonSerializer<IDriverCalc> {

    private static final String LOG_TAG = DriverCalcAdapter.class.getSimpleName();
    /**
     * Kept apart from the Gson that calls this adapter, so serializing here cannot call back into
     * it; only DateTime gets a custom adapter.
     */
    private final Gson gson;
    private final DriverHistoryTable provider;

    public DriverCalcAdapter(DriverHistoryTable provider) {
        this.provider = provider;

        // Fields without @Expose are kept. An @Expose field is skipped only in the direction whose
        // flag is false.
        gson = new GsonBuilder()
                .registerTypeAdapter(DateTime.class, new DateTimeAdapter())
                .addSerializationExclusionStrategy(new ExclusionStrategy() {
                    @Override
                    public boolean shouldSkipField(FieldAttributes f) {
                        Expose exposeAnnotation = f.getAnnotation(Expose.class);
                        return exposeAnnotation != null && !exposeAnnotation.serialize();
                    }

                    @Override
                    public boolean shouldSkipClass(Class<?> clazz) {
                        return false;
                    }
                })
                .addDeserializationExclusionStrategy(new ExclusionStrategy() {
                    @Override
                    public boolean shouldSkipField(FieldAttributes f) {
                        Expose exposeAnnotation = f.getAnnotation(Expose.class);
                        return exposeAnnotation != null && !exposeAnnotation.deserialize();
                    }

                    @Override
                    public boolean shouldSkipClass(Class<?> clazz) {
                        return false;
                    }
                })
                .create();
    }

    @Override
    public IDriverCalc deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        return parseDriverCalc(json, typeOfT, context);
    }

    @Override
    public JsonElement serialize(IDriverCalc src, Type typeOfSrc, JsonSerializationContext context) {
        // The inner calc is taken out first because the "calc" member is removed from the outer
        // tree and serialized on its own.
        final ICalc innerCalc = src.getCalc();
        JsonObject jo = gson.toJsonTree(src).getAsJsonObject();
        jo.remove("calc");

        JsonObject calcTree = gson.toJsonTree(innerCalc).getAsJsonObject();

        // the local driver history id is replaced by the stored history's value, or dropped if that is not set
        if (calcTree.has("driverHistoryId")) {
            long driverHistoryId = calcTree.get("driverHistoryId").getAsLong();
            calcTree.remove("driverHistoryId");

            // The id is looked up in the local table and cast to IDriverHistory, so the lookup
            // must find a row.
            IDriverHistory dh = (IDriverHistory) provider.getById(driverHistoryId);

            // Example: local id 7 whose stored history has updatedMillis 1234 is written as
            // "driverHistoryId": 1234; with updatedMillis 0 the key is left out.
            if (dh.getUpdatedMillis() > 0) {
                calcTree.addProperty("driverHistoryId", dh.getUpdatedMillis());
            }
        }

        Set<Map.Entry<String, JsonElement>> properties = calcTree.entrySet();
        // JsonObject.add replaces an existing key, so a calc field wins over an outer field of the
        // same name.
        for (Map.Entry<String, JsonElement> entry : properties) {
            if (entry.getKey().equals("violations")) {
                JsonArray violations = entry.getValue().getAsJsonArray();
                // Wraps the array in the same {"DriverViolations": [...]} object that
                // parseDriverCalc reads.
                JsonObject violationObject = new JsonObject();
                violationObject.add("DriverViolations", violations);
                jo.add(entry.getKey(), violationObject);
            } else {
                jo.add(entry.getKey(), entry.getValue());
            }
        }
        return jo;
    }

    /**
     * Unset values keep their defaults: id -1 and a sync time at epoch millisecond 0. accountId is
     * skipped, and any unlisted key is only logged.
     */
    public IDriverCalc parseDriverCalc(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        long id = -1;
        DateTime mLastChangedDate = new DateTime(0);
        Calc.Builder calcBuilder = new Calc.Builder();
        for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
            switch (entry.getKey()) {
                case "accountId":
                    break;

                case "breakResetTimestamp":
                    calcBuilder.setBreakResetTimestamp(new DateTime(entry.getValue().getAsString()));
                    break;

                case "cycleResetTimestamp":
                    calcBuilder.setCycleResetTimestamp(new DateTime(entry.getValue().getAsString()));
                    break;

                case "shiftResetTimestamp":
                    calcBuilder.setShiftResetTimestamp(new DateTime(entry.getValue().getAsString()));
                    break;

                case "driverHistoryId":
                    calcBuilder.setDriverHistoryId(entry.getValue().getAsLong());
                    break;

                case "id":
                    id = entry.getValue().getAsLong();
                    break;

                case "lastChangedDate":
                    mLastChangedDate = new DateTime(entry.getValue().getAsString());
                    break;

                case "userId":
                    calcBuilder.setUserId(entry.getValue().getAsLong());
                    break;

                case "violations":
                    JsonElement elm = entry.getValue();
                    JsonObject o = elm.getAsJsonObject();

                    if (o.has("DriverViolations")) {
                        // The TreeSet keeps violations in their natural order and keeps only one
                        // of any two that compare as equal.
                        SortedSet<IDriverViolation> violations = new TreeSet<>();

                        for (JsonElement violationElement : o.get("DriverViolations").getAsJsonArray()) {
                            // Reusing o is harmless here, because the array being iterated was
                            // taken from the wrapper before the loop started.
                            o = violationElement.getAsJsonObject();

                            DrivingRuleType drt = EnumParser.parseEnum(DrivingRuleType.class,
                                    o.get("drivingRuleType").getAsString(),
                                    DrivingRuleType.BREAK_DRIVE_HOURS);

                            // Each of these keys must be present with a non-null value, since get
                            // returns null for a missing key.
                            String iconLabel = o.get("iconLabel").getAsString();
                            String message = o.get("message").getAsString();
                            DateTime timestamp = new DateTime(o.get("timestamp").getAsString());
                            String title = o.get("title").getAsString();
                            String toolTipText = o.get("toolTipText").getAsString();

                            DriverViolation violation = new DriverViolation(iconLabel, drt, message, timestamp, title, toolTipText);
                            violations.add(violation);
                        }

                        // Violations are set only when the wrapper holds DriverViolations; without
                        // it the builder keeps its default.
                        calcBuilder.setViolations(violations);
                    }
                    break;

                default:
                    Log.w(LOG_TAG, "Unknown field to deserialize: " + entry.getKey());
                    break;
            }
        }

        DriverCalc calc = new DriverCalc(calcBuilder.build());
        calc.setSyncTime(mLastChangedDate);
        // The server id is kept in updatedMillis, just as serialize reads a stored history's
        // updatedMillis to send its server id.
        calc.setUpdatedMillis(id);

        return calc;
    }
}
