// Stand-in for React Native's NativeModule: a Java module known to the host by name.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
