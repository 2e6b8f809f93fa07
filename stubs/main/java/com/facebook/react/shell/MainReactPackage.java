// Stand-in for React Native's MainReactPackage: the core modules are not rebuilt, so it adds none.
package com.facebook.react.shell;

import com.facebook.react.EmptyReactPackage;

public class MainReactPackage extends EmptyReactPackage {
}
