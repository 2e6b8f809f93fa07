// Stand-in for React Native's JavaScriptModule: marks interfaces implemented by the script side.
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
