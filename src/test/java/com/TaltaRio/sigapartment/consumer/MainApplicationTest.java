/*
 * Checks that the Robolectric application is MainApplication, that it has made itself the shared
 * instance and initialised SoLoader, and that its React Native host exposes three native modules
 * and the marker icon view manager. It then checks that MainActivity.onActivityResult with request
 * code 1 and RESULT_OK emits a "settingDetail" event carrying an empty map.
 */
package com.TaltaRio.sigapartment.consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.facebook.react.bridge.ReactContext;
import com.facebook.soloader.SoLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

  @Test
  public void appStartsThroughItAndItsHostLoadsEveryPackage() {
    MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    assertSame(app, MainApplication.getInstance());
    assertTrue(SoLoader.isInitialized());
    ReactContext context = app.getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
    for (String module : new String[] {"NativeBleUtil", "TimerPicker", "SIGPayManager"}) {
      // The module name is the assertion message, so a failure says which module is missing.
      assertNotNull(module, context.getNativeModule(module));
    }
    assertNotNull(context.getViewManager("BaiduMapOverlayMarkerIcon"));

    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    activity.onActivityResult(1, Activity.RESULT_OK, null);
    List<ReactContext.Event> events = context.getEmittedEvents();
    // Only the newest emitted event is checked, so events emitted during startup do not matter.
    assertEquals("settingDetail", events.get(events.size() - 1).name);
    assertEquals(0, ((java.util.Map<?, ?>) events.get(events.size() - 1).data).size());
  }
}
