// Stand-in for React Native's JavaOnlyArray: a WritableArray kept in a Java list.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

/**
 * There is no pushBoolean or any read method, unlike React Native's JavaOnlyArray.
 */
public class JavaOnlyArray implements WritableArray {
    private final List<Object> list = new ArrayList<>();

    @Override
    public void pushString(String value) {
        list.add(value);
    }

    @Override
    public void pushInt(int value) {
        list.add(value);
    }

    @Override
    public void pushDouble(double value) {
        list.add(value);
    }

    @Override
    public void pushNull() {
        list.add(null);
    }

    @Override
    public void pushMap(WritableMap value) {
        list.add(value);
    }

    @Override
    public void pushArray(WritableArray value) {
        list.add(value);
    }

    @Override
    public ArrayList<Object> toArrayList() {
        ArrayList<Object> result = new ArrayList<>();
        for (Object value : list) {
            result.add(Arguments.toJava(value));
        }
        return result;
    }

    @Override
    public String toString() {
        return list.toString();
    }
}
