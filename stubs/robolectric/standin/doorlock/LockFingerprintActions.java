/*
 * Part of the door-lock stand-in (stubs/, tests' class path; see DoorLock): the lock's fingerprints
 * and NFC cards, as actions of CMD_SERVICE. It enrols a finger in stages and keeps the template
 * that it captured, hands that template to the phone in pieces, takes a template from the phone in
 * pieces and checks its CRC, saves, updates and deletes fingerprints, and lists its fingerprints
 * and NFC cards.
 */
package standin.doorlock;

import com.norbetro.ydbleapi.stack.BleStack;
import com.norbetro.ydbleapi.stack.BytesUtilsBE;
import com.norbetro.ydbleapi.stack.StackL2;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class LockFingerprintActions {
  /** Actions of CMD_SERVICE that the stack does not name. */
  static final int ACT_ENROL = 29, ACT_SAVE = 31, ACT_FP_LIST = 32, ACT_GET_TEMPLATE = 47, ACT_TEMPLATE_INFO = 49,
      ACT_TEMPLATE_PIECE = 50, ACT_ENROL_FINISH = 51, ACT_NFC_LIST = 64;
  /** Tags of the lock's reports, and of the records inside them. */
  static final int K_ENROL = 84, K_FP_IDS = 83, K_FP_LIST = 176, K_TEMPLATE_INFO = 146, K_TEMPLATE_WANTED = 147,
      K_TEMPLATE_PIECE = 148, K_NFC_IDS = 203, K_NFC_LIST = 133, K_FP_DELETED = 82, K_FP_UPDATED = 145,
      K_STEP = 142, K_PRESSES = 143, K_FP_ID = 73, K_RECORD = 1;
  /** Steps of an enrolment, and results (NO_SUCH_ID: an id that the lock does not hold). */
  static final int STEP_PRESS = 1001, STEP_ENROLLED = 1003, STEP_TEMPLATE_SENT = 1005, STEP_TEMPLATE_TAKEN = 1006,
      STEP_SAVED = 1007;
  static final int OK = 1000, SAVE_FAILED = 1109, NO_TEMPLATE = 1110, TEMPLATE_CORRUPT = 1111;
  public static final int NO_SUCH_ID = 1002;
  /** Fingerprint states: active, frozen. */
  public static final int STATE_ACTIVE = 2, STATE_FROZEN = 5;
  /** Finger presses of an enrolment; most bytes of a template piece; bytes of a captured template. */
  static final int PRESSES = 4, PIECE = 200;
  public static final int TEMPLATE_SIZE = 512;
  private static final SecureRandom RANDOM = new SecureRandom();

  /** A fingerprint that the lock holds. */
  public static class Fingerprint {
    public final int id;
    public final byte[] template;
    public String templateId;
    public int state, status, backRent;
    public long begin, end;

    public Fingerprint(int id, byte[] template) {
      this.id = id;
      this.template = template;
    }
  }

  /** An NFC card that the lock holds. */
  public static class NfcCard {
    public final int id, type;
    public int state, status;
    public long begin, end;

    public NfcCard(int id, int type, int state, int status, long begin, long end) {
      this.id = id;
      this.type = type;
      this.state = state;
      this.status = status;
      this.begin = begin;
      this.end = end;
    }
  }

  /** What the lock holds: its fingerprints and NFC cards by id, a template not yet saved, one on its way. */
  public static class State {
    public final Map<Integer, Fingerprint> fingerprints = new LinkedHashMap<>();
    public final Map<Integer, NfcCard> nfcCards = new LinkedHashMap<>();
    /** The template captured or taken last, until a fingerprint is saved with it. */
    public byte[] template;
    /** Pieces of the last template taken from the phone. */
    public int pieces;
    byte[] incoming;
    int incomingCrc, incomingBytes;
  }

  static void register() {
    DoorLock.ACTIONS.put(ACT_ENROL, (lock, e) -> {
      State state = lock.fingerprintState;
      for (int press = 1; press <= PRESSES; press++) {
        report(lock, STEP_PRESS, OK, 0, DoorLock.join(BytesUtilsBE.shortBytes(PRESSES), BytesUtilsBE.shortBytes(press)));
      }
      state.template = new byte[TEMPLATE_SIZE];
      RANDOM.nextBytes(state.template);
      report(lock, STEP_ENROLLED, OK, freeId(state), null);
    });
    DoorLock.ACTIONS.put(ACT_SAVE, (lock, e) -> {
      State state = lock.fingerprintState;
      int id = (int) DoorLock.number(e, StackL2.K_ID);
      if (state.template == null || state.fingerprints.containsKey(id)) {
        report(lock, STEP_SAVED, SAVE_FAILED, id, null);
        return;
      }
      Fingerprint fingerprint = new Fingerprint(id, state.template);
      state.template = null;
      fingerprint.templateId = DoorLock.text(e, StackL2.K_TEMPLATE_ID);
      fingerprint.state = (int) DoorLock.number(e, StackL2.K_STATE);
      fingerprint.backRent = (int) DoorLock.number(e, StackL2.K_BACK_RENT);
      setPermission(fingerprint, e);
      state.fingerprints.put(id, fingerprint);
      report(lock, STEP_SAVED, OK, id, null);
    });
    DoorLock.ACTIONS.put(ACT_GET_TEMPLATE, (lock, e) -> {
      byte[] template = lock.fingerprintState.template;
      if (template == null) {
        report(lock, STEP_TEMPLATE_SENT, NO_TEMPLATE, 0, null);
        return;
      }
      lock.sendEncrypted(BleStack.CMD_POST_DEVICE, DoorLock.entries(K_TEMPLATE_INFO, BleStack.mapToBytes(DoorLock.entries(
          K_FP_ID, BytesUtilsBE.shortBytes(freeId(lock.fingerprintState)), StackL2.K_CRC, BytesUtilsBE.shortBytes(crc(template)),
          StackL2.K_TOTAL_LENGTH, BytesUtilsBE.intBytes(template.length)))));
      for (int offset = 0; offset < template.length; offset += PIECE) {
        byte[] piece = Arrays.copyOfRange(template, offset, Math.min(offset + PIECE, template.length));
        lock.sendEncrypted(BleStack.CMD_POST_DEVICE_RAW, DoorLock.entries(K_TEMPLATE_PIECE, BleStack.mapToBytes(
            DoorLock.entries(StackL2.K_LENGTH, BytesUtilsBE.shortBytes(piece.length), StackL2.K_DATA, piece))));
      }
      report(lock, STEP_TEMPLATE_SENT, OK, 0, null);
    });
    // the enrolment ends without saving: the template went to the cloud
    DoorLock.ACTIONS.put(ACT_ENROL_FINISH, (lock, e) -> lock.fingerprintState.template = null);
    DoorLock.ACTIONS.put(ACT_TEMPLATE_INFO, (lock, e) -> {
      State state = lock.fingerprintState;
      int length = (int) DoorLock.number(e, StackL2.K_TOTAL_LENGTH);
      state.incoming = new byte[length];
      state.incomingCrc = (int) DoorLock.number(e, StackL2.K_CRC);
      state.incomingBytes = 0;
      state.pieces = 0;
      lock.sendEncrypted(BleStack.CMD_POST_DEVICE, DoorLock.entries(K_TEMPLATE_WANTED, BleStack.mapToBytes(DoorLock.entries(
          K_FP_ID, BytesUtilsBE.shortBytes((int) DoorLock.number(e, StackL2.K_ID)), StackL2.K_OFFSET, BytesUtilsBE.intBytes(0),
          StackL2.K_LENGTH, BytesUtilsBE.shortBytes(PIECE), StackL2.K_COUNT, BytesUtilsBE.shortBytes((length + PIECE - 1) / PIECE)))));
    });
    DoorLock.ACTIONS.put(ACT_TEMPLATE_PIECE, (lock, e) -> {
      State state = lock.fingerprintState;
      byte[] piece = (byte[]) e.get(StackL2.K_DATA);
      System.arraycopy(piece, 0, state.incoming, (int) DoorLock.number(e, StackL2.K_OFFSET), piece.length);
      state.incomingBytes += piece.length;
      state.pieces++;
      if (state.incomingBytes >= state.incoming.length) {
        boolean intact = crc(state.incoming) == state.incomingCrc;
        state.template = intact ? state.incoming : null;
        state.incoming = null;
        report(lock, STEP_TEMPLATE_TAKEN, intact ? OK : TEMPLATE_CORRUPT, 0, null);
      }
    });
    DoorLock.ACTIONS.put(BleStack.ACT_FP_DELETE, (lock, e) -> {
      int id = (int) DoorLock.number(e, StackL2.K_ID);
      int result = lock.fingerprintState.fingerprints.remove(id) != null ? OK : NO_SUCH_ID;
      lock.sendEncrypted(BleStack.CMD_REMOTE_SERVICE_RET, DoorLock.entries(StackL2.K_CMD,
          BytesUtilsBE.shortBytes(BleStack.ACT_FP_DELETE), K_FP_DELETED, DoorLock.join(BytesUtilsBE.shortBytes(result),
          BytesUtilsBE.shortBytes(id))));
    });
    DoorLock.ACTIONS.put(BleStack.ACT_FP_UPDATE, (lock, e) -> {
      Fingerprint fingerprint = lock.fingerprintState.fingerprints.get((int) DoorLock.number(e, StackL2.K_ID));
      if (fingerprint != null) {
        // the update types: 1 unfreeze, 2 freeze, 3 new permission, 4 delete
        switch ((int) DoorLock.number(e, StackL2.K_TYPE)) {
          case 1:
            fingerprint.state = STATE_ACTIVE;
            break;
          case 2:
            fingerprint.state = STATE_FROZEN;
            break;
          case 3:
            setPermission(fingerprint, e);
            break;
          default:
            lock.fingerprintState.fingerprints.remove(fingerprint.id);
            break;
        }
      }
      lock.sendEncrypted(BleStack.CMD_REMOTE_SERVICE_RET, DoorLock.entries(StackL2.K_CMD,
          BytesUtilsBE.shortBytes(BleStack.ACT_FP_UPDATE), K_FP_UPDATED, BytesUtilsBE.shortBytes(fingerprint != null ? OK : NO_SUCH_ID)));
    });
    DoorLock.ACTIONS.put(ACT_FP_LIST, (lock, e) -> {
      Map<Integer, byte[]> records = new LinkedHashMap<>();
      for (Fingerprint f : lock.fingerprintState.fingerprints.values()) {
        HashMap<Integer, byte[]> record = DoorLock.entries(StackL2.K_ID, BytesUtilsBE.shortBytes(f.id),
            StackL2.K_STATE, new byte[] {(byte) f.state}, StackL2.K_BACK_RENT, new byte[] {(byte) f.backRent});
        if (f.templateId != null) {
          record.put(StackL2.K_TEMPLATE_ID, DoorLock.bytes(f.templateId));
        }
        records.put(f.id, permission(record, f.status, f.begin, f.end));
      }
      list(lock, K_FP_IDS, K_FP_LIST, records);
    });
    DoorLock.ACTIONS.put(ACT_NFC_LIST, (lock, e) -> {
      Map<Integer, byte[]> records = new LinkedHashMap<>();
      for (NfcCard card : lock.fingerprintState.nfcCards.values()) {
        records.put(card.id, permission(DoorLock.entries(StackL2.K_ID, BytesUtilsBE.shortBytes(card.id),
            StackL2.K_TYPE, new byte[] {(byte) card.type}, StackL2.K_STATE, new byte[] {(byte) card.state}),
            card.status, card.begin, card.end));
      }
      list(lock, K_NFC_IDS, K_NFC_LIST, records);
    });
  }

  /** An enrolment report: its step and result, the fingerprint id, the finger presses (total, done). */
  private static void report(DoorLock lock, int step, int result, int id, byte[] presses) {
    HashMap<Integer, byte[]> report = DoorLock.entries(K_STEP, BytesUtilsBE.shortBytes(step),
        StackL2.K_ERROR_CODE, BytesUtilsBE.shortBytes(result), K_FP_ID, BytesUtilsBE.shortBytes(id));
    if (presses != null) {
      report.put(K_PRESSES, presses);
    }
    lock.sendEncrypted(BleStack.CMD_POST_DEVICE, DoorLock.entries(K_ENROL, BleStack.mapToBytes(report)));
  }

  /** The ids (2 bytes each), then the records, each one TLV item; no records when there are none. */
  private static void list(DoorLock lock, int idsTag, int recordsTag, Map<Integer, byte[]> records) {
    byte[] ids = new byte[0];
    byte[] items = new byte[0];
    for (Map.Entry<Integer, byte[]> record : records.entrySet()) {
      ids = DoorLock.join(ids, BytesUtilsBE.shortBytes(record.getKey()));
      items = DoorLock.join(items, BleStack.mapToBytes(DoorLock.entries(K_RECORD, record.getValue())));
    }
    lock.sendEncrypted(BleStack.CMD_POST_DEVICE, DoorLock.entries(idsTag, ids));
    if (!records.isEmpty()) {
      lock.sendEncrypted(BleStack.CMD_POST_DEVICE, DoorLock.entries(recordsTag, items));
    }
  }

  private static byte[] permission(HashMap<Integer, byte[]> record, int status, long begin, long end) {
    record.put(StackL2.K_STATUS, new byte[] {(byte) status});
    record.put(StackL2.K_BEGIN, time(begin));
    record.put(StackL2.K_END, time(end));
    return BleStack.mapToBytes(record);
  }

  private static void setPermission(Fingerprint fingerprint, HashMap<Integer, Object> e) {
    fingerprint.status = (int) DoorLock.number(e, StackL2.K_STATUS);
    fingerprint.begin = DoorLock.number(e, StackL2.K_BEGIN);
    fingerprint.end = DoorLock.number(e, StackL2.K_END);
  }

  private static byte[] time(long value) {
    byte[] bytes = new byte[6];
    BleStack.fillTime(bytes, value);
    return bytes;
  }

  /** The lowest id that no fingerprint holds. */
  private static int freeId(State state) {
    int id = 1;
    while (state.fingerprints.containsKey(id)) {
      id++;
    }
    return id;
  }

  /** CRC16-CCITT (polynomial 0x1021, initial 0xFFFF), as the lock checks its templates. */
  public static int crc(byte[] data) {
    int crc = 0xFFFF;
    for (byte b : data) {
      crc ^= (b & 0xFF) << 8;
      for (int i = 0; i < 8; i++) {
        crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
      }
    }
    return crc & 0xFFFF;
  }
}
