package veltevio;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

/**
 * The falling piece, or the next one. row is the grid row of its bottom line and column its left
 * column; rows above the grid are negative. The shadow is the place last drawn, which the next draw
 * erases.
 */
final class Piece {
	/* Width, height, then the cells row by row from the top: I, O, T, S, Z, J, L. */
	private static final int[][] SHAPES = {
		{1, 4, 1, 1, 1, 1},
		{2, 2, 1, 1, 1, 1},
		{3, 2, 1, 1, 1, 0, 1, 0},
		{3, 2, 0, 1, 1, 1, 1, 0},
		{3, 2, 1, 1, 0, 0, 1, 1},
		{3, 2, 1, 0, 0, 1, 1, 1},
		{3, 2, 0, 0, 1, 1, 1, 1}
	};
	private static final int[] COLORS = {
		0x00ffff, 0xffff00, 0xaa00ff, 0x00ff00, 0xff0000, 0x3366ff, 0xff8800
	};
	private static final Random random = new Random();

	private final GameScreen screen;

	int width, height;
	boolean[][] shape;
	int color;
	int row, column;

	int shadowRows, shadowCols, shadowTop, shadowLeft;
	boolean[][] shadowShape;

	private Piece(GameScreen screen) {
		this.screen = screen;
	}

	public static Piece create(GameScreen screen) {
		final Piece piece = new Piece(screen);
		piece.randomize();
		return piece;
	}

	/**
	 * Reads what save wrote, in the same order.
	 */
	public static Piece load(GameScreen screen, DataInputStream stream)
		throws IOException {
		final Piece piece = new Piece(screen);
		piece.width = stream.readInt();
		piece.height = stream.readInt();
		piece.shape = new boolean[piece.height][piece.width];
		for (int y = 0; y < piece.height; ++y) {
			for (int x = 0; x < piece.width; ++x) {
				piece.shape[y][x] = stream.readBoolean();
			}
		}
		piece.color = stream.readInt();
		piece.row = stream.readInt();
		piece.column = stream.readInt();
		return piece;
	}

	public final void save(DataOutputStream stream)
		throws IOException {
		stream.writeInt(width);
		stream.writeInt(height);
		for (int y = 0; y < height; ++y) {
			for (int x = 0; x < width; ++x) {
				stream.writeBoolean(shape[y][x]);
			}
		}
		stream.writeInt(color);
		stream.writeInt(row);
		stream.writeInt(column);
	}

	public final void randomize() {
		final int kind = random.nextInt(SHAPES.length);
		width = SHAPES[kind][0];
		height = SHAPES[kind][1];
		// A new array each time: copyFrom shares shapes, so none is changed in place.
		shape = new boolean[height][width];
		for (int i = width * height - 1; i >= 0; --i) {
			shape[i / width][i % width] = SHAPES[kind][i + 2] == 1;
		}
		color = COLORS[kind];
	}

	public final void copyFrom(Piece other) {
		width = other.width;
		height = other.height;
		shape = other.shape;
		color = other.color;
	}

	/**
	 * Puts the piece at the top, bottom line in row 0. The shadow is forgotten, so the piece that
	 * has just landed is not erased.
	 */
	public final void reset() {
		row = 0;
		column = (10 - width) >> 1;
		shadowRows = 0;
		if (!fits(shape, row, column)) {
			screen.gameOver();
		}
	}

	/**
	 * True when each block of s, its bottom line in row r and its left column c, lies within the
	 * walls and the floor, on an empty cell or above the grid.
	 */
	private boolean fits(boolean[][] s, int r, int c) {
		final Playfield playfield = screen.playfield;
		final int top = r - s.length + 1;
		for (int y = 0; y < s.length; ++y) {
			for (int x = 0; x < s[y].length; ++x) {
				if (s[y][x] && (c + x < 0 || c + x >= 10 || top + y >= 20
						|| (top + y >= 0 && !playfield.isEmpty(c + x, top + y)))) {
					return false;
				}
			}
		}
		return true;
	}

	public final synchronized void moveLeft() {
		if (fits(shape, row, column - 1)) {
			--column;
		}
	}

	public final synchronized void moveRight() {
		if (fits(shape, row, column + 1)) {
			++column;
		}
	}

	/**
	 * A quarter turn clockwise about the bottom left corner.
	 */
	public final synchronized void rotate() {
		final boolean[][] turned = new boolean[width][height];
		for (int y = 0; y < height; ++y) {
			for (int x = 0; x < width; ++x) {
				turned[x][height - 1 - y] = shape[y][x];
			}
		}
		if (fits(turned, row, column)) {
			shape = turned;
			width = height;
			height = turned.length;
		}
	}

	/**
	 * Returns false when the piece could not move and has landed instead: its blocks go into the
	 * grid, from the top line down, since setCell moves the rows above a completed row down.
	 */
	public final synchronized boolean moveDown() {
		if (fits(shape, row + 1, column)) {
			++row;
			return true;
		}
		if (row - height + 1 < 0) {
			// Landed with a part above the grid.
			screen.gameOver();
			return false;
		}
		int rowsCompleted = 0;
		for (int y = 0, top = row - height + 1; y < height; ++y) {
			for (int x = 0; x < width; ++x) {
				if (shape[y][x]
					&& screen.playfield.setCell(column + x, top + y, color)) {
					++rowsCompleted;
				}
			}
		}
		screen.onStep(this, rowsCompleted);
		return false;
	}

	public final synchronized void drop() {
		while (moveDown()) {
		}
	}

	public final synchronized void draw() {
		screen.playfield.drawShadow(this);
		screen.playfield.drawPieceInGrid(this);
		shadowRows = height;
		shadowCols = width;
		shadowTop = row;
		shadowLeft = column;
		shadowShape = shape;
	}
}
