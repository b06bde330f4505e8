/*
 * Converts Joda Durations to and from ISO strings of seconds, for example 90 seconds as "PT90S".
 * serialize writes Duration.toString, and deserialize passes the string to the Duration
 * constructor.
 */
package com.solnonia.vtlib.serialization.adapter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.joda.time.Duration;

public class DurationAdapter implements JsonDeserializer<Duration>, JsonSerializer<Duration> {

    @Override
    public Duration deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return parseDuration(json, typeOfT, context);
    }

    @Override
    public JsonElement serialize(Duration src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(src.toString());
    }

    /**
     * Joda's string conversion for a Duration accepts only the "PT<seconds>S" form, so a string
     * such as "PT1M" fails to parse.
     */
    public Duration parseDuration(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        final String dateString = json.getAsJsonPrimitive().getAsString();
        return new Duration(dateString);
    }

}
