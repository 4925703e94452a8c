/*
 * Stores one byte array in a MIDP record store, opening and closing the store inside each call.
 * Write creates the store if it is missing, but read does not, so reading before any successful
 * write returns null.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

// Handle backed by record 1 of a named RecordStore: write replaces the
// record's content; read retrieves it (null on any RMS failure).
public final class RecordStoreSlot extends Handle {
    private String recordName = null;
    private RecordStore store = null;

    public RecordStoreSlot(Text name) {
        super((byte) 19);
        recordName = name.getValue();
    }

    public final boolean write(byte[] data) {
        if (data == null) return false;
        try {
            store = RecordStore.openRecordStore(recordName, true);
            // An empty store gets its data through addRecord, and the id must be 1 so that later
            // setRecord(1) and getRecord(1) reach the same record.
            if (store.getNumRecords() < 1) {
                if (store.addRecord(data, 0, data.length) != 1) return false;
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
            store = null;
            return true;
        } catch (Exception e) {
            // If openRecordStore failed, store is still null, and the NullPointerException raised
            // here is swallowed.
            try { store.closeRecordStore(); } catch (Exception e2) {}
            store = null;
            return false;
        }
    }

    public final byte[] read() {
        byte[] data = null;
        try {
            store = RecordStore.openRecordStore(recordName, false);
            data = store.getRecord(1);
            store.closeRecordStore();
            store = null;
        } catch (Exception e) {
            try { store.closeRecordStore(); } catch (Exception e2) {}
            store = null;
        }
        return data;
    }
}
