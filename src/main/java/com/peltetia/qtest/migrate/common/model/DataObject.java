/*
 * Provides a HashMap with loose key-case lookup and typed read helpers. Every as* reader goes
 * through the overridden get, so reads find keys stored in lowercase, uppercase or exactly as
 * given. Writes are not changed: put, containsKey and remove use the exact key.
 */
package com.peltetia.qtest.migrate.common.model;

import com.peltetia.qtest.migrate.common.util.JsonUtils;
import com.peltetia.qtest.migrate.common.util.Numbers;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DataObject extends HashMap<String, Object> implements Map<String, Object>, Serializable {

    private static final long serialVersionUID = 5905545423299987010L;

    public DataObject(int initialCapacity, float loadFactor) {
        super(initialCapacity, loadFactor);
    }

    public DataObject(int initialCapacity) {
        super(initialCapacity);
    }

    public DataObject() {
        super();
    }

    public DataObject(Map<? extends String, Object> m) {
        super(m);
    }

    @Override
    public Object get(Object key) {
        if (null == key) {
            return super.get(key);
        }

        String field = key.toString();
        Object obj = super.get(field.toLowerCase());
        if (null != obj) {
            return obj;
        } else {
            obj = super.get(field.toUpperCase());
            return null != obj ? obj : super.get(field);
        }
    }

    @Override
    public String toString() {
        return JsonUtils.toJson(this);
    }

    public Integer asInteger(String key) {
        return asInteger(key, 0);
    }

    public Integer asInteger(String key, Integer defaultValue) {
        return Numbers.asInteger(get(key), defaultValue);
    }

    public Long asLong(String key) {
        return asLong(key, 0L);
    }

    public Long asLong(String key, Long defaultValue) {
        return Numbers.asLong(get(key), defaultValue);
    }

    public String asString(String key) {
        return asString(key, "");
    }

    /**
     * Null or a missing key gives defaultValue; other non-strings are converted with toString.
     */
    public String asString(String key, String defaultValue) {
        Object value = get(key);
        if (null == value) {
            return defaultValue;
        }

        return value instanceof String ? (String) value : value.toString();
    }

    /**
     * The cast throws ClassCastException when the stored value is not a Date.
     */
    public Date asDate(String key) {
        return (Date) get(key);
    }

    /**
     * A present key holding null returns null, not the empty map. A non-Map value fails the
     * runtime cast to Map, and the catch turns that into an empty map.
     */
    public static Map<String, Object> asMap(Map<String, Object> map, String key) {
        if (null == map || !map.containsKey(key)) {
            return Collections.emptyMap();
        }

        try {
            return (Map<String, Object>) map.get(key);
        } catch (Exception ignored) {
            return Collections.emptyMap();
        }

    }
}
