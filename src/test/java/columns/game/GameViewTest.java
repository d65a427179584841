/*
 * Drives the GameView that a Robolectric-built Columns activity creates, calling update(),
 * resolveMatches() and onTouchEvent() directly rather than through the game thread. It checks
 * falling, moving, matching, scoring, levels, game over, the saved best score and layout. Expected
 * positions assume the piece starts in column 4 and column 7 is the rightmost. The board is
 * indexed as board[column][row], with row 0 at the top.
 */
package columns.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.fastsoft.columns.Columns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import display.DisplayConfig;

/**
 * Jobs 2 to 9 and their rules, through the GameView that Columns makes.
 */
@RunWith(RobolectricTestRunner.class)
public class GameViewTest {

	private ActivityController<Columns> controller;
	private GameView view;
	/** Bottom row of the board. */
	private int bottom;

	/**
	 * The fixed colours 1, 2, 3, from bottom to top, make the board values in later checks
	 * predictable.
	 */
	@Before
	public void setUp() {
		controller = Robolectric.buildActivity(Columns.class).setup();
		view = controller.get().view;
		bottom = view.rowCount - 1;
		view.falling.jewels[0] = 1;
		view.falling.jewels[1] = 2;
		view.falling.jewels[2] = 3;
	}

	/**
	 * Events go straight to onTouchEvent, with zero down and event times and no meta state.
	 */
	private void touch(final int action, final int x, final int y) {
		view.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/** Drags from (100, 100) by dx, dy. */
	private void drag(final int dx, final int dy) {
		// There is one move between down and up, and drag(0, 0) serves as a tap.
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		touch(MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy);
		touch(MotionEvent.ACTION_UP, 100 + dx, 100 + dy);
	}

	@Test
	public void fallingPieceDropsEveryElevenTicksAndSettles() {
		final JewelColumn next = view.nextPiece;
		assertEquals(view.columnCount / 2, view.falling.column);
		for (byte jewel : next.jewels) {
			assertTrue(jewel >= 1 && jewel <= 6);
		}
		// Ten ticks leave the piece at row 0, and the eleventh drops it one row.
		for (int i = 0; i < 10; i++) {
			view.update();
		}
		assertEquals(0, view.falling.row);
		view.update();
		assertEquals(1, view.falling.row);
		// With the piece on the bottom row and dropTimer at 0, the next update settles it. Colour
		// 1 lands on the bottom row, colour 3 lands two rows up, and the preview object itself
		// becomes the falling piece.
		view.falling.row = bottom;
		view.dropTimer = 0;
		view.update();
		assertEquals(1, view.board[4][bottom]);
		assertEquals(3, view.board[4][bottom - 2]);
		assertSame(next, view.falling);
	}

	@Test
	public void dragsMoveThePieceAndATapCyclesIt() {
		// One pixel more than a cell, so each drag covers a full cell.
		final int cell = view.cellSize + 1;
		drag(cell, 0);
		assertEquals(5, view.falling.column);
		drag(-cell, 0);
		assertEquals(4, view.falling.column);
		drag(0, cell);
		assertEquals(1, view.falling.row);
		// A tap turns {1, 2, 3} into {3, 1, 2}: the top jewel wraps to the bottom and the others
		// move up one slot.
		drag(0, 0);
		assertArrayEquals(new byte[] {3, 1, 2}, view.falling.jewels);
	}

	@Test
	public void sidewaysMovesStopAtWallsAndJewels() {
		final int cell = view.cellSize + 1;
		view.falling.column = 7;
		drag(cell, 0);
		assertEquals(7, view.falling.column);
		view.falling.column = 0;
		drag(-cell, 0);
		assertEquals(0, view.falling.column);
		view.falling.column = 4;
		// A jewel in column 5 at row 0, beside the piece's bottom jewel, blocks the move right.
		view.board[5][0] = 6;
		drag(cell, 0);
		assertEquals(4, view.falling.column);
	}

	@Test
	public void dragUpPausesTheLoopAndATouchResumes() throws Exception {
		drag(0, -view.cellSize - 1);
		assertFalse(view.running);
		// The real thread runs for 800 ms, about sixteen 50 ms ticks, which is more than the
		// eleven a drop needs. The unchanged row and dropTimer show that a paused view is not
		// updated.
		view.surfaceCreated(view.surfaceHolder);
		Thread.sleep(800);
		view.surfaceDestroyed(view.surfaceHolder);
		assertEquals(0, view.falling.row);
		assertEquals(10, view.dropTimer);
		touch(MotionEvent.ACTION_DOWN, 10, 10);
		assertTrue(view.running);
	}

	@Test
	public void aTripleIsMarkedBlinksAndIsRemoved() {
		// Colour 1 in columns 0 and 1, plus the piece's bottom jewel landing in column 2, make a
		// horizontal triple.
		view.board[0][bottom] = 1;
		view.board[1][bottom] = 1;
		view.falling.column = 2;
		view.falling.row = bottom;
		view.dropTimer = 0;
		view.update();
		assertTrue(view.clearing);
		// Matched cells read 0x41, colour 1 plus 0x40. Seven more ticks keep them, and the eighth
		// removes them.
		assertEquals(0x41, view.board[2][bottom]);
		for (int i = 0; i < 7; i++) {
			view.update();
		}
		assertEquals(0x41, view.board[0][bottom]);
		view.update();
		assertFalse(view.clearing);
		assertEquals(0, view.board[0][bottom]);
		// Column 2 closes up: colour 2 drops to the bottom, colour 3 sits above it and the next
		// cell is empty. One line scores one point.
		assertEquals(2, view.board[2][bottom]);
		assertEquals(3, view.board[2][bottom - 1]);
		assertEquals(0, view.board[2][bottom - 2]);
		assertEquals(1, view.points);
		assertTrue(view.nextPiece != view.falling);
	}

	@Test
	public void bothDiagonalsMatch() {
		// One diagonal runs down-right from column 0 and the other runs up-right from column 5,
		// and each scores one point.
		view.board[0][bottom - 2] = 5;
		view.board[1][bottom - 1] = 5;
		view.board[2][bottom] = 5;
		view.board[5][bottom] = 6;
		view.board[6][bottom - 1] = 6;
		view.board[7][bottom - 2] = 6;
		view.resolveMatches();
		assertEquals(0x45, view.board[1][bottom - 1]);
		assertEquals(0x46, view.board[6][bottom - 1]);
		assertEquals(2, view.points);
	}

	@Test
	public void aClearThatLinesUpAnotherChains() {
		// Clearing the vertical triple drops column 0's colour 2 beside the 2s in columns 1 and 2,
		// so a second triple forms.
		view.board[0][bottom] = 1;
		view.board[0][bottom - 1] = 1;
		view.board[0][bottom - 2] = 1;
		view.board[0][bottom - 3] = 2;
		view.board[1][bottom] = 2;
		view.board[2][bottom] = 2;
		view.resolveMatches();
		// The loop is capped at 100 ticks so the test ends even if clearing never stops.
		for (int i = 0; view.clearing && i < 100; i++) {
			view.update();
		}
		for (int c = 0; c < 3; c++) {
			assertEquals(0, view.board[c][bottom]);
		}
		assertEquals(2, view.points);
	}

	@Test
	public void levelFollowsPointsUpToTwentyAndSpeedsTheDrop() {
		// On an empty board resolveMatches only recomputes the level. 57 points give level 2, and
		// 450 points stop at 20, where one update drops a row.
		view.points = 57;
		view.resolveMatches();
		assertEquals(2, view.level);
		view.points = 450;
		view.resolveMatches();
		assertEquals(20, view.level);
		view.update();
		assertEquals(1, view.falling.row);
	}

	@Test
	public void aPieceSettlingAboveTheBoardEndsTheGameAndATouchRestarts() {
		// A jewel at row 1 under column 4 stops the new piece at row 0, with its upper jewels
		// above the board.
		view.board[4][1] = 6;
		view.points = 7;
		view.dropTimer = 0;
		view.update();
		assertTrue(view.gameOver);
		assertFalse(view.running);
		// A touch after game over clears the board and the points but keeps the best score.
		touch(MotionEvent.ACTION_DOWN, 10, 10);
		assertFalse(view.gameOver);
		assertEquals(0, view.board[4][1]);
		assertEquals(0, view.points);
		assertEquals(7, view.maxScore);
	}

	@Test
	public void bestScoreIsSavedOnPauseAndReadByTheNextView() {
		// Pausing stores the best score in shared preferences, and a fresh activity reads it back.
		view.points = 12;
		controller.pause();
		assertEquals(12, RuntimeEnvironment.getApplication()
				.getSharedPreferences("com.fastsoft.columns", Context.MODE_PRIVATE).getInt("maxscore", 0));
		assertEquals(12, Robolectric.buildActivity(Columns.class).setup().get().view.maxScore);
	}

	@Test
	public void aNewSurfaceSizeRebuildsTheBoardAndTheSameSizeKeepsIt() {
		final SurfaceHolder holder = view.surfaceHolder;
		// The surface is made three cells taller, and the row count becomes (height -
		// statusBarHeight) / cellSize.
		final int height = view.screenHeight + view.statusBarHeight + 3 * view.cellSize;
		view.surfaceChanged(holder, 0, view.screenWidth, height);
		final int rows = view.rowCount;
		assertEquals((height - view.statusBarHeight) / view.cellSize, rows);
		assertEquals(rows, view.board[0].length);
		view.board[0][rows - 1] = 6;
		view.points = 3;
		// Passing the same size again keeps the board and points, while one cell more rebuilds
		// with an extra row and resets the score.
		view.surfaceChanged(holder, 0, view.screenWidth, height);
		assertEquals(6, view.board[0][rows - 1]);
		assertEquals(3, view.points);
		view.surfaceChanged(holder, 0, view.screenWidth, height + view.cellSize);
		assertEquals(rows + 1, view.board[0].length);
		assertEquals(0, view.board[0][rows - 1]);
		assertEquals(0, view.points);
	}

	@Test
	public void measureKeepsTheReservedHeightFreeOnLargeViewsOnly() {
		// reservedHeight is in dp and scales by density. It is shared static state, so the finally
		// block restores 0.
		DisplayConfig.current.reservedHeight = 50;
		try {
			final int reserved = (int) (view.displayMetrics.density * 50);
			// forceLayout makes measure recompute instead of reusing its last result.
			view.forceLayout();
			view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
			assertEquals(470 - reserved, view.getMeasuredHeight());
			// The reservation applies at width 320 but not at 300.
			view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
			assertEquals(470, view.getMeasuredHeight());
		} finally {
			DisplayConfig.current.reservedHeight = 0;
		}
	}
}
