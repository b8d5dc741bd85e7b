// Stand-in for React Native's DefaultNewArchitectureEntryPoint: the new architecture is off
// (BuildConfig.IS_NEW_ARCHITECTURE_ENABLED is false), so Fabric is not enabled.
package com.facebook.react.defaults;

public final class DefaultNewArchitectureEntryPoint {
    public static boolean fabricEnabled = false;

    private DefaultNewArchitectureEntryPoint() {}
}
