/*
 * Supplies the React host with one NativeBleUtil module per React context and no view managers.
 */
package com.TaltaRio.sigapartment.consumer;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Registers the "NativeBleUtil" module (the door lock) with the React host.
 */
public class NativeBleUtilPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call builds a new module bound to the given context and returns it in an immutable
        // one-element list.
        return Collections.<NativeModule>singletonList(new NativeBleUtil(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
