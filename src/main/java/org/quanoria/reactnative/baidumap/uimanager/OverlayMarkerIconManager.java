/*
 * Exposes OverlayMarkerIcon to React Native as BaiduMapOverlayMarkerIcon. React Native calls
 * createViewInstance for each new view and routes the JavaScript props iconTitle and isSelect to
 * the setters below. Those setters pass the values straight to the view.
 */
package org.quanoria.reactnative.baidumap.uimanager;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;

import org.quanoria.reactnative.baidumap.view.OverlayMarkerIcon;

/**
 * 百度地图 - Icon图层管理类
 */

public class OverlayMarkerIconManager extends ViewGroupManager<OverlayMarkerIcon> {

    @Override
    protected OverlayMarkerIcon createViewInstance(ThemedReactContext reactContext) {
        return new OverlayMarkerIcon(reactContext);
    }

    @ReactProp(name = "iconTitle")
    public void setIconTitle(OverlayMarkerIcon view, String iconTitle) {
        view.setIconTitle(iconTitle);
    }

    /**
     * The parameter is a boxed Boolean, so a removed prop can reach the view as null.
     */
    @ReactProp(name = "isSelect")
    public void setIsSelect(OverlayMarkerIcon view, Boolean isSelect){
        view.setIsSelect(isSelect);
    }

    @Override
    public String getName() {
        // The name JavaScript uses to look up this native view component.
        return "BaiduMapOverlayMarkerIcon";
    }
}
