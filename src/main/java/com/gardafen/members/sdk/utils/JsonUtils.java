package com.gardafen.members.sdk.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Conversions between org.json values and plain maps and lists.
 */
public final class JsonUtils {

    private JsonUtils() {
    }

    /** The object's entries, nested objects and arrays turned into maps and lists. */
    @SuppressWarnings("unchecked")
    public static <T> HashMap<String, T> toMap(JSONObject json) throws JSONException {
        HashMap<String, T> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, (T) unwrapJson(json.get(key)));
        }
        return map;
    }

    /** The array's entries as strings. */
    public static List<String> toList(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    /** A JSON value as a plain one: objects become maps, arrays lists, JSON null null. */
    public static Object unwrapJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            HashMap<String, Object> map = new HashMap<>();
            JSONObject json = (JSONObject) value;
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, unwrapJson(json.opt(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(unwrapJson(array.opt(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    /** A map as a JSON object, nested maps, lists and arrays included. */
    public static JSONObject wrapJson(Map<String, ?> map) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            json.put(entry.getKey(), wrapValue(entry.getValue()));
        }
        return json;
    }

    @SuppressWarnings("unchecked")
    private static Object wrapValue(Object value) throws JSONException {
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof Map) {
            return wrapJson((Map<String, ?>) value);
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.put(wrapValue(item));
            }
            return array;
        }
        if (value instanceof Object[]) {
            JSONArray array = new JSONArray();
            for (Object item : (Object[]) value) {
                array.put(wrapValue(item));
            }
            return array;
        }
        return value;
    }
}
