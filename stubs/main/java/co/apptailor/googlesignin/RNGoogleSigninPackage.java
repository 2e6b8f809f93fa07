// Stand-in for the React Native package RNGoogleSigninPackage: adds no native modules.
package co.apptailor.googlesignin;

import com.facebook.react.EmptyReactPackage;

public class RNGoogleSigninPackage extends EmptyReactPackage {
}
