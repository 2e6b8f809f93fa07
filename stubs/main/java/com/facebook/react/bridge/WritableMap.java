// Stand-in for React Native's WritableMap: a map of values handed to the script side.
package com.facebook.react.bridge;

import java.util.HashMap;

/**
 * Lacks putBoolean and the ReadableMap getters of React Native's WritableMap.
 */
public interface WritableMap {
    void putString(String key, String value);

    void putInt(String key, int value);

    void putDouble(String key, double value);

    void putNull(String key);

    void putMap(String key, WritableMap value);

    void putArray(String key, WritableArray value);

    HashMap<String, Object> toHashMap();
}
