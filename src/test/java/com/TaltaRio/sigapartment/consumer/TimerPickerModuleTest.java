/*
 * Drives the TimerPicker React Native module through a running MainActivity, then builds the
 * PickerActivity it started. The tests turn its NumberPicker wheels and check the ranges, the
 * chosen time and what the JavaScript side receives. open() calls the module method by reflection
 * and takes the intent recorded on MainActivity's shadow. deliver() passes the picker's result
 * back to MainActivity, after which the callback's value is found in results.
 */
package com.TaltaRio.sigapartment.consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.NumberPicker;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TimerPickerModuleTest {
  /**
   * Holds only the first argument of each callback invocation.
   */
  private final List<Object> results = new ArrayList<>();
  private final Callback callback = args -> results.add(args[0]);
  private ReactContext context;
  private MainActivity main;

  @Before
  public void setUp() {
    ReactApplication app = (ReactApplication) RuntimeEnvironment.getApplication();
    context = app.getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
    // Started intents are read from this activity's shadow, so the tests rely on the module
    // starting the picker through it.
    main = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  private PickerActivity open(String method, Object... args) throws Exception {
    NativeModule module = context.getNativeModule("TimerPicker");
    // Every declared method with that name is invoked with the same arguments, so the arguments
    // must fit each of them.
    for (Method m : module.getClass().getDeclaredMethods()) {
      if (m.getName().equals(method)) {
        m.setAccessible(true);
        m.invoke(module, args);
      }
    }
    // The four-argument form (with a callback) starts the picker for a result. The three-argument
    // show form starts it plainly, so a different shadow queue holds its intent.
    Intent intent = args.length == 4
        ? shadowOf(main).getNextStartedActivityForResult().intent
        : shadowOf(main).getNextStartedActivity();
    return Robolectric.buildActivity(PickerActivity.class, intent).setup().get();
  }

  /**
   * setValue does not fire the change listener. The shadow's stored listener is therefore called
   * by hand with the old and new values, as a swipe would do.
   */
  private static void turn(NumberPicker wheel, int value) {
    int old = wheel.getValue();
    wheel.setValue(value);
    shadowOf(wheel).getOnValueChangeListener().onValueChange(wheel, old, value);
  }

  private void deliver(PickerActivity picker) {
    shadowOf(main).receiveResult(new Intent(main, PickerActivity.class),
        shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
  }

  @Test
  public void showWithCallbackReturnsChosenDayWithinRange() throws Exception {
    PickerActivity picker = open("showWithCallback", "2024-3-1", "2024-3-31", 1, callback);
    NumberPicker year = picker.findViewById(R.id.year);
    NumberPicker month = picker.findViewById(R.id.month);
    NumberPicker day = picker.findViewById(R.id.day);
    // For 2024-3-1 to 2024-3-31 the expected bounds are: year 2024 to 2024, month 3 to 3, and day
    // 1 to 31.
    assertEquals("2024 2024 3 3 1 31", year.getMinValue() + " " + year.getMaxValue() + " "
        + month.getMinValue() + " " + month.getMaxValue() + " " + day.getMinValue() + " " + day.getMaxValue());
    assertEquals(31, day.getValue()); // the end lies before today
    // Type 1 hides the hour wheel.
    assertEquals(View.GONE, picker.findViewById(R.id.hour).getVisibility());

    turn(day, 5);
    picker.findViewById(R.id.tv_finish).performClick();
    assertTrue(picker.isFinishing());
    deliver(picker);
    // Turning the day to 5 gives a zero-padded date with the time set to midnight.
    assertEquals("[2024-03-05 00:00:00]", results.toString());
  }

  @Test
  public void typeTwoAddsHourBoundedOnTheLastDay() throws Exception {
    PickerActivity picker = open("showWithCallback", "2024-3-1", "2024-3-31", 2, callback);
    NumberPicker hour = picker.findViewById(R.id.hour);
    assertEquals(View.VISIBLE, hour.getVisibility());
    assertEquals(0, hour.getMaxValue()); // the range ends at 2024-03-31 00:00

    turn(picker.findViewById(R.id.day), 30);
    // Off the range's last day, the hour wheel opens to the full 0 to 23.
    assertEquals(23, hour.getMaxValue());
    turn(hour, 15);
    picker.findViewById(R.id.tv_finish).performClick();
    deliver(picker);
    assertEquals("[2024-03-30 15:00:00]", results.toString());
  }

  @Test
  public void cancelClosesWithoutResult() throws Exception {
    PickerActivity picker = open("showWithCallback", "2024-3-1", "2024-3-31", 1, callback);
    picker.findViewById(R.id.iv_cancel).performClick();
    assertTrue(picker.isFinishing());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
    assertNull(shadowOf(picker).getResultIntent());
    deliver(picker);
    assertTrue(results.isEmpty());
  }

  @Test
  public void showEmitsGetTimeOnEachChangeStartingAtRangeStart() throws Exception {
    // The form without a callback reports through emitted events instead of results.
    PickerActivity picker = open("show", "2099-1-1", "2099-12-31", 1);
    NumberPicker day = picker.findViewById(R.id.day);
    assertEquals(1, day.getValue()); // the start lies after today

    turn(day, 31);
    turn(picker.findViewById(R.id.month), 2); // day 31 falls back to February's last
    List<String> times = new ArrayList<>();
    // Each wheel change emits one getTime event, so two turns yield two events.
    for (ReactContext.Event event : context.getEmittedEvents()) {
      assertEquals("getTime", event.name);
      times.add((String) event.data);
    }
    assertEquals("[2099-01-31 00:00:00, 2099-02-28 00:00:00]", times.toString());
  }
}
