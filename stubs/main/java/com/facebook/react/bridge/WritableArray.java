// Stand-in for React Native's WritableArray: a list of values handed to the script side.
package com.facebook.react.bridge;

import java.util.ArrayList;

/**
 * Lacks pushBoolean and the ReadableArray getters of React Native's WritableArray.
 */
public interface WritableArray {
    void pushString(String value);

    void pushInt(int value);

    void pushDouble(double value);

    void pushNull();

    void pushMap(WritableMap value);

    void pushArray(WritableArray value);

    ArrayList<Object> toArrayList();
}
