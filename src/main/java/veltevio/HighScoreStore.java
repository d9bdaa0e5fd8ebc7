/*
 * Keeps the high score as decimal text in record 1 of one record store. getHighScore opens the
 * store without creating it and parses that record, returning 0 on a RecordStoreException, such as
 * a missing store. setHighScore creates the store when needed and adds or overwrites the record.
 * deleteStore removes the store, so the next read gives 0.
 */
package veltevio;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The high score, kept as text in the first record of its record store.
 */
final class HighScoreStore {
	private static final String NAME = "highscore";

	public final int getHighScore() {
		try {
			final RecordStore store = RecordStore.openRecordStore(NAME, false);
			final int score = Integer.parseInt(new String(store.getRecord(1)));
			store.closeRecordStore();
			return score;
		}
		catch (RecordStoreException ex) {
			// None stored yet.
			return 0;
		}
	}

	public final void setHighScore(int score) {
		final byte[] data = String.valueOf(score).getBytes();
		try {
			final RecordStore store = RecordStore.openRecordStore(NAME, true);
			// The first record added gets ID 1, the one that getHighScore reads.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			}
			else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		}
		catch (RecordStoreException ex) {
			ex.printStackTrace();
		}
	}

	public final void deleteStore() {
		try {
			RecordStore.deleteRecordStore(NAME);
		}
		catch (RecordStoreException ex) {
			ex.printStackTrace();
		}
	}
}
