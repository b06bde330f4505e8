/*
 * Runs MappedTypeAdapterFactory through Gson with a UnitConverter registered. On read, the fields
 * named by addFieldNames are taken out of the JSON and handed to applyFields instead of being set
 * on the object. On write, the map from getSerializedFields is written in their place. Only Unit
 * itself goes through the converter, and null values are written and read as plain null.
 */
package com.solnonia.vtlib.serial;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The base of the API converters: bound JSON fields are moved aside on read and supplied by the
 * converter on write.
 */
public class MappedTypeAdapterFactoryTest {

    static class Unit {
        String name;
        String code;
    }

    static class SubUnit extends Unit {
    }

    /** Keeps "code" out of the bound object and writes it upper-cased from the name. */
    static class UnitConverter extends MappedTypeAdapterFactory<Unit> {
        /**
         * Holds the field map last passed to applyFields; it stays null while no Unit has been
         * read through the converter.
         */
        Map<String, JsonElement> seen;

        UnitConverter() {
            super(Unit.class);
            addFieldNames("code");
        }

        @Override
        protected Unit applyFields(Unit unit, Map<String, JsonElement> fields) {
            seen = fields;
            return unit;
        }

        @Override
        protected Map<String, JsonElement> getSerializedFields(Unit unit, List<String> names) {
            // A null name gives an empty map, so no code field is written at all.
            return unit.name == null ? Collections.emptyMap()
                    : Collections.singletonMap("code", new JsonPrimitive(unit.name.toUpperCase()));
        }
    }

    @Test
    public void boundFieldsAreMovedAsideOnReadAndSuppliedOnWrite() {
        UnitConverter converter = new UnitConverter();
        Gson gson = new GsonBuilder().registerTypeAdapterFactory(converter).create();

        Unit u = gson.fromJson("{\"name\":\"truck\",\"code\":\"x1\"}", Unit.class);
        assertEquals("truck", u.name);
        assertNull(u.code);
        assertEquals("x1", converter.seen.get("code").getAsString());

        // The object's own code is not written; the upper-cased name takes its place.
        u.code = "ignored";
        assertEquals("{\"name\":\"truck\",\"code\":\"TRUCK\"}", gson.toJson(u));

        u.name = null;
        // Gson leaves out the null name and the empty map adds no code, so the object writes as
        // {}.
        assertEquals("{}", gson.toJson(u));
    }

    @Test
    public void onlyTheExactClassIsHandled() {
        UnitConverter converter = new UnitConverter();
        Gson gson = new GsonBuilder().registerTypeAdapterFactory(converter).create();
        // SubUnit is not Unit itself, so Gson's plain reflection reads it: code keeps y2 and
        // applyFields is never called.
        SubUnit s = gson.fromJson("{\"name\":\"van\",\"code\":\"y2\"}", SubUnit.class);
        assertEquals("y2", s.code);
        assertNull(converter.seen);
        String json = gson.toJson(s);
        assertTrue(json.contains("\"code\":\"y2\""));
        assertFalse(json.contains("VAN"));
    }

    @Test
    public void aNullOfTheTypeIsWrittenAndReadAsNull() {
        Gson gson = new GsonBuilder().registerTypeAdapterFactory(new UnitConverter()).create();
        Type units = new TypeToken<List<Unit>>() {}.getType();
        assertEquals("[null]", gson.toJson(Collections.singletonList((Unit) null), units));
        List<Unit> read = gson.fromJson("[null]", units);
        assertNull(read.get(0));
    }
}
