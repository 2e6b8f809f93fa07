// Stand-in for the React Native package RNReactNativeHapticFeedbackPackage: adds no native modules.
package com.mkuczera;

import com.facebook.react.EmptyReactPackage;

public class RNReactNativeHapticFeedbackPackage extends EmptyReactPackage {
}
