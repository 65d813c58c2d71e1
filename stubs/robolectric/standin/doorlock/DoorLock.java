/*
 * Stand-in for the door lock (stubs/, compiled on the tests' class path): a device, so not rebuilt,
 * but a small working lock behind Robolectric's Bluetooth shadows (LockAdapterShadow,
 * LockDeviceShadow, LockGattShadow, named in robolectric.properties). It takes the frames that the
 * phone writes to its UART service, parses them with the protocol's own rules (BleStack, StackL2),
 * acks each command and answers it from the request, its state and the secrets of LockTable that
 * it shares with the lock-cloud stand-in. Both locks of LockTable are there in every run.
 */
package standin.doorlock;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.norbetro.ydbleapi.stack.BleCommand;
import com.norbetro.ydbleapi.stack.BleMessage;
import com.norbetro.ydbleapi.stack.BleStack;
import com.norbetro.ydbleapi.stack.BytesUtilsBE;
import com.norbetro.ydbleapi.stack.StackL2;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import standin.LockTable;

public class DoorLock {
  public static final UUID UART = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
  public static final UUID UART_WRITE = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
  public static final UUID UART_NOTIFY = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
  public static final UUID BATTERY = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
  public static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
  static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

  /** Commands of the lock that the stack does not name: session key taken. */
  public static final int CMD_SESSION_TAKEN = 8;
  public static final int CMD_CHECK_TOKEN = 33, CMD_CHALLENGE = 39;
  /** Actions of CMD_SERVICE that the stack does not name. */
  public static final int ACT_LONG_LINK = 2, ACT_BATTERY = 21, ACT_REGISTER_FINISH = 22;

  /** An action of CMD_SERVICE: its decrypted entries; it answers through the lock. */
  public interface Action {
    void run(DoorLock lock, HashMap<Integer, Object> entries);
  }

  /** A command other than those the lock handles itself (see {@link #handle}). */
  public interface Command {
    void run(DoorLock lock, BleCommand cmd);
  }

  static final Map<Integer, Action> ACTIONS = new HashMap<>();
  static final Map<Integer, Command> COMMANDS = new HashMap<>();
  private static final Map<String, DoorLock> LOCKS = new LinkedHashMap<>();
  private static final SecureRandom RANDOM = new SecureRandom();

  static {
    ACTIONS.put(BleStack.ACT_UTC_TIME, (lock, e) -> {
      lock.clock = number(e, StackL2.K_TIME);
      lock.sendEncrypted(BleStack.CMD_STATUS_RET, entries(1, new byte[] {0}));
    });
    ACTIONS.put(ACT_LONG_LINK, (lock, e) -> {
      lock.longLink = true;
      lock.sendEncrypted(BleStack.CMD_STATUS_RET, entries(1, new byte[] {0}));
    });
    ACTIONS.put(ACT_BATTERY, (lock, e) ->
        lock.sendEncrypted(BleStack.CMD_POST_DEVICE, entries(StackL2.K_BATTERY, new byte[] {(byte) lock.battery})));
    ACTIONS.put(ACT_REGISTER_FINISH, (lock, e) -> {
      lock.bound = true;
      lock.sendEncrypted(BleStack.CMD_POST_DEVICE, entries(StackL2.K_CMD, BytesUtilsBE.shortBytes(ACT_REGISTER_FINISH),
          StackL2.K_ERROR_CODE, BytesUtilsBE.shortBytes(0)));
    });
    ACTIONS.put(BleStack.ACT_BLE_ADD, (lock, e) -> {
      Key key = new Key((int) number(e, StackL2.K_ID), text(e, StackL2.K_TOKEN), text(e, StackL2.K_AES_SECRET));
      lock.keys.put(key.id, key);
      lock.sendEncrypted(BleStack.CMD_REMOTE_SERVICE_RET, entries(StackL2.K_CMD, BytesUtilsBE.shortBytes(BleStack.ACT_BLE_ADD),
          94, join(BytesUtilsBE.shortBytes(1000), BytesUtilsBE.shortBytes(key.id))));
    });
    LockStateActions.register();
    LockFirmwareActions.register();
    LockSessionActions.register();
    LockRecordActions.register();
    LockKeyActions.register();
    LockFingerprintActions.register();
    resetAll();
  }

  /** A BLE key that the lock accepted. */
  public static class Key {
    public final int id;
    public final String token, aesSecret;

    Key(int id, String token, String aesSecret) {
      this.id = id;
      this.token = token;
      this.aesSecret = aesSecret;
    }
  }

  public final LockTable.Lock lock;
  public final boolean newProtocol;
  // the lock's state
  public boolean bound;
  public boolean longLink;
  public int unlocks;
  /** Open-door records: the time (seconds) of each unlock, oldest first (read and deleted by LockRecordActions). */
  public final List<Long> openDoorRecords = new ArrayList<>();
  public int battery = 87;
  /** The lock's clock (seconds) as last set by the phone; 0 until then. */
  public long clock;
  /** Firmware: the version it runs, its OTA (LockFirmwareActions; null before any), and whether it
   * restarted into its DFU bootloader (then it advertises as "YD" and speaks no lock protocol). */
  public String appVersion;
  public LockFirmwareActions.Ota ota;
  public boolean bootloader;
  /** The lock's configuration, the JSON that the protocol carries; none set at the factory. */
  public String config = "{}";
  public final Map<Integer, Key> keys = new LinkedHashMap<>();
  /** Fingerprints and NFC cards that the lock holds, and templates on their way (LockFingerprintActions). */
  public final LockFingerprintActions.State fingerprintState = new LockFingerprintActions.State();
  /** The passwords that the lock holds by id, and what key updates set on its BLE keys (LockKeyActions). */
  public final Map<Integer, LockKeyActions.Password> passwords = new LinkedHashMap<>();
  public final Map<Integer, LockKeyActions.Rights> keyRights = new LinkedHashMap<>();
  /** Every frame that the phone wrote, whole, in order. */
  public final List<byte[]> received = new ArrayList<>();
  // the connection
  BluetoothGatt gatt;
  private final List<BluetoothGattService> services = new ArrayList<>();
  private byte[] pending;
  String challenge;
  String sessionKey;

  DoorLock(LockTable.Lock lock) {
    this.lock = lock;
    this.newProtocol = !lock.lockSecret.isEmpty();
    this.bound = newProtocol;
    this.appVersion = lock.appVersion;
  }

  public static synchronized void resetAll() {
    LOCKS.clear();
    for (LockTable.Lock lock : LockTable.LOCKS) {
      LOCKS.put(lock.mac, new DoorLock(lock));
    }
  }

  public static synchronized DoorLock of(String mac) {
    for (DoorLock lock : LOCKS.values()) {
      if (lock.lock.mac.equalsIgnoreCase(mac)) {
        return lock;
      }
    }
    return null;
  }

  static synchronized List<DoorLock> all() {
    return new ArrayList<>(LOCKS.values());
  }

  public boolean isConnected() {
    return gatt != null;
  }

  /** Advertising data: the manufacturer data field (type 0xFF). */
  byte[] scanRecord() {
    return new byte[] {4, (byte) 0xFF, 0x15, 0x30, (byte) (bootloader ? 0x0a : newProtocol ? 3 : 2)};
  }

  List<BluetoothGattService> services() {
    if (services.isEmpty()) {
      BluetoothGattService uart = new BluetoothGattService(UART, BluetoothGattService.SERVICE_TYPE_PRIMARY);
      uart.addCharacteristic(new BluetoothGattCharacteristic(UART_WRITE,
          BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
      BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UART_NOTIFY,
          BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
      notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
      uart.addCharacteristic(notify);
      BluetoothGattService battery = new BluetoothGattService(BATTERY, BluetoothGattService.SERVICE_TYPE_PRIMARY);
      battery.addCharacteristic(new BluetoothGattCharacteristic(BATTERY_LEVEL,
          BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
      services.add(uart);
      services.add(battery);
    }
    return services;
  }

  void connected(BluetoothGatt gatt) {
    this.gatt = gatt;
    challenge = null;
    sessionKey = null;
    pending = null;
  }

  void disconnected(BluetoothGatt gatt) {
    if (this.gatt == gatt) {
      this.gatt = null;
    }
  }

  /** Bytes the phone wrote to the write characteristic: joined into frames, each handled whole. */
  void write(byte[] data) {
    byte[] buf = data;
    if (pending != null) {
      buf = join(pending, data);
    }
    pending = null;
    while (buf.length >= 8) {
      int length = 8 + BytesUtilsBE.getShort(buf[2], buf[3]);
      if (buf.length < length) {
        break;
      }
      byte[] frame = new byte[length];
      System.arraycopy(buf, 0, frame, 0, length);
      byte[] rest = new byte[buf.length - length];
      System.arraycopy(buf, length, rest, 0, rest.length);
      buf = rest;
      received.add(frame);
      handle(parse(frame));
    }
    pending = buf.length > 0 ? buf : null;
  }

  /** A whole frame through BleStack.parse, leaving the phone's own pending pieces as they were. */
  private static BleMessage parse(byte[] frame) {
    synchronized (BleStack.class) {
      byte[] phonePieces = BleStack.mBuffer;
      BleStack.mBuffer = null;
      BleMessage message = BleStack.parse(frame);
      BleStack.mBuffer = phonePieces;
      return message;
    }
  }

  private void handle(BleMessage message) {
    if (!(message instanceof BleCommand)) {
      return;
    }
    BleCommand cmd = (BleCommand) message;
    notifyPhone(BleStack.constructAck(cmd.seqId, true));
    switch (cmd.cmdid) {
      case CMD_CHECK_TOKEN:
        if (!bound && lock.authToken.equals(text(cmd.fields, BleStack.F_TOKEN))) {
          send(BleStack.CMD_LOCK_INFO, entries(BleStack.F_INFO_TYPE, new byte[] {2}, BleStack.F_SN, bytes(lock.sn),
              BleStack.F_MAC, bytes(lock.reportedMac()), BleStack.F_MODEL, bytes(lock.model),
              BleStack.F_HARDWARE, bytes(lock.hardwareVersion), BleStack.F_PROTOCOL, bytes(lock.protocolVersion),
              BleStack.F_HAS_SUPER, new byte[] {0}, BleStack.F_FACTORY, new byte[] {1},
              BleStack.F_APP, bytes(appVersion)));
        } else {
          signError(0x34);
        }
        break;
      case BleStack.CMD_SEND_UUID:
        boolean accepted = lock.uuid.equals(text(cmd.fields, BleStack.F_UUID))
            && lock.transSecretKey.equals(text(cmd.fields, BleStack.F_TRANS_KEY));
        send(BleStack.CMD_LOCK_INFO, entries(BleStack.F_INFO_TYPE, new byte[] {1}, BleStack.F_ERROR,
            new byte[] {(byte) (accepted ? 0 : 1)}));
        break;
      case BleStack.CMD_GET_UUID:
        send(BleStack.CMD_UUID_RET, entries(BleStack.F_ERROR, new byte[] {0}, BleStack.F_UUID, bytes(bound ? lock.uuid : "")));
        break;
      case CMD_CHALLENGE:
        challenge = random(8);
        send(BleStack.CMD_POST_DEVICE, entries(BleStack.F_CHALLENGE, bytes(challenge)));
        break;
      case LockTable.CMD_SESSION_KEY:
        HashMap<Integer, Object> session = challenge == null ? null
            : StackL2.decryptDataNewProtocol((byte[]) cmd.fields.get(BleStack.F_DATA), lock.lockSecret, challenge);
        if (session == null) {
          signError(0x02);
        } else {
          sessionKey = text(session, StackL2.K_TOKEN);
          send(CMD_SESSION_TAKEN, new HashMap<>());
        }
        break;
      case BleStack.CMD_SERVICE:
        HashMap<Integer, Object> entries = decrypt(cmd);
        Action action = entries == null ? null : ACTIONS.get((int) number(entries, StackL2.K_CMD));
        if (action == null) {
          signError(0x02);
        } else {
          action.run(this, entries);
        }
        break;
      case BleStack.CMD_UNLOCK:
        unlock(cmd);
        break;
      default:
        // remote responses and unknown commands: the ack is the whole answer
        Command command = COMMANDS.get(cmd.cmdid);
        if (command != null) {
          command.run(this, cmd);
        }
        break;
    }
  }

  private void unlock(BleCommand cmd) {
    byte[] data = (byte[]) cmd.fields.get(BleStack.F_DATA);
    long time = timeOf(cmd);
    for (Key key : keys.values()) {
      HashMap<Integer, Object> entries = newProtocol
          ? (challenge == null ? null : StackL2.decryptDataNewProtocol(data, key.aesSecret, challenge))
          : StackL2.decryptData(data, "", time, key.aesSecret);
      if (entries != null && key.token.equals(text(entries, StackL2.K_TOKEN))) {
        unlocks++;
        openDoorRecords.add(System.currentTimeMillis() / 1000);
        send(BleStack.CMD_UNLOCK_RET, entries(BleStack.F_ERROR, new byte[] {0}));
        return;
      }
    }
    send(BleStack.CMD_UNLOCK_RET, entries(BleStack.F_ERROR, new byte[] {4}));
  }

  /** The entries of an encrypted command; null when they do not decrypt with this lock's keys. */
  HashMap<Integer, Object> decrypt(BleCommand cmd) {
    byte[] data = (byte[]) cmd.fields.get(BleStack.F_DATA);
    if (newProtocol) {
      return sessionKey == null ? null : StackL2.decryptDataNewProtocol(data, sessionKey, challenge);
    }
    return StackL2.decryptData(data, lock.uuid.substring(10), timeOf(cmd), lock.transSecret);
  }

  private static long timeOf(BleCommand cmd) {
    byte[] time = (byte[]) cmd.fields.get(BleStack.F_TIME);
    return time == null ? 0 : BytesUtilsBE.byteInt(time) & 0xffffffffL;
  }

  /** A reply whose entries travel encrypted, as the phone decrypts them for this lock's protocol. */
  public void sendEncrypted(int cmdid, Map<Integer, byte[]> entries) {
    if (newProtocol) {
      send(cmdid, entries(BleStack.F_DATA, StackL2.encryptDataNewProtocol(entries, sessionKey, challenge)));
    } else {
      long time = System.currentTimeMillis() / 1000;
      send(cmdid, entries(BleStack.F_TIME, BytesUtilsBE.intBytes((int) time),
          BleStack.F_DATA, StackL2.encryptData(entries, lock.uuid.substring(10), time, lock.transSecret)));
    }
  }

  public void send(int cmdid, Map<Integer, byte[]> fields) {
    notifyPhone(BleStack.constructFrame(cmdid, fields));
  }

  void signError(int code) {
    send(BleStack.CMD_SIGN_ERROR, entries(BleStack.F_ERROR, new byte[] {(byte) code}));
  }

  /** Notifies the phone on the notify characteristic, on the main thread as the framework would. */
  void notifyPhone(byte[] frame) {
    BluetoothGatt target = gatt;
    if (target == null) {
      return;
    }
    post(() -> {
      BluetoothGattCallback callback = LockGattShadow.callbackOf(target);
      BluetoothGattService uart = target.getService(UART);
      if (gatt != target || callback == null || uart == null) {
        return;
      }
      BluetoothGattCharacteristic notify = uart.getCharacteristic(UART_NOTIFY);
      notify.setValue(frame);
      callback.onCharacteristicChanged(target, notify);
    });
  }

  static void post(Runnable runnable) {
    new Handler(Looper.getMainLooper()).post(runnable);
  }

  public static HashMap<Integer, byte[]> entries(Object... tagValues) {
    HashMap<Integer, byte[]> map = new HashMap<>();
    for (int i = 0; i < tagValues.length; i += 2) {
      map.put((Integer) tagValues[i], (byte[]) tagValues[i + 1]);
    }
    return map;
  }

  static byte[] bytes(String text) {
    return text.getBytes(StandardCharsets.UTF_8);
  }

  static String text(Map<Integer, Object> map, int tag) {
    Object value = map.get(tag);
    return value == null ? null : new String((byte[]) value, StandardCharsets.UTF_8);
  }

  static byte[] join(byte[] a, byte[] b) {
    byte[] out = new byte[a.length + b.length];
    System.arraycopy(a, 0, out, 0, a.length);
    System.arraycopy(b, 0, out, a.length, b.length);
    return out;
  }

  /** A big-endian number of up to 8 bytes; 0 when the tag is missing. */
  public static long number(Map<Integer, Object> map, int tag) {
    long value = 0;
    if (map.get(tag) != null) {
      for (byte b : (byte[]) map.get(tag)) {
        value = (value << 8) | (b & 0xff);
      }
    }
    return value;
  }

  /** Random hex text of the lock's own (challenges). */
  static String random(int length) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < length; i++) {
      sb.append("0123456789abcdef".charAt(RANDOM.nextInt(16)));
    }
    return sb.toString();
  }
}
