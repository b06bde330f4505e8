/*
 * Converts Joda DateTime values to and from JSON strings. serialize writes DateTime.toString, an
 * ISO 8601 timestamp with offset, and deserialize parses such a string back.
 */
package com.solnonia.vtlib.serialization.adapter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.joda.time.DateTime;

public class DateTimeAdapter implements JsonDeserializer<DateTime>, JsonSerializer<DateTime> {

    @Override
    public DateTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        return parseDateTime(json, typeOfT, context);
    }

    @Override
    public JsonElement serialize(DateTime src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(src.toString());
    }

    /**
     * The JSON value must be a primitive. The parsed instant is kept, but it is expressed in the
     * default time zone.
     */
    public DateTime parseDateTime(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        final String dateString = json.getAsJsonPrimitive().getAsString();
        return new DateTime(dateString);
    }
}
