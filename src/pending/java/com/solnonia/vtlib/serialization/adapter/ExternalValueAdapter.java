package com.solnonia.vtlib.serialization.adapter;

import com.c.a.b.i;
import com.c.a.e.h;
import com.c.a.e.k;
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
public class ExternalValueAdapter  implements JsonDeserializer<i>, JsonSerializer<i> {

    @Override
    public i deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return parseExternalValue(json, typeOfT, context);
    }

    @Override
    public JsonElement serialize(i src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(src.toString());
    }

    /**
     * Returns null instead of throwing when the string cannot be read, so whatever receives the
     * result must accept null.
     */
    public i parseExternalValue(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        final String idString = json.getAsJsonPrimitive().getAsString();
        i id = null;
        try {
            // An h thrown here is printed and swallowed. No other exception type is caught.
            id = new k().a(idString);
        } catch (h e) {
            e.printStackTrace();
        }
        return id;
    }

}
