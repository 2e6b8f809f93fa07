// Stand-in for the React Native package LinearGradientPackage: adds no native modules.
package com.BV.LinearGradient;

import com.facebook.react.EmptyReactPackage;

public class LinearGradientPackage extends EmptyReactPackage {
}
