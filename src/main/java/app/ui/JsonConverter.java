/*
 * Converts between org.json trees and plain Java collections. unwrap and its helpers turn
 * JSONObject into HashMap, JSONArray into ArrayList and JSONObject.NULL into null, recursively;
 * wrap goes the other way.
 */
package app.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonConverter {

    public static Object unwrap(Object o) throws JSONException {
        if (o == JSONObject.NULL) return null;
        if (o instanceof JSONObject) return toMap((JSONObject) o);
        if (o instanceof JSONArray) return toList((JSONArray) o);
        // Strings, numbers and booleans fall through unchanged.
        return o;
    }

    public static Object wrap(Object o) throws JSONException {
        // Only HashMap instances become JSONObjects. List values are wrapped element by element
        // and other values through wrap, both recursively, and keys are converted with toString.
        if (o instanceof HashMap) {
            HashMap<String, Object> hm = (HashMap<String, Object>) o;
            JSONObject result = new JSONObject();
            for (Object key : hm.keySet()) {
                Object val = hm.get(key);
                if (val instanceof List) {
                    JSONArray list = new JSONArray();
                    for (Object item : (List) val) {
                        Object wrapped = wrap(item);
                        list.put(wrapped);
                    }
                    result.put(key.toString(), list);
                }
                else {
                    Object wrap = wrap(val);
                    result.put(key.toString(), wrap);
                }
            }
            return result;
        }
        // A top-level Iterable becomes a JSONArray whose elements are put as they are, without
        // recursive wrapping.
        if (o instanceof Iterable) {
            JSONArray result = new JSONArray();
            for (Object object : (Iterable) o) {
                result.put(object);
            }
            return result;
        }
        return o;
    }

    public static ArrayList toList(JSONArray array) throws JSONException {
        ArrayList list = new ArrayList();
        for (int i = 0; i < array.length(); i++) {
            list.add(unwrap(array.get(i)));
        }
        return list;
    }

    public static HashMap<String, Object> toMap(JSONObject object) throws JSONException {
        HashMap<String, Object> map = new HashMap<>();
        Iterator keys = object.keys();
        while (keys.hasNext()) {
            // JSONObject keys are strings, so the cast holds; each value is unwrapped recursively.
            String key = (String) keys.next();
            map.put(key, unwrap(object.get(key)));
        }
        return map;
    }
}
