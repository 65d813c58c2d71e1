/*
 * Part of the door-lock stand-in (stubs/, tests' class path; see DoorLock): the lock's passwords
 * and the rights of its BLE keys, as actions of CMD_SERVICE. The lock adds, changes, freezes and
 * deletes passwords by id and lists them (ids, then records); it deletes, freezes, unfreezes and
 * sets the permission of the BLE keys it holds. Each answer carries a result code: an id that the
 * lock does not hold is refused.
 */
package standin.doorlock;

import com.norbetro.ydbleapi.bean.LockPasswordInfo;
import com.norbetro.ydbleapi.bean.YDPermission;
import com.norbetro.ydbleapi.stack.BleStack;
import com.norbetro.ydbleapi.stack.BytesUtilsBE;
import com.norbetro.ydbleapi.stack.StackL2;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import standin.LockTable;

public class LockKeyActions {
  /** Action of CMD_SERVICE that the stack does not name: the password list. */
  static final int ACT_PWD_LIST = 3;
  /** Tags of the answers: password ids and records (CMD_POST_DEVICE); results of a password add,
   * delete and update and of a key update (CMD_REMOTE_SERVICE_RET). */
  static final int K_PWD_IDS = 68, K_PWD_RECORDS = 71, R_PWD_ADD = 87, R_PWD_DELETE = 88, R_PWD_UPDATE = 161,
      R_BLE_UPDATE = 154;
  /** Result codes: done, a request that the lock cannot take, an id that it does not hold. */
  static final int OK = 1000, BAD_REQUEST = 1001, NOT_HELD = 1002;
  /** Kinds of a password update (tag K_TYPE; others change value and permission) and operations of a key update. */
  static final int PWD_UNFREEZE = 1, PWD_FREEZE = 2, KEY_DELETE = 1, KEY_FREEZE = 2, KEY_UNFREEZE = 3, KEY_PERMISSION = 4;
  public static final int FROZEN = 2;

  /** What a password or a BLE key may do: its permission (status, begin and end in seconds) and its state. */
  public static class Rights {
    public int status, state;
    public long begin, end;

    void permission(HashMap<Integer, Object> entries) {
      if (entries.containsKey(StackL2.K_STATUS)) {
        status = (int) DoorLock.number(entries, StackL2.K_STATUS);
        begin = DoorLock.number(entries, StackL2.K_BEGIN);
        end = DoorLock.number(entries, StackL2.K_END);
      }
    }
  }

  /** A password that the lock holds. */
  public static class Password extends Rights {
    public final int id;
    public String password;
    public int backRent;

    public Password(int id, String password) {
      this.id = id;
      this.password = password;
    }

    /** As the protocol's record. */
    byte[] record() {
      LockPasswordInfo info = new LockPasswordInfo();
      info.id = id;
      info.password = password;
      info.permission = new YDPermission();
      info.permission.setStatus(status);
      info.permission.setBegin(begin);
      info.permission.setEnd(end);
      info.pwd_state = state;
      info.back_rent_remind = backRent;
      return BleStack.mapToBytes(StackL2.pwdRecord(info));
    }
  }

  static void register() {
    DoorLock.ACTIONS.put(ACT_PWD_LIST, (lock, e) -> {
      ByteArrayOutputStream ids = new ByteArrayOutputStream();
      ByteArrayOutputStream records = new ByteArrayOutputStream();
      for (Password password : lock.passwords.values()) {
        ids.writeBytes(BytesUtilsBE.shortBytes(password.id));
        byte[] record = password.record();
        records.write(0);
        records.writeBytes(BytesUtilsBE.shortBytes(record.length));
        records.writeBytes(record);
      }
      lock.sendEncrypted(BleStack.CMD_POST_DEVICE, DoorLock.entries(K_PWD_IDS, ids.toByteArray()));
      if (!lock.passwords.isEmpty()) {
        lock.sendEncrypted(BleStack.CMD_POST_DEVICE, DoorLock.entries(K_PWD_RECORDS, records.toByteArray()));
      }
    });
    DoorLock.ACTIONS.put(BleStack.ACT_PWD_ADD, (lock, e) -> {
      int id = (int) DoorLock.number(e, StackL2.K_ID);
      if (id == 0) {
        // a password without an id takes the lowest free one
        id = 1;
        while (lock.passwords.containsKey(id)) {
          id++;
        }
      }
      String text = DoorLock.text(e, StackL2.K_PASSWORD);
      boolean taken = text != null && !text.isEmpty() && id != LockTable.ALL_PASSWORDS;
      if (taken) {
        Password password = new Password(id, text);
        password.permission(e);
        password.state = (int) DoorLock.number(e, StackL2.K_STATE);
        password.backRent = (int) DoorLock.number(e, StackL2.K_BACK_RENT);
        lock.passwords.put(id, password);
      }
      reply(lock, BleStack.ACT_PWD_ADD, R_PWD_ADD, taken ? OK : BAD_REQUEST, id);
    });
    DoorLock.ACTIONS.put(BleStack.ACT_PWD_DELETE, (lock, e) -> {
      int id = (int) DoorLock.number(e, StackL2.K_ID);
      boolean held = id == LockTable.ALL_PASSWORDS || lock.passwords.remove(id) != null;
      if (id == LockTable.ALL_PASSWORDS) {
        lock.passwords.clear();
      }
      reply(lock, BleStack.ACT_PWD_DELETE, R_PWD_DELETE, held ? OK : NOT_HELD, id);
    });
    DoorLock.ACTIONS.put(BleStack.ACT_PWD_UPDATE, (lock, e) -> {
      int id = (int) DoorLock.number(e, StackL2.K_ID);
      int type = (int) DoorLock.number(e, StackL2.K_TYPE);
      Password password = lock.passwords.get(id);
      if (password != null && (type == PWD_FREEZE || type == PWD_UNFREEZE)) {
        password.state = type == PWD_FREEZE ? FROZEN : 0;
      } else if (password != null) {
        String text = DoorLock.text(e, StackL2.K_PASSWORD);
        password.password = text != null ? text : password.password;
        password.permission(e);
      }
      reply(lock, BleStack.ACT_PWD_UPDATE, R_PWD_UPDATE, password == null ? NOT_HELD : OK, id);
    });
    DoorLock.ACTIONS.put(BleStack.ACT_BLE_UPDATE, (lock, e) -> {
      int operation = (int) DoorLock.number(e, StackL2.K_OPERATION);
      List<Integer> ids = StackL2.parsePwdIdList((byte[]) e.get(StackL2.K_BLE_ID_LIST));
      int result = ids == null || ids.isEmpty() || operation < KEY_DELETE || operation > KEY_PERMISSION ? BAD_REQUEST : OK;
      for (int id : result == OK ? ids : new ArrayList<Integer>()) {
        result = lock.keys.containsKey(id) ? result : NOT_HELD;
      }
      for (int id : result == OK ? ids : new ArrayList<Integer>()) {
        Rights rights = lock.keyRights.computeIfAbsent(id, k -> new Rights());
        if (operation == KEY_DELETE) {
          lock.keys.remove(id);
          lock.keyRights.remove(id);
        } else if (operation == KEY_PERMISSION) {
          rights.permission(e);
        } else {
          rights.state = operation == KEY_FREEZE ? FROZEN : 0;
        }
      }
      lock.sendEncrypted(BleStack.CMD_REMOTE_SERVICE_RET, DoorLock.entries(StackL2.K_CMD,
          BytesUtilsBE.shortBytes(BleStack.ACT_BLE_UPDATE), R_BLE_UPDATE, BytesUtilsBE.shortBytes(result)));
    });
  }

  /** The result of a password action and the password's id. */
  private static void reply(DoorLock lock, int action, int tag, int result, int id) {
    lock.sendEncrypted(BleStack.CMD_REMOTE_SERVICE_RET, DoorLock.entries(StackL2.K_CMD, BytesUtilsBE.shortBytes(action),
        tag, DoorLock.join(BytesUtilsBE.shortBytes(result), BytesUtilsBE.shortBytes(id))));
  }
}
