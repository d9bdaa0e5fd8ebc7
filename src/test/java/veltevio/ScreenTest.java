/*
 * Checks that Pause stops the fall and Resume restarts it, and that the host's pauseApp and
 * startApp keep the same paused game. Also checks that New replaces the game thread with an empty
 * grid and a score and level of zero, and that About pauses the game until Back returns to the
 * screen.
 */
package veltevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Jobs 5, 6 and 7.
 */
public class ScreenTest {
	@Test
	public void pauseStopsTheFallAndResumeContinuesIt() throws Exception {
		final GameScreen screen = Emulator.newGame();
		final GameThread game = Emulator.game(screen);

		Emulator.command("Pause");
		// dispatch waits until the command has run on the display thread, so the state can be
		// checked at once.
		assertEquals(GameThread.STATE_PAUSED, game.state);
		assertTrue(Emulator.has("Resume"));
		final int row = game.piece.row;
		// One second with no change of row shows that the fall has stopped.
		Thread.sleep(1000);
		assertEquals(row, game.piece.row);

		Emulator.command("Resume");
		Emulator.waitFor(() -> game.piece.row > row);
		assertTrue(Emulator.has("Pause"));

		// The host pausing the MIDlet pauses the game; starting it again shows the same game.
		MIDletBridge.getMIDletAccess().pauseApp();
		assertEquals(GameThread.STATE_PAUSED, game.state);
		final int pausedRow = game.piece.row;
		// After startApp the screen, the thread and the paused row all stay the same.
		MIDletBridge.getMIDletAccess().startApp();
		Thread.sleep(1000);
		assertSame(screen, Emulator.current());
		assertSame(game, Emulator.game(screen));
		assertEquals(pausedRow, game.piece.row);
		assertTrue(Emulator.has("Resume"));
	}

	@Test
	public void newClearsGridScoreAndLevel() throws Exception {
		final GameScreen screen = Emulator.newGame();
		Emulator.clearRow(screen);
		final GameThread old = Emulator.game(screen);

		Emulator.command("New");
		final GameThread game = Emulator.game(screen);
		assertFalse(old.isAlive());
		assertEquals(0, game.score);
		assertEquals(0, game.level);
		for (int y = 0; y < 20; ++y) {
			for (int x = 0; x < 10; ++x) {
				assertTrue(screen.playfield.isEmpty(x, y));
			}
		}
		final int row = game.piece.row;
		Emulator.waitFor(() -> game.piece.row > row);
	}

	@Test
	public void aboutShowsTheDescriptorAndBackReturns() throws Exception {
		final GameScreen screen = Emulator.newGame();

		Emulator.command("About");
		Emulator.waitFor(() -> Emulator.current() instanceof AboutCanvas);
		assertEquals("Sam Example", screen.midlet.getAppProperty("MIDlet-Vendor"));
		assertEquals(GameThread.STATE_PAUSED, Emulator.game(screen).state);

		// Back is polled for rather than assumed present when the About screen first shows.
		Emulator.waitFor(() -> Emulator.has("Back"));
		Emulator.command("Back");
		Emulator.waitFor(() -> Emulator.current() == screen);
	}
}
