/*
 * Exposes a React Native module named CustomModule that lets Java code push named events to
 * JavaScript through the device event emitter, and lets JavaScript cancel a posted notification by
 * tag and id.
 */
package ar.com.mibera.garnet;

import android.app.NotificationManager;
import android.content.Context;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class CustomModule extends ReactContextBaseJavaModule {

    protected Callback mCallback;
    /**
     * Static, so each new instance overwrites it, and both methods use the context of the most
     * recently built module.
     */
    private static ReactApplicationContext reactContext;

    private DeviceEventManagerModule.RCTDeviceEventEmitter mEmmiter = null;

     CustomModule(ReactApplicationContext context){
        super(context);
        reactContext =context;
    }

    public void sendCallbackToRN (String eventName, String message, int type){
        WritableMap params = Arguments.createMap();
        params.putString("message", message);
        params.putInt("code", type);
        // The emitter is looked up on the first send and then reused; if the lookup yields null,
        // the event is dropped and the next send tries again.
        if (mEmmiter == null) {
            mEmmiter = reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
        }
        if (mEmmiter != null) {
            mEmmiter.emit(eventName, params);
        }
    }

    @Override
    public String getName() {
        return "CustomModule";
    }

    @ReactMethod
    public void removeNotification(String tag, int id) {
        // Cancels only the notification posted with this exact tag and id pair; a null tag matches
        // one posted without a tag.
        NotificationManager notificationManager = (NotificationManager) reactContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(tag, id);
    }

}
