/*
 * Registers the map marker icon view with React Native. The package adds no native modules and
 * exactly one view manager, OverlayMarkerIconManager, which the tests look up as
 * BaiduMapOverlayMarkerIcon.
 */
package org.quanoria.reactnative.baidumap;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import org.quanoria.reactnative.baidumap.uimanager.OverlayMarkerIconManager;

import java.util.Collections;
import java.util.List;

/**
 * 百度地图 - 注册Icon图层管理类
 */
public class BaiduMapPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // Each call builds a new manager instance.
        return Collections.<ViewManager>singletonList(new OverlayMarkerIconManager());
    }
}
