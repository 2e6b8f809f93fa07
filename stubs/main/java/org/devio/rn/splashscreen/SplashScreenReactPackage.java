// Stand-in for the React Native package SplashScreenReactPackage: adds no native modules.
package org.devio.rn.splashscreen;

import com.facebook.react.EmptyReactPackage;

public class SplashScreenReactPackage extends EmptyReactPackage {
}
