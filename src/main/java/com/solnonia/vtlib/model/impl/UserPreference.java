/*
 * Holds one preference of a user as a key, a PrefType, the owning user's server id and a single
 * string value, with userServerId mapped by Gson to the JSON name "userId". The typed getters
 * parse that one string on each call. The fluent with methods, which the interface setters route
 * into, set a field and return the same instance so calls can be chained.
 */
package com.solnonia.vtlib.model.impl;

import com.google.gson.annotations.SerializedName;
import com.solnonia.model.impl.PrefType;
import com.solnonia.vtlib.model.IUserPreference;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class UserPreference extends Model implements IUserPreference {

    @SerializedName("userId")
    private long userServerId;
    private String key;
    private PrefType prefType;
    /**
     * Starts empty rather than null, so the parsing getters read "" before any value is set and
     * fall back to their defaults.
     */
    private String stringVal = "";

    @Override
    public IUserPreference setLongValue(long value) {
        // Stores the number as its decimal text, e.g. 42 becomes "42", which the parsing getters
        // read back.
        return withLongValue(value);
    }

    @Override
    public IUserPreference setStringValue(String value) {
        return withValue(value);
    }

    private void setUserServerId(long userServerId) {
        this.userServerId = userServerId;
    }

    @Override
    public long getLongValue() {
        return this.userServerId;
    }

    private void setPrefType(PrefType prefType) {
        this.prefType = prefType;
    }

    @Override
    public PrefType getType() {
        PrefType prefType = this.prefType;
        // Throws instead of returning null when withPrefType has not been called; getKey below
        // does the same for withKey.
        if (this.prefType == null) {
            Intrinsics.throwUninitializedPropertyAccessException("prefType");
        }

        return prefType;
    }

    private void setKey(String key) {
        this.key = key;
    }

    @Override
    public String getKey() {
        String key = this.key;
        if (this.key == null) {
            Intrinsics.throwUninitializedPropertyAccessException("key");
        }

        return key;
    }

    private void setStringVal(String s) {
        this.stringVal = s;
    }

    @Override
    public String getStringValue() {
        return this.stringVal;
    }

    @Override
    public int getIntValue() {
        // Yields 0 for text that is not a whole number in int range, e.g. "abc", "1.5" or
        // "3000000000".
        Integer parsed = StringsKt.toIntOrNull(this.getStringValue());
        return parsed != null ? parsed.intValue() : 0;
    }

    @Override
    public long getId() {
        Long parsed = StringsKt.toLongOrNull(this.getStringValue());
        return parsed != null ? parsed.longValue() : 0L;
    }

    @Override
    public boolean getBooleanValue() {
        // True only for "true" in any letter case; any other text, including the empty default,
        // gives false.
        return Boolean.parseBoolean(this.getStringValue());
    }

    public UserPreference withKey(String key) {
        Intrinsics.checkParameterIsNotNull(key, "key");
        setKey(key);
        return this;
    }

    public UserPreference withUserServerId(long userServerId) {
        setUserServerId(userServerId);
        return this;
    }

    public UserPreference withPrefType(PrefType prefType) {
        Intrinsics.checkParameterIsNotNull(prefType, "prefType");
        setPrefType(prefType);

        return this;
    }

    public UserPreference withLongValue(long value) {
        setStringVal(String.valueOf(value));
        return this;
    }

    public UserPreference withValue(String value) {
        Intrinsics.checkParameterIsNotNull(value, "value");
        setStringVal(value);
        return this;
    }

    @Override
    public long getUserId() {
        return this.userServerId;
    }
}
