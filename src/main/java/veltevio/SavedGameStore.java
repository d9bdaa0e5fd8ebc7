package veltevio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The game left with Exit, as one record: the game thread's fields, then the grid. exists opens
 * the store, and close after a load closes and removes it, so a game is restored once.
 */
final class SavedGameStore {
	private static final String NAME = "savedgame";

	private RecordStore store;

	public final boolean exists() {
		try {
			store = RecordStore.openRecordStore(NAME, false);
			return true;
		}
		catch (RecordStoreException ex) {
			return false;
		}
	}

	public final SavedGame load(GameScreen screen)
		throws RecordStoreException, IOException {
		final DataInputStream in =
			new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		// Arguments are evaluated in order: the game's fields come first.
		return new SavedGame(GameThread.load(screen, in), new Playfield(screen, in));
	}

	public final void save(GameThread game, Playfield playfield) {
		try {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final DataOutputStream out = new DataOutputStream(bytes);
			game.save(out);
			playfield.save(out);
			final byte[] data = bytes.toByteArray();
			store = RecordStore.openRecordStore(NAME, true);
			store.addRecord(data, 0, data.length);
			store.closeRecordStore();
		}
		catch (RecordStoreException ex) {
			ex.printStackTrace();
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	public final void close() {
		try {
			store.closeRecordStore();
			RecordStore.deleteRecordStore(NAME);
		}
		catch (RecordStoreException ex) {
			ex.printStackTrace();
		}
	}
}
