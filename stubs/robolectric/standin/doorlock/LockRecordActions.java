/*
 * Part of the door-lock stand-in (stubs/, see DoorLock): the lock's open-door records. Asked for its
 * records from a time on (action 34), the lock sends those it holds from that time, oldest first, in
 * packets of the event-list record format, each with the number of records still to come; told to
 * delete records up to a time (action 23), it drops them (the ack is the whole answer).
 */
package standin.doorlock;

import com.norbetro.ydbleapi.stack.BleStack;
import com.norbetro.ydbleapi.stack.BytesUtilsBE;
import com.norbetro.ydbleapi.stack.StackL2;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

class LockRecordActions {
  /** Actions (tag K_CMD) of the phone's history sync; tags of the lock's record packets. */
  static final int ACT_HISTORY = 34, ACT_DELETE_HISTORY = 23, K_RECORDS = 113, K_TO_COME = 241;
  static final int RECORDS_PER_PACKET = 10;

  static void register() {
    DoorLock.ACTIONS.put(ACT_HISTORY, (lock, e) -> {
      long from = DoorLock.number(e, StackL2.K_TIME);
      List<Long> records = new ArrayList<>();
      for (long time : lock.openDoorRecords) {
        if (time >= from) {
          records.add(time);
        }
      }
      int sent = 0;
      do {
        int count = Math.min(RECORDS_PER_PACKET, records.size() - sent);
        ByteArrayOutputStream list = new ByteArrayOutputStream();
        for (int i = sent; i < sent + count; i++) {
          byte[] time = new byte[6];
          BleStack.fillTime(time, records.get(i));
          byte[] record = BleStack.mapToBytes(DoorLock.entries(StackL2.K_TYPE, new byte[] {StackL2.RECORD_OPEN_DOOR},
              StackL2.K_TIME, time));
          list.write(i - sent + 1);
          list.writeBytes(BytesUtilsBE.shortBytes(record.length));
          list.writeBytes(record);
        }
        sent += count;
        lock.sendEncrypted(BleStack.CMD_POST_DEVICE, DoorLock.entries(K_RECORDS, list.toByteArray(),
            K_TO_COME, BytesUtilsBE.shortBytes(records.size() - sent)));
      } while (sent < records.size());
    });
    DoorLock.ACTIONS.put(ACT_DELETE_HISTORY, (lock, e) -> {
      long upTo = DoorLock.number(e, StackL2.K_TIME);
      lock.openDoorRecords.removeIf(time -> time <= upTo);
    });
  }
}
