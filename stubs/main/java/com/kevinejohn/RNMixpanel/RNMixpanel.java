// Stand-in for the React Native package RNMixpanel: adds no native modules.
package com.kevinejohn.RNMixpanel;

import com.facebook.react.EmptyReactPackage;

public class RNMixpanel extends EmptyReactPackage {
}
