/*
 * Runs one game as a thread. Its loop applies state changes asked for by UI calls and handles key
 * actions, while in the running state a Timer moves the piece down every delay ms. Current and
 * next piece, level, delay, score and ticks live here and are saved and loaded in a fixed order.
 * State changes are a handshake on this object's monitor: requestState records the wish and waits,
 * and setState performs the switch and notifies. While paused, the game thread itself waits inside
 * setState until the next request. Key actions pass through the separate lock object.
 */
package veltevio;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

final class GameThread extends Thread {
	static final int STATE_DEAD = 2;
	static final int STATE_PAUSED = 1;
	static final int STATE_RUNNING = 0;
	static final int STATE_NEW = 3;

	int level;
	int score;
	int ticks;
	/**
	 * A single slot where 0 means no command; a key posted before the last one was handled
	 * replaces it.
	 */
	public int command;

	Timer timer;
	int delay;
	final GameScreen screen;
	protected Piece nextPiece;
	protected Piece piece;

	int state = STATE_NEW;
	int requestedState;

	public final Object lock = new Object();

	public GameThread(GameScreen screen) {
		// New game: level 0, 600 ms tick, score and ticks 0. STATE_RUNNING starts it at once, while
		// the loading constructor leaves STATE_PAUSED so a restored game begins paused.
		this(screen, Piece.create(screen), Piece.create(screen), 0, 600, 0, 0);
		piece.reset();
		requestedState = STATE_RUNNING;
	}

	private GameThread(GameScreen screen, Piece p, Piece n, int level,
					   int delay, int score, int ticks) {
		this.screen = screen;
		this.nextPiece = n;
		this.piece = p;
		this.level = level;
		this.delay = delay;
		this.score = score;
		this.ticks = ticks;
		requestedState = STATE_PAUSED;
	}

	private synchronized void requestState(int state) {
		// Returns at once if the state is already requested or the thread is dead. Otherwise the
		// caller blocks until setState's notifyAll.
		if (requestedState == state || this.state == STATE_DEAD) {
			return;
		}
		requestedState = state;
		this.notifyAll();
		try {
			wait();
		}
		catch (InterruptedException ex) {
			ex.printStackTrace();
		}
	}

	private synchronized void setState(int state) {
		if (state != this.state) {
			// Leaving running cancels the timer. Entering running redraws the whole screen and
			// starts a timer that fires at once and then every delay ms.
			switch (this.state) {
			case STATE_RUNNING:
				timer.cancel();
				timer = null;
				break;
			}

			switch (state) {
			case STATE_RUNNING:
				screen.refresh();
				screen.flushGraphics();
				timer = new Timer();
				timer.scheduleAtFixedRate(
						new TimerTask() {
					public final void run() {
						redraw();
					}
				}, 0, delay);
				break;

			case STATE_PAUSED:
				screen.showPaused();
				break;
			}

			this.state = state;
		}
		this.notifyAll();
		// The paused thread parks here. A later requestState wakes it, and run then applies the
		// new request.
		if (this.state == STATE_PAUSED) {
			try {
				wait();
			}
			catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
	}

	public final void postCommand(int command) {
		if (state == STATE_RUNNING) {
			synchronized (lock) {
				this.command = command;
				lock.notifyAll();
			}
		}
	}

	private void redraw() {
		piece.moveDown();
		piece.draw();
		screen.flushGraphics();
	}

	public final void run() {
		while (requestedState != STATE_DEAD) {
			if (requestedState != state) {
				setState(requestedState);
			}
			synchronized (lock) {
				try {
					// The 300 ms bound means state requests are seen even with no keys pressed;
					// postCommand's notify wakes it sooner.
					lock.wait(300);
				}
				catch (InterruptedException ex) {
					ex.printStackTrace();
				}
				if (command != 0) {
					handleCommand();
				}
			}
		}
		setState(STATE_DEAD);
	}

	private void handleCommand() {
		switch (command) {
		case Canvas.UP:
			piece.rotate();
			break;

		case Canvas.LEFT:
			piece.moveLeft();
			break;

		case Canvas.RIGHT:
			piece.moveRight();
			break;

		case Canvas.DOWN:
			piece.moveDown();
			break;

		case Canvas.FIRE:
			piece.drop();
			break;
		}
		command = 0;
		piece.draw();
		screen.flushGraphics();
	}

	private void speedUp() {
		timer.cancel();

		++level;
		// With integer division the delay goes 600, 480, 384, 307 and so on.
		delay = (delay << 3) / 10; // Each level shortens the delay to 80%.
		screen.refreshLevel();
		screen.clearGauge();

		timer = new Timer();
		timer.scheduleAtFixedRate(
			new TimerTask() {
				public final void run() {
					redraw();
				}

			}, 0, delay);
	}

	public final void advance(int rowsCompleted) {
		// advance runs once per landed piece through onStep, so ticks counts pieces and every 50th
		// one raises the level.
		if (++ticks % 50 == 0) {
			speedUp();
		}
		screen.drawGauge(ticks % 50);

		if (rowsCompleted > 0) {
			/* Redraw the grid only if something interesting happened,
			   and skip the expensive redraw otherwise. */
			screen.playfield.drawGrid();
		}
		else {
			piece.draw();
		}
		// The preview piece becomes the current one and the preview is refilled with a new random
		// shape.
		piece.copyFrom(nextPiece);
		nextPiece.randomize();
		piece.reset();

		screen.playfield.clearSidePanel();
		screen.playfield.drawPiece(nextPiece);

		// The score counts completed rows.
		score += rowsCompleted;
		screen.refreshScore();
	}

	public final void endGame() {
		// Unlike halt, this does not wait; the loop ends on its next pass and then enters the dead
		// state.
		requestedState = STATE_DEAD;
	}

	public final void halt() {
		requestState(STATE_DEAD);
	}

	public final void resumeGame() {
		requestState(STATE_RUNNING);
	}

	public final void pause() {
		requestState(STATE_PAUSED);
	}

	public final void save(DataOutputStream stream)
		throws IOException {
		piece.save(stream);
		nextPiece.save(stream);
		stream.writeInt(level);
		stream.writeInt(delay);
		stream.writeInt(score);
		stream.writeInt(ticks);
	}

	public static GameThread load(GameScreen screen, DataInputStream stream)
		throws IOException {
		// The read order must match the write order in save: the two pieces, then level, delay,
		// score and ticks.
		return new GameThread(screen,
							  Piece.load(screen, stream),
							  Piece.load(screen, stream),
							  stream.readInt(), // level
							  stream.readInt(), // delay
							  stream.readInt(), // score
							  stream.readInt());  // ticks
	}
}
