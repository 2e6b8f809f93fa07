// Stand-in for the React Native package RNGestureHandlerPackage: adds no native modules.
package com.swmansion.gesturehandler.react;

import com.facebook.react.EmptyReactPackage;

public class RNGestureHandlerPackage extends EmptyReactPackage {
}
