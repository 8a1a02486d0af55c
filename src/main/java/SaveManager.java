import javax.microedition.rms.RecordStore;

/**
 * Keeps the level last loaded as the one record of the phone's record store "save".
 */
public class SaveManager {
	private static final String STORE_NAME = "save";

	public void saveToRMS(int level) {
		try {
			RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
			byte[] data = {(byte) level};
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Throws when nothing is saved yet.
	 */
	public int readLevel() throws Exception {
		RecordStore store = RecordStore.openRecordStore(STORE_NAME, false);
		try {
			return store.getRecord(1)[0];
		} finally {
			store.closeRecordStore();
		}
	}
}
