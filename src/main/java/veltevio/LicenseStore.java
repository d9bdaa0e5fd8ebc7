package veltevio;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Remembers that the license notice was acknowledged: the record store exists once it was.
 */
final class LicenseStore {
	private static final String NAME = "license";

	public final boolean isLicensed() {
		try {
			RecordStore.openRecordStore(NAME, false).closeRecordStore();
			return true;
		}
		catch (RecordStoreException ex) {
			return false;
		}
	}

	public final void markLicensed() {
		try {
			RecordStore.openRecordStore(NAME, true).closeRecordStore();
		}
		catch (RecordStoreException ex) {
			ex.printStackTrace();
		}
	}
}
