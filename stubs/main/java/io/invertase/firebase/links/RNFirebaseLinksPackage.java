// Stand-in for the React Native package RNFirebaseLinksPackage: adds no native modules.
package io.invertase.firebase.links;

import com.facebook.react.EmptyReactPackage;

public class RNFirebaseLinksPackage extends EmptyReactPackage {
}
