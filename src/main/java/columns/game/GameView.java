package columns.game;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.fastsoft.columns.Columns;

import display.DisplayConfig;

public final class GameView extends SurfaceView implements SurfaceHolder.Callback {

	public final SurfaceHolder surfaceHolder;

	/**
	 * Field holding the playing board.
	 */
	public byte board[][];
	/**
	 * Paint class for drawing.
	 */
	public final Paint paint;
	/**
	 * Flag indicating we are playing
	 */
	public boolean running;
	/**
	 * Reference to the main activity
	 */
	public final Columns activity;

	// Drawing area variables

	/** Display metrics. */
	public final DisplayMetrics displayMetrics;
	/** Game is over. */
	public boolean gameOver;
	/** Current points. */
	public int points = 0;
	/** Highest reached score. */
	public int maxScore = 0;
	/** Drop timer. */
	public int dropTimer = 10;
	/** Current level, from 0 to 20. */
	public int level = 0;
	/** True if we are in "blink" state, i.e. some rows are marked for removal. */
	public boolean clearing = false;
	/** Flag used to make delay when the blinking state goes off. */
	public boolean clearDelay = false;
	/** Amount of times we still be blinking. */
	public int blinkCount = 6;
	/** False while the board is being recreated. */
	public boolean ready = false;
	/** Main looping thread. */
	public GameThread gameThread;

	// Used to handle screen drag events
	public int downX, downY, lastY, lastX;

	// Screen width and height 
	public int screenWidth, screenHeight;
	public int statusBarHeight = 0;
	// Cell size in pixels on the screen
	public final int cellSize;
	/** Number of rows in the playing field. */
	public int rowCount;
	/** Number of columns in the playing field, fixed to 8. */
	public final int columnCount = 8;
	/** Current falling group of jewels. */
	public JewelColumn falling;
	/** Next group of jewels. */
	public JewelColumn nextPiece;

	/** Temporary rectangle used when drawing board cells. */
	public final Rect cellRect = new Rect();

	/**
	 * Creates the "Columns" game view.
	 */
	public GameView(final Columns columns) {
		super(columns);
		activity = columns;
		displayMetrics = columns.getResources().getDisplayMetrics();
		screenWidth = displayMetrics.widthPixels;
		screenHeight = displayMetrics.heightPixels;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
			final int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
			// getIdentifier returns 0 when the resource is absent, leaving the offset at 0.
			statusBarHeight = (resourceId > 0) ? getResources().getDimensionPixelSize(resourceId) : 0;
		}

		// Eight board columns plus four columns for the text panel. For example, 1080 px wide
		// gives 90 px cells, and rowCount is the height divided by 90.
		cellSize = screenWidth / 12;
		rowCount = screenHeight / cellSize;
		paint = new Paint();
		paint.setColor(Color.BLACK);
		surfaceHolder = getHolder();
		surfaceHolder.addCallback(this);
		gameThread = new GameThread(this);
		setFocusable(true);
		final SharedPreferences prefs = columns.getSharedPreferences("com.fastsoft.columns", Context.MODE_PRIVATE);
		if (prefs != null) {
			maxScore = prefs.getInt("maxscore", 0); 
		}
		board = new byte[columnCount][rowCount];
		for (int c = 1; c < 8; c++) {
			// Fills images 1 to 7, each scaled to one cell. Index 0 stays unset, so empty cells
			// must never be drawn.
			final Bitmap orig = BitmapFactory.decodeResource(columns.getResources(), 2131034114 + c);
			JewelColumn.images[c] = Bitmap.createScaledBitmap(orig, cellSize, cellSize, true);
		}
		reset();
		ready = true;
	}

	/**
	 * Looks for the 3-in-a-row matches in existing jewels and marks found ones
	 * (with bit 0x40 set, like 0x43 instead of 3) for clearing. 
	 */
	public final void resolveMatches() {
		// removed counts matched triples, not jewels, and it is also the score gain. Four in a
		// line gives 2 and five gives 3.
		int color, removed = 0;
		boolean found[][] = new boolean[columnCount][rowCount];
		for (int c = 0; c < columnCount; c++) {
			for (int r = 0; r < rowCount; r++) {
				// The low nibble is the colour. Masking ignores the 0x40 clear marker, so marked
				// cells still match.
				color = (board[c][r] & 0x0f);
				if (color == 0) {
					continue;
				}
				//-- look for the matches in both directions: up, down, left-right, etc.
				if (c + 2 < columnCount) {
					if (color == (board[c + 1][r] & 0x0f) && color == (board[c + 2][r] & 0x0f)) {
						found[c][r] = true;
						found[c + 1][r] = true;
						found[c + 2][r] = true;
						removed++;
					}
				}
				if (r + 2 < rowCount) {
					if (color == (board[c][r + 1] & 0x0f) && color == (board[c][r + 2] & 0x0f)) {
						found[c][r] = true;
						found[c][r + 1] = true;
						found[c][r + 2] = true;
						removed++;
					}
				}
				if (c + 2 < columnCount && r + 2 < rowCount) {
					if (color == (board[c + 1][r + 1] & 0x0f) && color == (board[c + 2][r + 2] & 0x0f)) {
						found[c][r] = true;
						found[c + 1][r + 1] = true;
						found[c + 2][r + 2] = true;
						removed++;
					}
				}
				if (c + 2 < columnCount && r - 2 >= 0) {
					if (color == (board[c + 1][r - 1] & 0x0f) && color == (board[c + 2][r - 2] & 0x0f)) {
						found[c][r] = true;
						found[c + 1][r - 1] = true;
						found[c + 2][r - 2] = true;
						removed++;
					}
				}
			}
		}
		if (removed > 0) {
			//-- we have found some rows to remove
			for (int c = 0; c < columnCount; c++) {
				for (int r = 0; r < rowCount; r++) {
					if (found[c][r]) {
						//-- this is our marker for the matches we have found and have to remove when "clearing"
						board[c][r] |= 0x40;
					}
				}
			}
			clearing = true;
			clearDelay = true;
			blinkCount = 6;
		} else {
			// nextPiece is only replaced once a pass finds nothing. During a chain of clears it
			// stays the same object that settleFalling just made falling, so a whole cascade ends
			// with exactly one new piece.
			nextPiece = new JewelColumn(cellSize, columnCount, rowCount, statusBarHeight);
		}
		points += removed;
		if (points <= 400) {
			// One level per 20 points, for example 57 points gives level 2, capped at 20 from 400
			// points on.
			level = points / 20;
		} else {
			level = 20;
		}
	}

	/**
	 * Resets the game, creating everything new.
	 */
	public final void reset() {
		gameOver = false;
		running = true;
		// The finished game's score is folded into maxScore before points are cleared.
		if (points > maxScore) {
			maxScore = points;
		}
		points = 0;
		level = 0;
		for (int c = 0; c < columnCount; c++) {
			for (int r = 0; r < rowCount; r++) {
				board[c][r] = 0;
			}
		}
		falling = new JewelColumn(cellSize, columnCount, rowCount, statusBarHeight);
		nextPiece = new JewelColumn(cellSize, columnCount, rowCount, statusBarHeight);
	}

	/**
	 * Moves currently falling JewelColumn to its place on the board when the piece is grounded,
	 * then starts a new falling jewel column.
	 */
	public final void settleFalling() {
		// The jewels occupy rows row, row-1 and row-2. With row below 2 the top one would land
		// above the board.
		if (falling.row < 2) {
			//-- Game over
			gameOver = true;
			running = false;
		} else {
			//-- Settle down the jewels on the current position
			for (int c = 0; c < 3; c++) {
				// jewels[0] is the bottom jewel of the piece.
				board[falling.column][falling.row - c] = falling.jewels[c];
			}
			falling = nextPiece;
			resolveMatches();
		}
	}

	/**
	 * Draws the game on the screen.
	 * @param canvas the canvas to draw on.
	 */
	public final void drawGame(final Canvas canvas) {
		paint.setColor(Color.rgb(0xc0, 0xc0, 0xc0));
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(0, statusBarHeight, screenWidth, screenHeight + statusBarHeight, paint);
		paint.setColor(Color.BLACK);
		//-- draw the field grid
		for (int c = 0; c < columnCount + 1; c++) {
			canvas.drawLine(c * cellSize, statusBarHeight, c * cellSize, rowCount * cellSize + statusBarHeight, paint);
		}
		for (int r = 0; r < rowCount + 1; r++) {
			canvas.drawLine(0, r * cellSize + statusBarHeight, columnCount * cellSize, r * cellSize + statusBarHeight, paint);
		}
		paint.setTextAlign(Paint.Align.LEFT);
		float textSize = cellSize * 0.55f;
		paint.setTextSize(textSize);
		canvas.drawText("Level:" + level, columnCount * cellSize + 5, cellSize * 5 - textSize + statusBarHeight,      paint);
		canvas.drawText("Points:" + points, columnCount * cellSize + 5,    cellSize * 5 + statusBarHeight,      paint);
		canvas.drawText("Max score:" + maxScore, columnCount * cellSize + 5,   cellSize * 11 + statusBarHeight,      paint);
		if (gameOver) {
			//-- draw the "Game over" message
			textSize *= 2;
			paint.setTextSize(textSize);
			canvas.drawText("Game over", cellSize / 2 + cellSize, cellSize * 8 + statusBarHeight,      paint);
			// Returns before the next piece, board and falling piece are drawn, so the game-over
			// screen shows only grid and text.
			return;
		} else if (!running) {
			//-- draw the "Paused" message with "click to start"
			canvas.drawText("Pause", columnCount / 2 * cellSize - cellSize / 2, cellSize * 7 + statusBarHeight,      paint);
			canvas.drawText("Click to start", columnCount / 2 * cellSize - cellSize, cellSize * 8 + statusBarHeight,      paint);
		}
		canvas.drawText("Next:", columnCount * cellSize + 5,   cellSize * 5 + textSize + statusBarHeight,      paint);
		//-- draw the 'next' piece
		for (int i = 0; i < 3; i++) {
			// The preview sits half a cell right of the board edge. jewels[0] is drawn lowest, at
			// row 8.
			int left = (nextPiece.columnCount + 1) * nextPiece.cellSize + nextPiece.cellSize / 2;
			int top = nextPiece.cellSize * 8 - i * nextPiece.cellSize + nextPiece.topOffset; 
			canvas.drawBitmap(JewelColumn.images[nextPiece.jewels[i]], left, top, paint);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawRect(left, top, left + nextPiece.cellSize, top + nextPiece.cellSize, paint);
		}
		//-- draw the "board", i.e. the stuff that has been placed so far.
		for (int c = 0; c < columnCount; c++) {
			for (int r = 0; r < rowCount; r++) {
				if (board[c][r] != 0) {
					int left = c * cellSize, top = r * cellSize + statusBarHeight;
					cellRect.set(left, top, left + cellSize, top + cellSize);
					if ((board[c][r] & 0x40) == 0x40) {
						//-- the jewel is marked for clearing, so it blinks between the blink image and itself
						if ((blinkCount % 2) == 0) {
							canvas.drawBitmap(JewelColumn.images[7], null, cellRect, paint);
						} else {
							canvas.drawBitmap(JewelColumn.images[board[c][r] & 0x0f], null, cellRect, paint);
						}
					} else {
						canvas.drawBitmap(JewelColumn.images[board[c][r]], null, cellRect, paint);
					}
				}
			}
		}
		//-- finally draw the falling JewelColumn
		if (!clearing) {
			int cellSize = falling.cellSize;
			for (int k = 0; k < 3; k++) {
				int left = falling.column * cellSize;
				int top = (falling.row - k) * cellSize + falling.topOffset;
				// Jewels still above row 0 are not drawn.
				if (top >= falling.topOffset) {
					final Rect r = new Rect(left, top, left + cellSize, top + cellSize);
					canvas.drawBitmap(JewelColumn.images[falling.jewels[k]], null, r, paint);
					paint.setStyle(Paint.Style.STROKE);
					canvas.drawRect(left, top, left + cellSize, top + cellSize, paint);
				}
			}
		}
	}

	/**
	 * Saves maximum points into shared preferences.
	 */
	public final void saveMaxScore() {
		SharedPreferences.Editor ed = getContext().getSharedPreferences("com.fastsoft.columns", Context.MODE_PRIVATE).edit();
		if (ed != null) {
			// The current score is included, so saving mid-game keeps a new record.
			if (points > maxScore) {
				maxScore = points;
			}
			ed.putInt("maxscore", maxScore);
			ed.apply();
		}
	}

	/**
	 * Drops a jewel column down, marks rows for removal if three in a row are found,
	 * or initiates the clearing process, also removing that rows from the board.
	 */
	public final void update() {
		if (clearing) {
			// The blink phase lasts six updates, from 6 down to 0. The seventh update leaves
			// blinkCount at -1 and spends the clearDelay pause. The eighth update removes the
			// cells.
			if (blinkCount-- > 0) {
				return;
			}
			if (clearDelay) {
				clearDelay = false;
				return;
			}
			// Rows are scanned top to bottom, so by the time row r is removed every marked cell
			// above it is already gone. The cells shifted down into rows 1..r are therefore never
			// marked, and no marked cell is skipped.
			for (int c = 0; c < columnCount; c++) {
				for (int r = 0; r < rowCount; r++) {
					if ((board[c][r] & 0x40) == 0x40) {
						int k = r;
						while (k > 0) {
							board[c][k] = board[c][k - 1];
							k--;
						}
						board[c][0] = 0;
					}
				}
			}
			clearing = false;
			resolveMatches();
			return;
		}
		// A drop happens every 11 - level/2 updates. That is every 11 at level 0, every 9 at level
		// 4, and every update at level 20.
		if (dropTimer - level / 2 <= 0) {
			//-- drop the current falling jewel column
			if (falling.row == falling.rowCount - 1 || board[falling.column][falling.row + 1] != 0x00) {
				settleFalling();
			} else {
				falling.row++;
			}
			dropTimer = 10;
		} else {
			dropTimer--;
		}
	}

	@Override
	public final void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		if (width >= 320 && height >= 370) {
			// The reserved height is given in dp and converted with density. It is applied only on
			// views of at least 320 by 370.
			height -= (int) (displayMetrics.density * DisplayConfig.current.reservedHeight);
			setMeasuredDimension(width, height);
		} else {
			setMeasuredDimension(width, height);
		}
	}

	@Override
	public final boolean onTouchEvent(final MotionEvent event) {
		if (gameOver) {
			//-- If the game is over, then any tap on the screen will re-start it
			try {
				// Runs on the touch thread and holds input for a second before restarting.
				Thread.sleep(1000);
			} catch (final InterruptedException e) {
			}
			// ready is false while reset rebuilds the board.
			ready = false;
			reset();
			ready = true;
			return true;
		}
		//-- jewels are being cleared now, ignore the screen touch
		if (clearing) {
			return true;
		}
		int toX, toY, dx, dy;
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				//-- Initial touch event
				toX = (int) event.getX();
				toY = (int) event.getY();
				if (!running) {
					running = true;
				}
				//-- Remember the starting XY coordinates of the touch point
				downX = toX;
				lastX = toX;
				downY = toY;
				lastY = toY;
				return true;
			case MotionEvent.ACTION_MOVE:
				//-- Drag by finger to move the piece left-right or down.
				toX = (int) event.getX();
				toY = (int) event.getY();
				dx = toX - lastX;
				dy = toY - lastY;
				// A drag must travel more than one cell. The larger axis decides the action, and
				// dragging upward pauses the game.
				if (Math.abs(dx) > cellSize || Math.abs(dy) > cellSize) {
					if (Math.abs(dx) > Math.abs(dy)) {
						if (dx > 0) {
							//-- move the current piece right, unless blocked
							if (falling.column != falling.columnCount - 1) {
								boolean blocked = false;
								for (int m = 0; m < 3; m++) {
									final int row = falling.row - m;
									// Rows above the board (negative) never block a sideways move.
									if (row > -1 && board[falling.column + 1][row] != 0x00) {
										blocked = true;
										break;
									}
								}
								if (!blocked) {
									falling.column++;
								}
							}
						} else {
							//-- move the current piece left, unless blocked
							if (falling.column != 0) {
								boolean blocked = false;
								for (int m = 0; m < 3; m++) {
									final int row = falling.row - m;
									if (row > -1 && board[falling.column - 1][row] != 0x00) {
										blocked = true;
										break;
									}
								}
								if (!blocked) {
									falling.column--;
								}
							}
						}
					} else if (dy > 0) {
						//-- move down a little
						if (falling.row == falling.rowCount - 1 || board[falling.column][falling.row + 1] != 0x00) {
							settleFalling();
						} else {
							falling.row++;
						}
					} else {
						//-- pause the game
						running = false;
					}
					// lastX/lastY advance only after a step, so a slow drag accumulates until it
					// exceeds one cell.
					lastX = toX;
					lastY = toY;
				}
				return true;
			case MotionEvent.ACTION_UP:
				//-- The touch is over, rotate the jewels vertically
				toX = (int) event.getX();
				toY = (int) event.getY();
				dx = toX - downX;
				dy = toY - downY;
				// A tap means the finger ended less than half a cell from where it went down,
				// measured over the whole touch.
				if (Math.abs(dx) < cellSize / 2 && Math.abs(dy) < cellSize / 2) {
					// A tap cycles the piece: [a,b,c] becomes [b,a,c], then [c,a,b]. Each jewel
					// moves up one slot and the top one wraps to the bottom.
					byte temp = falling.jewels[1];
					falling.jewels[1] = falling.jewels[0];
					falling.jewels[0] = temp;
					//
					temp = falling.jewels[0];
					falling.jewels[0] = falling.jewels[2];
					falling.jewels[2] = temp;
				}
				return true;
		}
		return true;
	}

	@Override
	public final void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height)  {
		ready = false;
		// cellSize keeps its constructor value. Only rowCount follows the new height, and the
		// board is rebuilt and the game reset only when the size really changed.
		final boolean recreateImages = screenWidth != width || (screenHeight != (height - statusBarHeight));
		screenWidth = width;
		screenHeight = height - statusBarHeight;
		rowCount = screenHeight / cellSize;
		if (recreateImages) {
			board = new byte[columnCount][rowCount];
			for (int c = 1; c < 8; c++) {
				final Bitmap orig = BitmapFactory.decodeResource(activity.getResources(), 2131034114 + c);
				JewelColumn.images[c] = Bitmap.createScaledBitmap(orig, cellSize, cellSize, true);
			}
			reset();
		}
		ready = true;
	}

	@Override
	public final void surfaceCreated(final SurfaceHolder holder)  {
		// surfaceDestroyed sets state to 2 and joins the old thread, so a new GameThread is made
		// instead of starting the finished one again.
		if (gameThread.state == 2) {
			gameThread = new GameThread(this);
			gameThread.start();
		} else {
			gameThread.start();
		}
	}

	@Override
	public final void surfaceDestroyed(final SurfaceHolder holder)  {
		gameThread.state = 2;
		boolean retry = true;
		// Retries after interrupts so the thread has fully ended before the surface is gone.
		while (retry) {
			try {
				gameThread.join();
				retry = false;
			} catch (final InterruptedException e) {
			}
		}
	}
}
