/*
 * Takes MainActivity through Robolectric's create, start and resume steps. It then checks that the
 * activity reached RESUMED, that the view with id main is present and that it has a support action
 * bar.
 */
package minovik.tech.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import androidx.lifecycle.Lifecycle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void startsResumesAndShowsActivityMain() {
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
    assertNotNull(activity.findViewById(R.id.main));
    assertNotNull(activity.getSupportActionBar());
  }
}
