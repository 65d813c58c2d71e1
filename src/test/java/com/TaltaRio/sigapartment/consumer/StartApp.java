/*
 * Runs the app under Robolectric, starting from the launch intent of its own package, and follows
 * each activity that the previous one started until an activity starts no other. For each activity
 * it prints the visible view tree. When a screen starts nothing by itself, the press entry at that
 * screen's index is clicked and the activity started by the click is followed instead.
 */
package com.TaltaRio.sigapartment.consumer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.soloader.SoLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: launches the app from the launcher activity its manifest names
 * and prints what each screen shows. -Dpress=同意 presses the button with that text and follows
 * the screen it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

  /**
   * The loop counter is the screen's index, not a count of presses. For example, if screen 0
   * starts screen 1 on its own and screen 1 starts nothing, presses[1] is used and presses[0] is
   * never clicked.
   */
  @Test
  public void start() throws Exception {
    Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    System.out.println("== " + RuntimeEnvironment.getApplication().getClass().getSimpleName()
        + " (SoLoader initialised: " + SoLoader.isInitialized() + ")");
    // An empty or unset property gives no presses. Otherwise the value is split on commas, so
    // "a,b" gives two entries.
    String[] presses = System.getProperty("press", "").isEmpty() ? new String[0] : System.getProperty("press").split(",");
    for (int i = 0; intent != null; i++) {
      // The class named in the intent is loaded by reflection. setup() drives the activity through
      // create, start and resume, so anything it starts during those steps is recorded by its
      // shadow.
      Activity activity = Robolectric.buildActivity(
          Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
      System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
      print(activity.getWindow().getDecorView(), "  ");
      // This reads the intent that the activity passed to startActivity while it was being set up.
      // It is null when nothing was started.
      intent = shadowOf(activity).getNextStartedActivity();
      if (intent == null && i < presses.length) {
        System.out.println("-- press [" + presses[i] + "]");
        press(activity.getWindow().getDecorView(), presses[i]);
        // The click handler may start an activity, so the shadow is read again. If no button had
        // that text, the intent stays null and the loop ends.
        intent = shadowOf(activity).getNextStartedActivity();
      }
    }
  }

  /**
   * Walks the tree depth first, and a hidden view's whole subtree is skipped. The indent is passed
   * on unchanged, so the output is flat. Button is tested before TextView because Button is a
   * subclass of it.
   */
  private static void print(View view, String indent) {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof Button) {
      System.out.println(indent + "[" + ((Button) view).getText() + "]");
    } else if (view instanceof TextView) {
      System.out.println(indent + ((TextView) view).getText());
    } else if (view.getContentDescription() != null) {
      System.out.println(indent + "<" + view.getClass().getSimpleName() + " " + view.getContentDescription() + ">");
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        print(((ViewGroup) view).getChildAt(i), indent);
      }
    }
  }

  /**
   * Returns true at the first button in depth-first order whose text matches and whose
   * performClick reports a handled click. Otherwise the search goes on to later siblings.
   */
  private static boolean press(View view, String text) {
    if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
      return view.performClick();
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        if (press(((ViewGroup) view).getChildAt(i), text)) {
          return true;
        }
      }
    }
    return false;
  }
}
