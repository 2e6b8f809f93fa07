// Stand-in for React Native's Promise: the result callback of an asynchronous module method.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    /**
     * Only these two methods exist, while React Native's Promise also has reject overloads taking
     * an error code and message.
     */
    void reject(Throwable throwable);
}
