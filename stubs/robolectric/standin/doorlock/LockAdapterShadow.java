/*
 * Part of the door-lock stand-in (stubs/, tests' class path): Robolectric's Bluetooth adapter,
 * switched on, whose LE scan reports the locks of DoorLock that are not connected.
 */
package standin.doorlock;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothAdapter.class)
public class LockAdapterShadow extends ShadowBluetoothAdapter {
  @Implementation
  @Override
  protected boolean isEnabled() {
    // Always true here, whatever the test set through Robolectric's shadow.
    return true;
  }

  @Implementation
  @Override
  protected int getState() {
    // Always STATE_ON, ignoring any state the test set through Robolectric's shadow.
    return BluetoothAdapter.STATE_ON;
  }

  @Implementation
  @Override
  protected boolean startLeScan(BluetoothAdapter.LeScanCallback callback) {
    boolean started = super.startLeScan(callback);
    // Unlike Robolectric's shadow, which only records the callback, this reports each lock that is
    // not connected on a later post, provided the scan is still running then.
    for (DoorLock lock : DoorLock.all()) {
      if (!lock.isConnected()) {
        DoorLock.post(() -> {
          if (getLeScanCallbacks().contains(callback)) {
            BluetoothDevice device = getRemoteDevice(lock.lock.mac);
            ((ShadowBluetoothDevice) Shadow.extract(device)).setName(lock.bootloader ? "YD" : lock.lock.name);
            callback.onLeScan(device, -50, lock.scanRecord());
          }
        });
      }
    }
    return started;
  }

  @Resetter
  public static void reset() {
    ShadowBluetoothAdapter.reset();
    DoorLock.resetAll();
  }
}
