/*
 * Part of the door-lock stand-in (stubs/, tests' class path): Robolectric's GATT client, through
 * which the phone reaches a lock of DoorLock: service discovery gives the lock's services, writes to
 * the UART write characteristic reach the lock, reads give the battery level, and a disconnect
 * reaches the lock at once and the phone on the main looper's next turn, unless the phone closed
 * the GATT by then (a client closed right after disconnect() gets no callback, as on a phone).
 */
package standin.doorlock;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class LockGattShadow extends ShadowBluetoothGatt {
  /** Longest wait, in ms, for the close() that follows a disconnect made on another thread. */
  static final long TEARDOWN_MS = 500;

  @RealObject private BluetoothGatt gatt;
  DoorLock lock;
  private boolean discovered;
  private boolean closed;

  static LockGattShadow of(BluetoothGatt gatt) {
    return (LockGattShadow) Shadow.extract(gatt);
  }

  static BluetoothGattCallback callbackOf(BluetoothGatt gatt) {
    LockGattShadow shadow = of(gatt);
    return shadow.closed ? null : shadow.getGattCallback();
  }

  @Implementation
  @Override
  protected boolean discoverServices() {
    if (lock == null) {
      return super.discoverServices();
    }
    DoorLock.post(() -> {
      if (!closed && lock.gatt == gatt) {
        discovered = true;
        getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
      }
    });
    return true;
  }

  @Implementation
  @Override
  protected List<BluetoothGattService> getServices() {
    return lock == null ? super.getServices() : discovered ? lock.services() : new ArrayList<>();
  }

  @Implementation
  @Override
  protected BluetoothGattService getService(UUID uuid) {
    if (lock == null) {
      return super.getService(uuid);
    }
    for (BluetoothGattService service : getServices()) {
      if (service.getUuid().equals(uuid)) {
        return service;
      }
    }
    return null;
  }

  @Implementation
  @Override
  protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
    return lock != null || super.setCharacteristicNotification(characteristic, enable);
  }

  @Implementation
  @Override
  protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
    if (lock == null) {
      return super.writeDescriptor(descriptor);
    }
    DoorLock.post(() -> {
      if (!closed) {
        getGattCallback().onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS);
      }
    });
    return true;
  }

  @Implementation
  @Override
  protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
    if (lock == null) {
      return super.writeCharacteristic(characteristic);
    }
    if (closed || lock.gatt != gatt) {
      return false;
    }
    byte[] value = characteristic.getValue().clone();
    DoorLock.post(() -> {
      if (!closed) {
        getGattCallback().onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
      }
    });
    if (DoorLock.UART_WRITE.equals(characteristic.getUuid())) {
      lock.write(value);
    }
    return true;
  }

  @Implementation
  @Override
  protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
    if (lock == null) {
      return super.readCharacteristic(characteristic);
    }
    if (closed || lock.gatt != gatt || !DoorLock.BATTERY_LEVEL.equals(characteristic.getUuid())) {
      return false;
    }
    DoorLock.post(() -> {
      if (!closed) {
        characteristic.setValue(new byte[] {(byte) lock.battery});
        getGattCallback().onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
      }
    });
    return true;
  }

  @Implementation
  @Override
  protected boolean requestMtu(int mtu) {
    if (lock == null) {
      return super.requestMtu(mtu);
    }
    DoorLock.post(() -> {
      if (!closed) {
        getGattCallback().onMtuChanged(gatt, mtu, BluetoothGatt.GATT_SUCCESS);
      }
    });
    return true;
  }

  @Implementation
  @Override
  protected void disconnect() {
    super.disconnect();
    if (lock != null && lock.gatt == gatt) {
      lock.disconnected(gatt);
      // From another thread (an HTTP callback) the main looper may run before that thread's
      // close(): the link's teardown waits for it, so a close() that follows at once wins.
      boolean onMainLooper = Looper.myLooper() == Looper.getMainLooper();
      DoorLock.post(() -> {
        if (!onMainLooper) {
          awaitClose();
        }
        if (!closed) {
          getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS,
              BluetoothProfile.STATE_DISCONNECTED);
        }
      });
    }
  }

  private synchronized void awaitClose() {
    long end = System.currentTimeMillis() + TEARDOWN_MS;
    try {
      for (long left = TEARDOWN_MS; !closed && left > 0; left = end - System.currentTimeMillis()) {
        wait(left);
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  @Implementation
  @Override
  protected void close() {
    synchronized (this) {
      closed = true;
      notifyAll();
    }
    if (lock != null) {
      lock.disconnected(gatt);
    }
    super.close();
  }
}
