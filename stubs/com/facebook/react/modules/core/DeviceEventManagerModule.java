// Stand-in for React Native's DeviceEventManagerModule: the emitter through which native code sends
// events to JS.
package com.facebook.react.modules.core;

public final class DeviceEventManagerModule {
    private DeviceEventManagerModule() {}

    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
