/*
 * Converts Joda time zones to and from their ID strings, such as "Europe/Paris", so a zone written
 * by serialize reads back as the same zone.
 */
package com.solnonia.vtlib.serialization.adapter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.joda.time.DateTimeZone;

public class DateTimeZoneAdapter implements JsonDeserializer<DateTimeZone>, JsonSerializer<DateTimeZone> {

    @Override
    public DateTimeZone deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return parseDateTimeZone(json, typeOfT, context);
    }

    @Override
    public JsonElement serialize(DateTimeZone src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(src.toString());
    }

    /**
     * DateTimeZone.forID throws IllegalArgumentException for an ID it does not recognise, so an
     * unknown zone fails the whole parse.
     */
    public DateTimeZone parseDateTimeZone(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        String dateTimeZoneId = json.getAsJsonPrimitive().getAsString();
        return DateTimeZone.forID(dateTimeZoneId);
    }
}
