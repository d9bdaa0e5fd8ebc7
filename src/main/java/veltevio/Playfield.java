/*
 * Holds the 10-column, 20-row grid of cell colours, with 0 meaning empty. It draws the grid,
 * pieces, the shadow and the next-piece preview into the game screen's buffer. rowCounts keeps the
 * number of free cells per row, so setCell spots a full row without scanning. layout derives every
 * size from the screen and must run before any drawing. The grid is saved as 200 ints row by row.
 */
package veltevio;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class Playfield {
	public final GameScreen canvas;

	public int gridWidth, gridHeight, gridTop;
	public int sidePanelCols = 4, sidePanelRows = 4;
	public int nextTop, nextLeft, nextWidth, nextHeight;
	public int cellWidth, cellHeight;

	private int[][] grid;
	private int[] rowCounts;

	public Playfield(GameScreen canvas) {
		this.canvas = canvas;
		clear();
	}

	public Playfield(GameScreen canvas, DataInputStream stream)
		throws IOException {
		this.canvas = canvas;
		load(stream);
	}

	public final void layout() {
		// Cells are square at most and the grid takes no more than 60% of the width. For example,
		// at 240x320 cells are 14x16, the grid is 140x320 and the preview is 56x64 at left 162,
		// top 256.
		cellHeight = canvas.height / 20;
		cellWidth = Math.min(canvas.width * 6 / 10 / 10, cellHeight);
		gridWidth = 10 * cellWidth;
		gridHeight = 20 * cellHeight;
		gridTop = canvas.height - gridHeight;
		nextHeight = sidePanelRows * cellHeight;
		nextWidth = sidePanelCols * cellWidth;
		nextTop = canvas.height - nextHeight;
		nextLeft = gridWidth + ((canvas.width - gridWidth - nextWidth) >> 1);
	}

	public final boolean setCell(int x, int y, int c) {
		// Each call takes one free cell from the row's count, so it expects an empty cell.
		grid[y][x] = c;

		if (--rowCounts[y] == 0) {
			// A full row's array is reused: rows above move down one and it becomes the emptied
			// top row, with its count reset to 10. Returns true when a row was removed.
			final int[] row = grid[y];

			// Shift all rows above the completed one one down
			System.arraycopy(grid, 0, grid, 1, y);
			// Make the first row the completed one
			grid[0] = row;

			// Empty the completed row (now the first)
			for (int i = 9; i >= 0; --i) {
				grid[0][i] = 0;
			}

			System.arraycopy(rowCounts, 0, rowCounts, 1, y);
			rowCounts[0] = 10;
			return true;
		}
		return false;
	}

	public final boolean isEmpty(int x, int y) {
		return grid[y][x] == 0;
	}

	private void drawBlock(int x, int y, int color) {
		canvas.graphics.setColor(color);
		canvas.graphics.fillRect(x + 1, y + 1, cellWidth - 2, cellHeight - 2);

		/* Soft outlines */
		canvas.graphics.setColor(color | 0xbbbbbb);
		canvas.graphics.drawLine(x, y, x + cellWidth - 1, y);
		canvas.graphics.drawLine(x, y + 1, x, y + cellHeight - 1);

		canvas.graphics.setColor(color & 0x060606);
		canvas.graphics.drawLine(
			x + cellWidth - 1, y + 1, x + cellWidth - 1, y + cellHeight - 1);
		canvas.graphics.drawLine(
				x, y + cellHeight - 1, x + cellWidth - 1, y + cellHeight - 1);
	}

	public final void drawGrid() {
		int row, col, cy, cx;

		canvas.graphics.setColor(0x003f);
		canvas.graphics.fillRect(0, gridTop, gridWidth, gridHeight);

		for (row = 0, cy = gridTop; row < 20; ++row, cy += cellHeight) {
			for (col = 0, cx = 0; col < 10; ++col, cx += cellWidth) {
				if (grid[row][col] != 0) {
					drawBlock(cx, cy, grid[row][col]);
				}
			}
		}
	}

	public final void clear() {
		grid = new int[20][10];
		rowCounts = new int[20];
		for (int i = 19; i >= 0; --i) {
			rowCounts[i] = 10;
		}
	}

	public final void drawPiece(Piece p) {
		int row;
		int col;
		int x;
		int y;

		// Centres the piece in the preview box, e.g. a 2-row piece in a 64-pixel box with 16-pixel
		// cells starts 16 pixels down.
		y = nextTop + ((nextHeight - p.height * cellHeight) >> 1);
		for (row = 0; row < p.height; ++row) {
			x = nextLeft + ((nextWidth - p.width * cellWidth) >> 1);
			for (col = 0; col < p.width; ++col) {
				if (p.shape[row][col]) {
					drawBlock(x, y, p.color);
				}
				x += cellWidth;
			}
			y += cellHeight;
		}
	}

	public final void drawPieceInGrid(Piece p) {
		int x = p.column * cellWidth;
		// Draws upward from p.row, the piece's bottom row, and stops at gridTop so rows still
		// above the grid are not drawn.
		for (int row = p.height - 1,
			 y = gridTop + p.row * cellHeight;
			 row >= 0 && y >= gridTop;
			 --row, y -= cellHeight) {
			for (int col = 0, cx = x; col < p.width; ++col, cx += cellWidth) {
				if (p.shape[row][col]) {
					drawBlock(cx, y, p.color);
				}
			}
		}
	}

	public final void drawShadow(Piece p) {
		canvas.graphics.setColor(0x3f);
		for (int row = p.shadowRows - 1,
			 y = gridTop + p.shadowTop * cellHeight;
			 row >= 0 && y >= gridTop;
			 --row, y -= cellHeight) {
			for (int col = 0,
					 x = p.shadowLeft * cellWidth;
				 col < p.shadowCols;
				 ++col, x += cellWidth) {
				if (p.shadowShape[row][col]) {
					canvas.graphics.fillRect(x, y, cellWidth, cellHeight);
				}
			}
		}
	}

	public final void clearSidePanel() {
		canvas.graphics.setColor(0x003f);
		canvas.graphics.fillRect(nextLeft, nextTop, nextWidth, nextHeight);
	}

	public final void save(DataOutputStream stream)
		throws IOException {
		// Row-major, 200 ints; load recomputes the free-cell counts from the nonzero cells.
		for (int row = 0; row < 20; ++row) {
			for (int col = 0; col < 10; ++col) {
				stream.writeInt(grid[row][col]);
			}
		}
	}

	private void load(DataInputStream stream)
		throws IOException {
		grid = new int[20][10];
		rowCounts = new int[20];

		for (int row = 0; row < 20; ++row) {
			for (int col = 0, used = 10; col < 10; ++col) {
				grid[row][col] = stream.readInt();
				if (grid[row][col] != 0) {
					--used;
				}
				// Written after every column; the value after the tenth column is the row's final
				// count.
				rowCounts[row] = used;
			}
		}
	}
}
