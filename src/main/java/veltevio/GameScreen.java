/*
 * Main game canvas. It restores a saved game or builds a new playfield and game thread, lays out a
 * 10x20 grid beside a panel for level, score, highscore and next piece, and forwards key presses
 * to the thread as game actions. All drawing goes into the GameCanvas off-screen buffer through
 * the shared graphics field. Flushes are suppressed while the canvas is hidden, so the thread can
 * keep drawing without showing anything. Commands swap Pause and Resume, restart by halting and
 * joining the old thread, open the about screen, and confirm wiping the stored highscore.
 */
package veltevio;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStoreException;

final class GameScreen
	extends GameCanvas
	implements CommandListener
{
	private final int lineHeight;

	final Playfield playfield;
	/* The width and the height are stored here so as to be accessible
	   to the other classes. */
	int width;
	int height;

	final VeltevioMIDlet midlet;
	private final Font font;

	private int centerX;
	private int sidePanelX;
	private int sidePanelWidth;

	private final Command resumeCommand;
	private final Command pauseCommand;
	private final Command newCommand;
	private final Command aboutCommand;
	private final Command exitCommand;
	private final Command nukeCommand;

	final Graphics graphics;

	private GameThread game;

	/**
	 * highscore is the best seen so far, including the current game. savedHighscore mirrors the
	 * stored value, so gameOver writes to the store only when it has been beaten.
	 */
	private int highscore;
	private int savedHighscore;

	private boolean paused;
	private boolean gameOver;

	public GameScreen(VeltevioMIDlet midlet) {
		super(false);

		// flushGraphics does nothing while paused is true, so the sizeChanged call below fills the
		// buffer without showing it before the canvas is visible.
		paused = true; // needed for sizeChanged()
		resumeCommand = new Command("Resume", "Resume Game", Command.OK, 1);
		pauseCommand = new Command("Pause", "Pause Game", Command.STOP, 2);
		newCommand = new Command("New", "New Game", Command.CANCEL, 3);
		aboutCommand = new Command("About", "About Veltevio", Command.SCREEN, 4);
		exitCommand = new Command("Exit", "Exit Veltevio", Command.EXIT, 5);
		nukeCommand = new Command("Nuke Highscore", Command.SCREEN, 6);
		this.midlet = midlet;

		setFullScreenMode(true);
		// Taken after setFullScreenMode, which replaces the GameCanvas buffer.
		graphics = getGraphics();

		addCommand(exitCommand);
		addCommand(aboutCommand);
		addCommand(nukeCommand);
		addCommand(pauseCommand);
		addCommand(newCommand);

		setCommandListener(this);

		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		lineHeight = font.getHeight();

		SavedGameStore saveStore = new SavedGameStore();
		// A loadable save replaces a fresh game. A loaded thread starts paused, so Resume is
		// offered instead of Pause. Any load failure falls back to a new game.
		if (saveStore.exists()) {
			SavedGame saved = null;

			try {
				saved = saveStore.load(this);
			}
			catch (RecordStoreException ex) {
				ex.printStackTrace();
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}

			if (saved != null) {
				playfield = saved.playfield;
				game = saved.game;
				removeCommand(pauseCommand);
				addCommand(resumeCommand);
			}
			else {
				playfield = new Playfield(this);
				game = new GameThread(this);
			}
			saveStore.close();
		}
		else {
			playfield = new Playfield(this);
			game = new GameThread(this);
		}

		HighScoreStore store = new HighScoreStore();
		savedHighscore = highscore  = store.getHighScore();

		// Called explicitly because the guard in sizeChanged ignores any earlier call made while
		// playfield was still null.
		sizeChanged(getWidth(), getHeight());

		// A new game's thread requests running at once; a restored one stays paused until Resume.
		game.start();
	}

	protected final void showNotify() {
		// Clearing the flag lets the buffer drawn while hidden reach the screen.
		paused = false;
		flushGraphics();
	}

	protected final void hideNotify() {
		paused = true;
		// pause blocks until the game thread has switched state.
		game.pause();
	}

	protected final void sizeChanged(int w, int h) {
		// width and height start at 0, so the first real layout always runs. Later calls with an
		// unchanged size are skipped.
		if (playfield == null || (width == w && height == h)) {
			return;
		}

		width = w;
		height = h;

		playfield.layout();

		// The 4 pixels between the grid and the panel hold the progress gauge. For example, at
		// 240x320 the grid is 140 wide, so the panel starts at 144, is 96 wide and is centred at
		// 192.
		sidePanelWidth = width - playfield.gridWidth - 4;
		sidePanelX = playfield.gridWidth + 4;
		centerX = sidePanelX + sidePanelWidth / 2;

		refresh();
		flushGraphics();
	}

	public final void flushGraphics() {
		if (!paused) {
			super.flushGraphics();
		}
	}

	public final void flushGraphics(int x, int y, int w, int h) {
		if (!paused) {
			super.flushGraphics(x, y, w, h);
		}
	}

	private void handleKey(int key) {
		// getGameAction maps the key to UP, LEFT and similar values. postCommand drops it unless
		// the thread is running, and 0 for an unmapped key is treated as no command.
		game.postCommand(getGameAction(key));
	}

	protected final void keyPressed(int keyCode) {
		handleKey(keyCode);
	}

	protected final void keyRepeated(int keyCode) {
		handleKey(keyCode);
	}

	private void showMessage(String message) {
		graphics.setColor(0xff0000);
		// Centres a box on the screen's vertical middle. The fill is one pixel larger than the
		// outline in each direction.
		graphics.fillRoundRect(5, ((height - lineHeight) >> 1) - 5,
							   width - 9, lineHeight + 11, 15, 15);

		graphics.setColor(0x00ffffff);
		graphics.drawRoundRect(5, ((height - lineHeight) >> 1) - 5,
							   width - 10, lineHeight + 10, 15, 15);

		graphics.drawString(message, width >> 1, (height >> 1) - lineHeight / 2 + 1,
							Graphics.HCENTER | Graphics.TOP);
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == exitCommand) {
			try {
				midlet.destroyApp(false);
			}
			catch (MIDletStateChangeException ex) {
				System.err.println(ex);
			}
		}
		else if (c == resumeCommand) {
			removeCommand(resumeCommand);
			addCommand(pauseCommand);
			game.resumeGame();
		}
		else if (c == pauseCommand) {
			// Pausing first blocks until the thread is paused before the commands are swapped.
			game.pause();
			removeCommand(pauseCommand);
			addCommand(resumeCommand);
			System.gc();
		}
		else if (c == newCommand) {
			removeCommand(resumeCommand);
			addCommand(pauseCommand);
			// The old thread is halted and joined before the grid is cleared, so it cannot draw
			// into or change the new game's playfield.
			if (game != null) {
				game.halt();
				try {
					game.join();
				}
				catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			}
			playfield.clear();
			gameOver = false;
			game = new GameThread(this);
			game.start();
			refresh();
			flushGraphics();
		}
		else if (c == aboutCommand) {
			// Paused before the switch so no ticks run while the about screen is up; the game
			// stays paused until Resume.
			pauseGame();
			Display.getDisplay(midlet).setCurrent(new AboutCanvas(this));
			System.gc();
		}
		else if (c == nukeCommand) {
			pauseGame();

			final Alert alert = new Alert("Confirm Nuke", "Are You Sure?",
										  null, AlertType.CONFIRMATION);
			final Command yesCommand =
				new Command("Yes", Command.OK, /*Priority*/ 1);

			alert.addCommand(yesCommand);
			alert.addCommand(new Command("No", Command.CANCEL, /*Priority*/2));

			alert.setCommandListener(new CommandListener() {
				public final void commandAction(Command c, Displayable d) {
					if (c == yesCommand) {
						new HighScoreStore().deleteStore();
						// Both values are reset, so the next game over stores any score above 0.
						// Either answer returns here with the game still paused.
						highscore = savedHighscore = 0;
						drawHighscore();
					}

					Display.getDisplay(midlet).setCurrent(GameScreen.this);
				}
			});
			Display.getDisplay(midlet).setCurrent(alert);
		}
	}

	public final void shutdown() {
		// halt waits for the dead state and join waits for run to return. Only then are the pieces
		// and grid saved, and only for an unfinished game, so a finished game is never restored.
		game.halt();
		try {
			game.join();
		}
		catch (InterruptedException ex) {
			ex.printStackTrace();
		}
		if (!gameOver) {
			new SavedGameStore().save(game, playfield);
		}
	}

	private void drawLabels() {
		graphics.setColor(0x0);
		graphics.fillRect(0, 0, width, height);

		graphics.setColor(0x00ffffff);
		graphics.setFont(font);
		// Labels use panel rows 0, 2 and 4, and drawRow puts their values in rows 1, 3 and 5.
		// "Next" sits just above the preview box.
		graphics.drawString("Level", centerX, 0, Graphics.HCENTER | Graphics.TOP);
		graphics.drawString("Score", centerX, 2 * lineHeight,
							Graphics.HCENTER | Graphics.TOP);
		graphics.drawString("Highscore", centerX, 4 * lineHeight,
							Graphics.HCENTER | Graphics.TOP);
		graphics.drawString("Next", centerX, playfield.nextTop - 2,
							Graphics.HCENTER | Graphics.BOTTOM);
	}

	protected final void refresh() {
		// drawLabels blackens the whole buffer first, so it must come before everything drawn
		// after it.
		drawLabels();
		playfield.drawGrid();
		playfield.drawPiece(game.nextPiece);
		updateScore(game.score);
		drawLevel(game.level);
		drawHighscore();
		drawProgress();
	}

	private void drawRow(int row, int value) {
		graphics.setColor(0x0);
		// Clears only the panel strip of one text row before drawing, e.g. row 3 spans
		// y=3*lineHeight to 4*lineHeight.
		graphics.fillRect(sidePanelX, lineHeight * row,
						  sidePanelWidth, lineHeight);
		graphics.setColor(0x00ffbb00);
		graphics.drawString(String.valueOf(value), centerX, lineHeight * row,
							Graphics.HCENTER | Graphics.TOP);
	}

	private void drawLevel(int level) {
		// The level is stored from 0 and shown from 1.
		drawRow(/* Row */ 1, level + 1);
	}

	public final void refreshLevel() {
		drawLevel(game.level);
	}

	private boolean updateScore(int score) {
		drawRow(/* Row */ 3, score);

		// The comparison is >=, so a tie also redraws the highscore. Returns true when the score
		// reached or passed it.
		if (score >= highscore) {
			highscore = score;
			drawHighscore();
			return true;
		}

		return false;
	}

	public final boolean refreshScore() {
		return updateScore(game.score);
	}

	private void drawHighscore() {
		drawRow(/* Row */ 5, highscore);
	}

	public final void onStep(Piece piece, int rowsCompleted) {
		game.advance(rowsCompleted);
	}

	public final void gameOver() {
		game.endGame();
		gameOver = true;
		showMessage("GAME OVER");
		flushGraphics();
		if (highscore > savedHighscore) {
			new HighScoreStore().setHighScore(highscore);
			savedHighscore = highscore;
		}
		removeCommand(pauseCommand);
		removeCommand(resumeCommand);
		System.gc();
	}

	public final void showPaused() {
		showMessage("PAUSED");
		flushGraphics();
	}

	public final void pauseGame() {
		game.pause();
		if (!gameOver) {
			removeCommand(pauseCommand);
			addCommand(resumeCommand);
		}
	}

	private void drawProgress() {
		// Uses the same modulo 50 as advance, which levels up every 50 pieces.
		drawGauge(game.ticks % 50);
	}

	public final void drawGauge(int ticks) {
		// Scales 0..49 to 0..gridHeight, e.g. with gridHeight 320, 49 fills 320 pixels and 25
		// fills 163. The four one-pixel lines in green shades fill the 4-pixel gap next to the
		// grid.
		int h = playfield.gridHeight * ticks / 49;

		graphics.setColor(0xbf00);
		graphics.drawLine(playfield.gridWidth, height - h,
						  playfield.gridWidth, height);

		graphics.setColor(0xdf00);
		graphics.drawLine(playfield.gridWidth + 1, height - h,
						  playfield.gridWidth + 1, height);

		graphics.setColor(0xff00);
		graphics.drawLine(playfield.gridWidth + 2, height - h,
						  playfield.gridWidth + 2, height);

		graphics.setColor(0xdf00);
		graphics.drawLine(playfield.gridWidth + 3, height - h,
						  playfield.gridWidth + 3, height);
	}

	public final void clearGauge() {
		graphics.setColor(0x0);
		// Wipes the gauge strip when a level-up restarts the count.
		graphics.fillRect(playfield.gridWidth, playfield.gridTop,
						  4, playfield.gridHeight);
	}
}
