// Stand-in for the React Native package RNFirebaseMessagingPackage: adds no native modules.
package io.invertase.firebase.messaging;

import com.facebook.react.EmptyReactPackage;

public class RNFirebaseMessagingPackage extends EmptyReactPackage {
}
