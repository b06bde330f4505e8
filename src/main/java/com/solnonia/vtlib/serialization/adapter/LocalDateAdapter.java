/*
 * Converts Joda LocalDate values to and from ISO date strings in yyyy-MM-dd form, with no time or
 * zone, so a date written by serialize parses back unchanged.
 */
package com.solnonia.vtlib.serialization.adapter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.joda.time.LocalDate;

public class LocalDateAdapter implements JsonDeserializer<LocalDate>, JsonSerializer<LocalDate> {

    @Override
    public LocalDate deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return parseLocalDate(json, typeOfT, context);
    }

    @Override
    public JsonElement serialize(LocalDate src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(src.toString());
    }

    /**
     * LocalDate.parse uses Joda's ISO local date parser and throws IllegalArgumentException on
     * text it cannot read.
     */
    public LocalDate parseLocalDate(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        final String dateString = json.getAsJsonPrimitive().getAsString();
        return LocalDate.parse(dateString);
    }
}
