/*
 * Lets Gson serialize one exact class normally while a subclass handles some named fields itself.
 * On write, the adapter runs Gson's own adapter, then replaces the bound keys in the tree with
 * what the extract hooks return. On read, it strips those keys before the delegate sees them and
 * passes them to the apply hooks. Subclasses register keys with addFieldNames; the default hooks
 * do nothing, which drops bound keys both ways.
 */
package com.solnonia.vtlib.serial;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class MappedTypeAdapterFactory<C> implements TypeAdapterFactory {

    /**
     * Read live on every write and read rather than copied when an adapter is made, so names added
     * later take effect too.
     */
    private final List<String> boundFieldNames = new ArrayList<>();
    private final Class<C> rawType;

    public MappedTypeAdapterFactory(Class<C> clazz) {
        super();
        this.rawType = clazz;
    }

    @Override
    public final <T> TypeAdapter<T> create(final Gson gson, TypeToken<T> type) {
        final Class rawType = type.getRawType();
        // Compares raw classes by identity, so subclasses of C and other types get null and Gson
        // tries its next factory.
        if(rawType == this.rawType) return (TypeAdapter<T>) createAdapter(gson, (TypeToken<C>)type);
        return null;
    }

    //create adapter for the given type.
    private TypeAdapter<C> createAdapter(final Gson gson, TypeToken<C> type) {
        // getDelegateAdapter skips this factory; asking gson.getAdapter here would return this
        // same adapter and recurse without end.
        final TypeAdapter<C> delegate = gson.getDelegateAdapter(this, type);
        final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
        return new TypeAdapter<C>() {
            @Override
            public void write(JsonWriter out, C object) throws IOException {
                if (object == null) {
                    out.nullValue();
                    return;
                }
                // With bound key "a", the delegate tree {"a":1,"b":2} and a hook map {"a":"x"}
                // become {"b":2,"a":"x"}; an empty hook map gives {"b":2}.
                JsonElement jsonElement = delegate.toJsonTree(object);
                Map<String, JsonElement> orginalFields = getSerializedFields(object, boundFieldNames);
                writeFields(jsonElement, orginalFields);
                elementAdapter.write(out, jsonElement);
            }
            @Override
            public C read(JsonReader in) throws IOException {
                JsonElement jsonElement = elementAdapter.read(in);
                if (jsonElement.isJsonNull()) return null;
                // Bound keys are removed first, so the delegate never fills those fields; a key
                // holding JSON null still reaches the map as a JsonNull.
                Map<String, JsonElement> extracted = extractFields(jsonElement);
                C result = delegate.fromJsonTree(jsonElement);
                result = applyFields(result, extracted);
                return result;
            }
        };
    }

    protected final void addFieldNames(String... fieldNames) {
        Collections.addAll(boundFieldNames, fieldNames);
    }

    private Map<String, JsonElement> extractFields(JsonElement element) {
        // Gson's getAsJsonObject throws if the JSON is not an object; removal runs even for absent
        // keys.
        JsonObject jsonObject = element.getAsJsonObject();
        Map<String, JsonElement> fieldMap = new HashMap<>();
        for(String fieldName : boundFieldNames) {
            if(jsonObject.get(fieldName) != null) {
                fieldMap.put(fieldName, jsonObject.get(fieldName));
            }
            jsonObject.remove(fieldName);
        }
        return fieldMap;
    }

    protected C applyFields(C toRead, Map<String, JsonElement> fieldMap) {
        return applyValues(toRead, fieldMap);
    }

    /**
     * The same hook under the name most subclasses override: restores the extracted values.
     */
    protected C applyValues(C toRead, Map<String, JsonElement> values) {
        return toRead;
    }

    private void writeFields(JsonElement element, Map<String, JsonElement> fieldMap) {
        JsonObject jsonObject = element.getAsJsonObject();
        for(String fieldName : boundFieldNames) {
            jsonObject.remove(fieldName);
            JsonElement elementToWrite = fieldMap.get(fieldName);
            if(elementToWrite != null) jsonObject.add(fieldName, elementToWrite);
        }
    }

    /**
     * Write-side hooks chain getSerializedFields to extractFields to extractValues, just as
     * applyFields calls applyValues on read; overriding any link replaces those below it.
     */
    protected Map<String, JsonElement> getSerializedFields(C toWrite, List<String> boundFieldNames) {
        return extractFields(toWrite, boundFieldNames);
    }

    /**
     * The writing hook under the names that subclasses override: the values of the bound fields.
     */
    protected Map<String, JsonElement> extractFields(C toWrite, List<String> boundFieldNames) {
        return extractValues(toWrite, boundFieldNames);
    }

    protected Map<String, JsonElement> extractValues(C toWrite, List<String> boundFieldNames) {
        return Collections.emptyMap();
    }
}
