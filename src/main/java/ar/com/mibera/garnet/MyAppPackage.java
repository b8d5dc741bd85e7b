package ar.com.mibera.garnet;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers this app's native modules with React Native. It lives in this package because the
 * modules' constructors are package-private.
 */
public class MyAppPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new CustomModule(reactContext));
        modules.add(new AvatarImageAndroid(reactContext));
        modules.add(new MyAndroidNativeModule(reactContext));
        return modules;
    }
}
