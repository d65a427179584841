package columns.game;

import android.graphics.Canvas;

/**
 * Main loop of the game: updates and draws the view until told to stop.
 */
public final class GameThread extends Thread {

	/** Pause between two ticks, in milliseconds. */
	private static final long TICK = 50;

	/** The view being run. */
	private final GameView view;
	/** Thread state; 2 means stop. */
	public volatile int state = 0;

	/**
	 * Creates the loop for the given view.
	 */
	public GameThread(final GameView view) {
		this.view = view;
	}

	@Override
	public void run() {
		while (state != 2) {
			if (view.ready && view.running && !view.gameOver) {
				view.update();
			}
			final Canvas canvas = view.surfaceHolder.lockCanvas();
			if (canvas != null) {
				try {
					view.drawGame(canvas);
				} finally {
					view.surfaceHolder.unlockCanvasAndPost(canvas);
				}
			}
			try {
				Thread.sleep(TICK);
			} catch (final InterruptedException e) {
			}
		}
	}
}
