/*
 * Robolectric tests for the permission hint overlay that MainActivity adds as the last child of
 * its content view, and for the per-permission flags it keeps in the "permission" preferences. The
 * first test checks which hint each request shows, and how each kind of result hides the overlay
 * and sets the flag. The second test checks how window focus and a stored flag decide whether
 * checkPermission shows the location hint, and for how long.
 */
package com.TaltaRio.sigapartment.consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * The field initialiser gives every test a started activity; tests that need a fresh one
   * reassign it.
   */
  private MainActivity activity = Robolectric.setupActivity(MainActivity.class);

  private TextView overlay() {
    ViewGroup content = activity.findViewById(android.R.id.content);
    // The overlay is found as the content view's last child, so any view added after it would
    // break these lookups.
    return (TextView) content.getChildAt(content.getChildCount() - 1);
  }

  private SharedPreferences flags() {
    return activity.getSharedPreferences("permission", Context.MODE_PRIVATE);
  }

  @Test
  public void requestShowsMatchingHintAndResultHidesItAndStoresFlag() {
    String camera = Manifest.permission.CAMERA;
    String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    String location = Manifest.permission.ACCESS_FINE_LOCATION;
    String[][] requests = {{camera}, {storage}, {camera, storage}, {location}};
    String[] hints = {"摄像头权限使用说明", "存储权限使用说明", "存储、摄像头权限使用说明", "位置权限使用说明"};
    for (int i = 0; i < requests.length; i++) {
      // One request at a time: the framework answers a second pending one at once, empty.
      activity = Robolectric.setupActivity(MainActivity.class);
      activity.requestPermissions(requests[i], 7, (code, permissions, results) -> true);
      assertEquals(View.VISIBLE, overlay().getVisibility());
      // Each hint starts with its title, a full-width colon and a newline. The combined request
      // shows storage before camera even though camera was requested first.
      assertTrue(overlay().getText().toString().startsWith(hints[i] + "：\n"));
    }

    // Granted: flag false; plain denial (the system would ask again): true; "don't ask": false.
    activity.onRequestPermissionsResult(7, new String[] {camera}, new int[] {PackageManager.PERMISSION_GRANTED});
    // The results go to the last activity, which holds the location request. The overlay still
    // hides for a camera result, so any result closes it.
    assertEquals(View.GONE, overlay().getVisibility());
    // The key is the permission name in brackets. The default passed is the opposite of the
    // expected value, so a missing key fails the assertion.
    assertFalse(flags().getBoolean("[" + camera + "]", true));

    // Marking storage as one the system would still ask for makes its denial a plain denial.
    // Location has no such mark, so its denial counts as "don't ask".
    shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(storage, true);
    activity.onRequestPermissionsResult(7, new String[] {storage}, new int[] {PackageManager.PERMISSION_DENIED});
    assertTrue(flags().getBoolean("[" + storage + "]", false));

    activity.onRequestPermissionsResult(7, new String[] {location}, new int[] {PackageManager.PERMISSION_DENIED});
    assertFalse(flags().getBoolean("[" + location + "]", true));
  }

  @Test
  public void checkOfUngrantedLocationShowsLocationHintUntilFlagCleared() {
    String location = Manifest.permission.ACCESS_FINE_LOCATION;
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    // Focus true means no system dialog owns the window, which is the case where the hint is
    // removed on a timer.
    controller.windowFocusChanged(true);
    // Robolectric grants nothing unless told to, so the location check reports denied.
    assertEquals(PackageManager.PERMISSION_DENIED,
        activity.checkPermission(location, Process.myPid(), Process.myUid()));
    // 200 ms of main-looper time lets the posted hint appear; the further 1000 ms below lets the
    // timed hide run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    assertEquals(View.VISIBLE, overlay().getVisibility());
    assertTrue(overlay().getText().toString().startsWith("位置权限使用说明"));
    // no request (no permission dialog) followed the check: the hint goes a second later
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    assertEquals(View.GONE, overlay().getVisibility());

    // the system's permission dialog has the window: the hint stays for the result to hide
    controller.windowFocusChanged(false);
    activity.checkPermission(location, Process.myPid(), Process.myUid());
    // With focus lost, 1200 ms pass and the hint is still shown, so the timed hide does not apply
    // while focus is away.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
    assertEquals(View.VISIBLE, overlay().getVisibility());

    overlay().setVisibility(View.GONE);
    // With the location flag stored as false, a later check of the still-ungranted permission
    // shows no hint.
    flags().edit().putBoolean("[" + location + "]", false).commit();
    activity.checkPermission(location, Process.myPid(), Process.myUid());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    assertEquals(View.GONE, overlay().getVisibility());
  }
}
