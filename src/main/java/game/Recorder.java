package game;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The saved game: one record of bytes in one record store. Bytes 0..6 are the medals (1 =
 * earned), 8 the highest stage the menu opens (stage i can be chosen while i < byte 8), 10 the
 * win count.
 */
final class Recorder {

  private static final String STORE_NAME = "game";

  private static final int RECORD_SIZE = 11;

  private static final int UNLOCKED = 8;

  private static RecordStore store;

  private static byte[] record;

  private Recorder() {
  }

  /**
   * Opens the store, or creates it with stages 0 and 1 open.
   */
  static void initRecorder() {
    try {
      store = RecordStore.openRecordStore(STORE_NAME, true);
      if (store.getNumRecords() == 0) {
        record = new byte[RECORD_SIZE];
        record[UNLOCKED] = 2;
        store.addRecord(record, 0, RECORD_SIZE);
      } else {
        record = store.getRecord(1);
      }
    } catch (RecordStoreException e) {
      System.out.println("Record store: " + e);
      record = new byte[RECORD_SIZE];
      record[UNLOCKED] = 2;
    }
  }

  static byte getRecord(int index) {
    return record[index];
  }

  /**
   * Sets one byte and writes the record through at once.
   */
  static void saveRecord(int index, byte value) {
    record[index] = value;
    if (store == null) {
      return;
    }
    try {
      store.setRecord(1, record, 0, RECORD_SIZE);
    } catch (RecordStoreException e) {
      System.out.println("Record store: " + e);
    }
  }
}
