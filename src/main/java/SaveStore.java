/*
 * Keeps one save as a byte array in a named record store, which is opened or created when this
 * object is built. save adds it as the first record or overwrites record 1, and load reads record
 * 1 back. Errors from the store are printed and swallowed.
 */
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class SaveStore {
	private RecordStore store;
	private String storeName;

	public SaveStore(String name) {
		storeName = name;

		try {
			// If opening fails, store stays null: it then counts as empty, and save and close do
			// nothing.
			store = RecordStore.openRecordStore(storeName, true);
		} catch (RecordStoreFullException e1) {
			e1.printStackTrace();
		} catch (RecordStoreNotFoundException e1) {
			e1.printStackTrace();
		} catch (RecordStoreException e1) {
			e1.printStackTrace();
		}
	}

	public final void close() {
		if (store == null) {
			return;
		}
		try {
			store.closeRecordStore();
		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	public final boolean isEmpty() {
		if (store == null) {
			return true;
		}
		try {
			if (store.getNumRecords() <= 0) {
				return true;
			}
		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
			// A store that is not open is also reported as empty.
			return true;
		}
		return false;
	}

	public final void save(byte[] data) {
		if (store == null) {
			return;
		}
		try {
			// An empty store takes the data as its first record, which a new store numbers 1;
			// after that record 1 is overwritten in place.
			if (isEmpty()) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (InvalidRecordIDException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	public final byte[] load() {
		try {
			return store.getRecord(1);
		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
		} catch (InvalidRecordIDException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
		// Null means the record could not be read.
		return null;
	}
}
