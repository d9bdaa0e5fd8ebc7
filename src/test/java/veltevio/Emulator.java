package veltevio;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Main;

/**
 * Test driver: runs the MIDlet in MicroEmulator (memory record stores, the descriptor from
 * Veltevio.jad) and works it as a user does, with keys and commands through DisplayAccess.
 */
final class Emulator {
	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Displayable current() {
		final MIDletAccess access = MIDletBridge.getMIDletAccess();
		return access == null || access.getDisplayAccess() == null
			? null : access.getDisplayAccess().getCurrent();
	}

	/**
	 * Starts the MIDlet, or a new instance of it (the running one is destroyed first), and returns
	 * the first screen it shows.
	 */
	static Displayable launch() throws Exception {
		final Displayable previous = current();
		if (MIDletBridge.getMicroEmulator() == null) {
			Main.main(new String[] {"--rms", "memory", "--usesystemclassloader",
				"veltevio.VeltevioMIDlet", "--propertiesjad", "Veltevio.jad"});
		}
		else {
			((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		}
		waitFor(() -> current() != previous
			&& (current() instanceof Alert || current() instanceof GameScreen));
		return current();
	}

	/**
	 * Launches and returns the game screen, dismissing the license notice when it shows.
	 */
	static GameScreen start() throws Exception {
		final Displayable shown = launch();
		if (shown instanceof Alert) {
			dispatch(Alert.DISMISS_COMMAND);
			waitFor(() -> current() instanceof GameScreen);
		}
		return (GameScreen) current();
	}

	/**
	 * A fresh, falling game through the New command.
	 */
	static GameScreen newGame() throws Exception {
		final GameScreen screen =
			current() instanceof GameScreen ? (GameScreen) current() : start();
		command("New");
		final GameThread game = game(screen);
		waitFor(() -> game.state == GameThread.STATE_RUNNING);
		return screen;
	}

	static Vector commands() {
		try {
			final Method method = Displayable.class.getDeclaredMethod("getCommands");
			method.setAccessible(true);
			return (Vector) method.invoke(current());
		}
		catch (ReflectiveOperationException ex) {
			throw new AssertionError(ex);
		}
	}

	/**
	 * The current screen's command with this label, or null.
	 */
	static Command find(String label) {
		for (Object command : commands()) {
			if (((Command) command).getLabel().equals(label)) {
				return (Command) command;
			}
		}
		return null;
	}

	static boolean has(String label) {
		return find(label) != null;
	}

	/**
	 * Invokes a command of the current screen, as a soft key does. It runs on the display's event
	 * thread, after the screen changes queued there: MicroEmulator's command menu takes no updates
	 * from two threads at once.
	 */
	static void dispatch(Command command) throws InterruptedException {
		final DisplayAccess display = display();
		final Displayable shown = current();
		final CountDownLatch done = new CountDownLatch(1);
		display.getDisplay().callSerially(() -> {
			display.commandAction(command, shown);
			done.countDown();
		});
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	static void command(String label) throws InterruptedException {
		final Command command = find(label);
		assertNotNull(label, command);
		dispatch(command);
	}

	static void key(int gameAction) {
		final int code = ((Canvas) current()).getKeyCode(gameAction);
		display().keyPressed(code);
		display().keyReleased(code);
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); ++i) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * A private field of the game screen.
	 */
	static Object field(GameScreen screen, String name) {
		try {
			final Field field = GameScreen.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(screen);
		}
		catch (ReflectiveOperationException ex) {
			throw new AssertionError(ex);
		}
	}

	static GameThread game(GameScreen screen) {
		return (GameThread) field(screen, "game");
	}

	static boolean gameOver(GameScreen screen) {
		return (Boolean) field(screen, "gameOver");
	}

	/**
	 * The colour shown in the middle of a grid cell.
	 */
	static int pixel(GameScreen screen, int col, int row) throws Exception {
		final Field field = GameCanvas.class.getDeclaredField("offscreenBuffer");
		field.setAccessible(true);
		final Playfield playfield = screen.playfield;
		final int[] rgb = new int[1];
		((Image) field.get(screen)).getRGB(rgb, 0, 1,
			col * playfield.cellWidth + playfield.cellWidth / 2,
			playfield.gridTop + row * playfield.cellHeight + playfield.cellHeight / 2, 1, 1);
		return rgb[0] & 0xffffff;
	}

	/**
	 * In a new game: fills the bottom row but for the cells that the current piece's bottom line
	 * takes, marks a cell above it, outside the piece's columns, and drops the piece, so that the
	 * row is cleared. Returns the marked column.
	 */
	static int clearRow(GameScreen screen) throws Exception {
		command("Pause");
		final GameThread game = game(screen);
		final Piece piece = game.piece;
		final int marker = piece.column > 4 ? 0 : 9;
		for (int x = 0; x < 10; ++x) {
			if (x < piece.column || x >= piece.column + piece.width
				|| !piece.shape[piece.height - 1][x - piece.column]) {
				screen.playfield.setCell(x, 19, 0x808080);
			}
		}
		screen.playfield.setCell(marker, 18, 0x808080);
		final int score = game.score;
		command("Resume");
		key(Canvas.FIRE);
		waitFor(() -> game.score == score + 1);
		return marker;
	}

	/**
	 * Drops pieces until one cannot enter the grid.
	 */
	static void fillToTop(GameScreen screen) throws Exception {
		final GameThread game = game(screen);
		for (int i = 0; i < 40 && !gameOver(screen); ++i) {
			final int ticks = game.ticks;
			key(Canvas.FIRE);
			waitFor(() -> game.ticks != ticks || gameOver(screen));
		}
		assertTrue(gameOver(screen));
	}
}
