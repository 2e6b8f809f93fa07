// Stand-in for the React Native package RNFSPackage: adds no native modules.
package com.rnfs;

import com.facebook.react.EmptyReactPackage;

public class RNFSPackage extends EmptyReactPackage {
}
