// Stand-in for React Native's JavaOnlyMap: a WritableMap kept in an insertion-ordered Java map.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * There is no putBoolean or any read method such as getString or hasKey, unlike React Native's
 * JavaOnlyMap.
 */
public class JavaOnlyMap implements WritableMap {
    private final Map<String, Object> map = new LinkedHashMap<>();

    @Override
    public void putString(String key, String value) {
        map.put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        map.put(key, value);
    }

    @Override
    public void putDouble(String key, double value) {
        map.put(key, value);
    }

    @Override
    public void putNull(String key) {
        map.put(key, null);
    }

    @Override
    public void putMap(String key, WritableMap value) {
        map.put(key, value);
    }

    @Override
    public void putArray(String key, WritableArray value) {
        map.put(key, value);
    }

    @Override
    public HashMap<String, Object> toHashMap() {
        HashMap<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            result.put(entry.getKey(), Arguments.toJava(entry.getValue()));
        }
        return result;
    }

    @Override
    public String toString() {
        return map.toString();
    }
}
