/*
 * Checks what the record stores keep between starts. Each Emulator.start launches a new MIDlet
 * instance in the same emulator, whose memory stores persist, so fields read from the fresh screen
 * show what was stored.
 */
package veltevio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/**
 * Jobs 4, 8 and 9: what the record stores keep from one start to the next.
 */
public class StoreTest {
	/**
	 * Gives the grid in its saved form, so two grids can be compared byte for byte.
	 */
	private static byte[] grid(Playfield playfield) throws Exception {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		playfield.save(new DataOutputStream(bytes));
		return bytes.toByteArray();
	}

	@Test
	public void aHigherScoreIsStoredAtGameOverAndShownOnTheNextStart() throws Exception {
		// The first start dismisses any license notice. The score is then reset to 0 and read back
		// by a second start, whatever earlier tests stored.
		Emulator.start();
		new HighScoreStore().setHighScore(0);
		Emulator.start();
		final GameScreen screen = Emulator.newGame();
		Emulator.clearRow(screen);
		// The score is added before the screen takes it as the high score.
		Emulator.waitFor(() -> Emulator.field(screen, "highscore").equals(1));

		Emulator.fillToTop(screen);
		// Game over is flagged before the score is stored.
		Emulator.waitFor(() -> Emulator.field(screen, "savedHighscore").equals(1));
		assertEquals(1, Emulator.field(Emulator.start(), "highscore"));
	}

	@Test
	public void nukeAsksAndOnlyYesDeletesTheHighScore() throws Exception {
		Emulator.start();
		new HighScoreStore().setHighScore(7);
		final GameScreen screen = Emulator.start();
		assertEquals(7, Emulator.field(screen, "highscore"));

		Emulator.command("Nuke Highscore");
		Emulator.waitFor(() -> Emulator.has("No"));
		// No returns to the screen with the score unchanged.
		Emulator.command("No");
		Emulator.waitFor(() -> Emulator.current() == screen);
		assertEquals(7, Emulator.field(screen, "highscore"));

		Emulator.command("Nuke Highscore");
		Emulator.waitFor(() -> Emulator.has("Yes"));
		Emulator.command("Yes");
		Emulator.waitFor(() -> Emulator.current() == screen);
		assertEquals(0, Emulator.field(screen, "highscore"));
		// After Yes deletes the store, getHighScore falls back to 0 on the next start as well.
		assertEquals(0, Emulator.field(Emulator.start(), "highscore"));
	}

	@Test
	public void exitSavesAnUnfinishedGameThatTheNextStartRestoresOnce() throws Exception {
		GameScreen screen = Emulator.newGame();
		Emulator.clearRow(screen);
		Emulator.command("Exit");
		// The thread and the grid left at Exit are kept, to compare with what the next start
		// restores.
		final GameThread left = Emulator.game(screen);
		final byte[] grid = grid(screen.playfield);

		screen = Emulator.start();
		final GameThread game = Emulator.game(screen);
		assertArrayEquals(grid, grid(screen.playfield));
		assertEquals(1, game.score);
		assertEquals(left.level, game.level);
		assertEquals(left.delay, game.delay);
		assertEquals(left.ticks, game.ticks);
		assertEquals(left.piece.row, game.piece.row);
		assertArrayEquals(left.nextPiece.shape, game.nextPiece.shape);
		// The restored game starts paused and offers Resume but not Pause.
		assertTrue(Emulator.has("Resume"));
		assertFalse(Emulator.has("Pause"));
		Emulator.waitFor(() -> game.state == GameThread.STATE_PAUSED);

		final int row = game.piece.row;
		Emulator.command("Resume");
		Emulator.waitFor(() -> game.piece.row > row);

		// The restored game ends and is left: the next start begins a new game.
		Emulator.fillToTop(screen);
		Emulator.command("Exit");
		// After the restored game has ended and Exit is used again, the next start begins a fresh
		// game with a score of 0.
		screen = Emulator.start();
		assertEquals(0, Emulator.game(screen).score);
		assertTrue(Emulator.has("Pause"));
	}
}
