/*
 * Wraps one named RMS record store. open() creates it if needed, setRecord writes by record id and
 * pads with empty records, and getRecord and hasRecord read back. Every other call needs a
 * successful open first. Failures are printed rather than thrown.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * RMS 记录操作助手。
 */
public final class RecordStoreHelper {
    private RecordStore recordStore = null;
    private String storeName;
    public static final byte[] emptyRecord = new byte[0];

    public RecordStoreHelper(String storeName) {
        this.storeName = storeName;
    }

    public final void open() {
        try {
            // Creates the store if missing, with authmode 0 and writable true. On failure
            // recordStore stays null, and later calls fail inside their try blocks.
            recordStore = RecordStore.openRecordStore(storeName, true, 0, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void close() {
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
                recordStore = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void resetRecord(int index) {
        setRecord(index, emptyRecord);
    }

    public final void setRecord(int index, byte[] data) {
        try {
            Log.log("numrcecords = " + recordStore.getNumRecords());
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(emptyRecord, 0, emptyRecord.length);
            }
            // RMS ids start at 1, and this relies on them running from 1 to the record count. For
            // index 3 on an empty store, empty records are added until ids 1 to 3 exist, then
            // record 3 is overwritten.
            if (index > recordStore.getNumRecords()) {
                while (recordStore.getNumRecords() < index) {
                    recordStore.addRecord(emptyRecord, 0, emptyRecord.length);
                }
                recordStore.setRecord(index, data, 0, data.length);
            } else {
                recordStore.setRecord(index, data, 0, data.length);
            }
            Log.log("numrcecords end = " + recordStore.getNumRecords());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final byte[] getRecord(int index) {
        try {
            // An index past the count returns null. Index 0 or below throws inside the try and
            // also returns null.
            if (index <= recordStore.getNumRecords()) {
                return recordStore.getRecord(index);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public final boolean hasRecord(int index) {
        // Under the MIDP API an empty record reads back as null, so after resetRecord, hasRecord
        // returns false.
        if (getRecord(index)!= null) return true;
        else return false;
	}


}
