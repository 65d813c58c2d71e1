/*
 * Part of the door-lock stand-in (stubs/, tests' class path): Robolectric's Bluetooth device, whose
 * GATT connection to a lock of DoorLock connects and reports the state, as the framework would.
 */
package standin.doorlock;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class LockDeviceShadow extends ShadowBluetoothDevice {
  @RealObject private BluetoothDevice device;

  @Implementation
  @Override
  protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback) {
    return connectGatt(context, autoConnect, callback, BluetoothDevice.TRANSPORT_AUTO);
  }

  @Implementation
  @Override
  protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback,
      int transport) {
    BluetoothGatt gatt = super.connectGatt(context, autoConnect, callback, transport);
    DoorLock lock = DoorLock.of(device.getAddress());
    // Unlike Robolectric's shadow, which only creates the client, a known lock is connected here
    // and reports STATE_CONNECTED on a later post, unless another client has taken the lock by
    // then.
    if (lock != null) {
      LockGattShadow.of(gatt).lock = lock;
      lock.connected(gatt);
      DoorLock.post(() -> {
        if (lock.gatt == gatt) {
          callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        }
      });
    }
    return gatt;
  }
}
