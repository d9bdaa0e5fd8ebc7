/*
 * Drives a running game through the Emulator and checks the rules of Piece by calling it directly
 * on a paused game. upright builds a vertical four-cell bar at a chosen bottom row and column, so
 * each test knows which cells the piece takes: a bar at row r covers rows r-3 to r of its column.
 */
package veltevio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Jobs 2 and 3, and the rules of Piece they rest on.
 */
public class PlayTest {
	/**
	 * The rotation checks use assertSame on this array, because rotate puts in a new array only
	 * when the turn fits.
	 */
	private static final boolean[][] I = {{true}, {true}, {true}, {true}};

	private static Piece upright(GameScreen screen, int row, int column) {
		final Piece piece = Piece.create(screen);
		piece.shape = I;
		piece.width = 1;
		piece.height = 4;
		piece.row = row;
		piece.column = column;
		return piece;
	}

	@Test
	public void keysMoveRotateAndDropAndAFullRowIsCleared() throws Exception {
		final GameScreen screen = Emulator.newGame();
		final GameThread game = Emulator.game(screen);
		final Piece piece = game.piece;
		final int column = piece.column;

		Emulator.key(Canvas.LEFT);
		Emulator.waitFor(() -> piece.column == column - 1);
		Emulator.key(Canvas.RIGHT);
		Emulator.waitFor(() -> piece.column == column);
		final boolean[][] shape = piece.shape;
		Emulator.key(Canvas.UP);
		// A turn that fits always puts in a new array, so a changed reference shows that the turn
		// happened.
		Emulator.waitFor(() -> piece.shape != shape);
		final int row = piece.row;
		Emulator.key(Canvas.DOWN);
		Emulator.waitFor(() -> piece.row > row);

		final int marker = Emulator.clearRow(screen);
		assertEquals(1, game.score);
		assertFalse(screen.playfield.isEmpty(marker, 19));
		assertTrue(screen.playfield.isEmpty(marker, 18));
		// The screen shows the rows moved down at once.
		assertEquals(0x808080, Emulator.pixel(screen, marker, 19));
		// The cell the marker left is repainted at once rather than still showing grey.
		assertEquals(0x3f, Emulator.pixel(screen, marker, 18));
	}

	@Test
	public void aGridFilledToTheTopEndsTheGame() throws Exception {
		final GameScreen screen = Emulator.newGame();
		final GameThread game = Emulator.game(screen);

		Emulator.fillToTop(screen);
		Emulator.waitFor(() -> !game.isAlive());
		final int row = game.piece.row;
		Thread.sleep(1000);
		// Once the thread has ended the piece no longer falls, and neither Pause nor Resume is
		// offered.
		assertEquals(row, game.piece.row);
		assertFalse(Emulator.has("Pause"));
		assertFalse(Emulator.has("Resume"));
	}

	@Test
	public void movesAndRotationAreRefusedAtWallsAndFixedCells() throws Exception {
		final GameScreen screen = Emulator.newGame();
		Emulator.command("Pause");
		final Playfield playfield = screen.playfield;

		final Piece piece = upright(screen, 10, 0);
		piece.moveLeft();
		assertEquals(0, piece.column);
		piece.column = 9;
		piece.moveRight();
		assertEquals(9, piece.column);
		// At column 9 the turn gives one row of four at columns 9 to 12, past the wall, so it is
		// refused.
		piece.rotate();
		assertSame(I, piece.shape);

		piece.column = 5;
		// The cell (4,7) blocks the move left, because the bar spans rows 7 to 10. The cell (6,10)
		// blocks the move right and also the turn, whose row of four would cover columns 5 to 8 of
		// row 10.
		playfield.setCell(4, 7, 1);
		playfield.setCell(6, 10, 1);
		piece.moveLeft();
		piece.moveRight();
		piece.rotate();
		assertEquals(5, piece.column);
		assertSame(I, piece.shape);
	}

	@Test
	public void oneLandingClearsTwoRowsAndTheRowsAboveMoveDown() throws Exception {
		final GameScreen screen = Emulator.newGame();
		Emulator.command("Pause");
		final Playfield playfield = screen.playfield;
		for (int x = 1; x < 10; ++x) {
			playfield.setCell(x, 18, 1);
			playfield.setCell(x, 19, 1);
		}
		playfield.setCell(5, 17, 2);

		// The bar lands in rows 16 to 19 of column 0. Its block in row 18 completes that row,
		// which moves its two upper blocks and the mark at (5,17) down one. Its block in row 19
		// then completes row 19 and moves them down again.
		upright(screen, 3, 0).drop();
		assertEquals(2, Emulator.game(screen).score);
		for (int y = 0; y < 20; ++y) {
			for (int x = 0; x < 10; ++x) {
				// Left: the two upper blocks of the piece, and the marked cell.
				assertEquals(x == 0 && y >= 18 || x == 5 && y == 19, !playfield.isEmpty(x, y));
			}
		}
	}

	@Test
	public void aPieceLandingPartlyAboveTheGridEndsTheGame() throws Exception {
		final GameScreen screen = Emulator.newGame();
		screen.playfield.setCell(0, 1, 1);

		// The bar covers rows -3 to 0, and the cell (0,1) stops it, so it lands partly above the
		// grid. The game ends and none of its blocks enter the grid.
		upright(screen, 0, 0).moveDown();
		assertTrue(Emulator.gameOver(screen));
		assertTrue(screen.playfield.isEmpty(0, 0));
	}

	@Test
	public void aPieceSurvivesSaveAndLoad() throws Exception {
		final Piece piece = Piece.create(null);
		// The shape is not square, so a mix-up of width and height would show. A null screen is
		// enough, because randomize, save and load never use it.
		piece.shape = new boolean[][] {{true, false}, {true, false}, {true, true}};
		piece.width = 2;
		piece.height = 3;
		piece.row = 7;
		piece.column = 4;
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		piece.save(new DataOutputStream(bytes));

		final Piece loaded = Piece.load(null,
			new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertArrayEquals(piece.shape, loaded.shape);
		assertEquals(2, loaded.width);
		assertEquals(3, loaded.height);
		assertEquals(piece.color, loaded.color);
		assertEquals(7, loaded.row);
		assertEquals(4, loaded.column);
	}
}
