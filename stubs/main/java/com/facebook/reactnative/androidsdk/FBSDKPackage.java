// Stand-in for the React Native package FBSDKPackage: sign-in modules are not rebuilt, so it adds
// none and the callback manager is not used.
package com.facebook.reactnative.androidsdk;

import com.facebook.CallbackManager;
import com.facebook.react.EmptyReactPackage;

public class FBSDKPackage extends EmptyReactPackage {
    public FBSDKPackage(CallbackManager callbackManager) {
    }
}
