/*
 * Reads and writes JTS Geometry values as Well-Known Text strings. serialize relies on
 * Geometry.toString returning WKT, for example "POINT (1 2)", and parsing feeds the JSON string to
 * a new WKTReader.
 */
package com.solnonia.vtlib.serialization.adapter;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Gson type adapter for external values, read and written in their string form.
 *
 */
public class ExternalValueAdapter  implements JsonDeserializer<Geometry>, JsonSerializer<Geometry> {

    @Override
    public Geometry deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return parseExternalValue(json, typeOfT, context);
    }

    @Override
    public JsonElement serialize(Geometry src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(src.toString());
    }

    /**
     * The JSON value must be a primitive. Text that WKTReader rejects comes back as null, so a
     * field holding bad text deserializes as null rather than failing the whole parse.
     */
    public Geometry parseExternalValue(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        final String idString = json.getAsJsonPrimitive().getAsString();
        Geometry id = null;
        try {
            // A ParseException thrown here is printed and swallowed. No other exception type is caught.
            id = new WKTReader().read(idString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return id;
    }

}
