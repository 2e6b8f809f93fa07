// Stand-in for the React Native package RNBluetoothManagerPackage: adds no native modules.
package com.solinor.bluetoothstatus;

import com.facebook.react.EmptyReactPackage;

public class RNBluetoothManagerPackage extends EmptyReactPackage {
}
