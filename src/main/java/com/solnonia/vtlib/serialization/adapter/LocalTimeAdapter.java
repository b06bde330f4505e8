/*
 * Converts Joda LocalTime values to and from ISO time strings. serialize writes the HH:mm:ss.SSS
 * form, for example "14:30:00.000", which parseLocalTime reads back as the same time.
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

import org.joda.time.LocalTime;

public class LocalTimeAdapter implements JsonDeserializer<LocalTime>, JsonSerializer<LocalTime> {

    @Override
    public LocalTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        return parseLocalTime(json, typeOfT, context);
    }

    @Override
    public JsonElement serialize(LocalTime src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(src.toString());
    }

    /**
     * LocalTime.parse also accepts shorter ISO forms such as "14:30", and throws
     * IllegalArgumentException on text it cannot read.
     */
    public LocalTime parseLocalTime(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        final String timeString = json.getAsJsonPrimitive().getAsString();
        return LocalTime.parse(timeString);
    }
}
