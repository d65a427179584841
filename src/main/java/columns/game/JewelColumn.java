package columns.game;

import android.graphics.Bitmap;

import java.util.Random;

/**
 * The falling group of three jewels.
 */
public final class JewelColumn {

	/** Images of the jewels: 1 to 6 the colours, 7 the blink image; 0 stays unused. */
	public static final Bitmap images[] = new Bitmap[8];
	/** Source of the jewel colours. */
	private static final Random random = new Random();

	/** Cell size in pixels on the screen. */
	public int cellSize;
	/** Number of columns in the playing field. */
	public int columnCount;
	/** Number of rows in the playing field. */
	public int rowCount;
	/** Pixels above the board, where drawing starts. */
	public int topOffset;
	/** Board column of the piece. */
	public int column;
	/** Board row of the bottom jewel; the others are in the two rows above it. */
	public int row;
	/** Colours of the jewels, 1 to 6, jewels[0] being the bottom one. */
	public final byte jewels[] = new byte[3];

	/**
	 * Creates a piece of three random jewels in the middle column at row 0.
	 */
	public JewelColumn(final int cellSize, final int columnCount, final int rowCount, final int topOffset) {
		this.cellSize = cellSize;
		this.columnCount = columnCount;
		this.rowCount = rowCount;
		this.topOffset = topOffset;
		column = columnCount / 2;
		row = 0;
		for (int i = 0; i < 3; i++) {
			jewels[i] = (byte) (1 + random.nextInt(6));
		}
	}
}
