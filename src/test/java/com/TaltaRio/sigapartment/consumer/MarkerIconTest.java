/*
 * Gets the marker icon view manager from the running React host, makes a view through it and feeds
 * it props the way React Native would. It checks that iconTitle and isSelect reach the view and
 * that the view's callback runs once per update.
 */
package com.TaltaRio.sigapartment.consumer;

import static org.junit.Assert.assertEquals;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.quanoria.reactnative.baidumap.view.OverlayMarkerIcon;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MarkerIconTest {

  @Test
  @SuppressWarnings("unchecked")
  public void managerFromHostMakesViewAndPropsReachItAndItsCallback() {
    ReactApplicationContext context = (ReactApplicationContext) ((ReactApplication) RuntimeEnvironment.getApplication())
        .getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
    ViewManager<OverlayMarkerIcon> manager = context.getViewManager("BaiduMapOverlayMarkerIcon");
    OverlayMarkerIcon view = manager.createView(new ThemedReactContext(context, context));
    // A one-element array lets the lambda count calls, because a lambda can only capture
    // effectively final locals.
    int[] refreshed = {0};
    view.setCallback(() -> refreshed[0]++);

    WritableMap props = Arguments.createMap();
    props.putString("iconTitle", "3栋");
    manager.updateProperties(view, props);
    assertEquals("3栋", view.getIconTitle());
    // isSelect was not in the first props yet reads FALSE, so a new view starts unselected rather
    // than null.
    assertEquals(Boolean.FALSE, view.getIsSelect());

    // isSelect is set through the java.util.Map view of the WritableMap, which relies on this map
    // implementation also being a Map.
    WritableMap select = Arguments.createMap();
    ((java.util.Map<String, Object>) select).put("isSelect", true);
    manager.updateProperties(view, select);
    assertEquals(Boolean.TRUE, view.getIsSelect());
    // Two updateProperties calls give two callback runs.
    assertEquals(2, refreshed[0]);
  }
}
