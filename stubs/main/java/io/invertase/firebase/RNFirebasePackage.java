// Stand-in for the React Native package RNFirebasePackage: adds no native modules.
package io.invertase.firebase;

import com.facebook.react.EmptyReactPackage;

public class RNFirebasePackage extends EmptyReactPackage {
}
