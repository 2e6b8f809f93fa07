// Stand-in for the React Native package RNFirebaseAuthPackage: adds no native modules.
package io.invertase.firebase.auth;

import com.facebook.react.EmptyReactPackage;

public class RNFirebaseAuthPackage extends EmptyReactPackage {
}
