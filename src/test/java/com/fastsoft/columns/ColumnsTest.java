/*
 * Launches Columns under Robolectric and runs the real GameThread by invoking the fake surface
 * holder's callbacks. It then checks that destroying the surface stops the thread, that creating
 * it again starts a new one, and that drawGame works on an off-screen canvas.
 */
package com.fastsoft.columns;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;

import columns.game.GameView;

/**
 * The start: launches Columns and lets its GameThread run the game.
 */
@RunWith(RobolectricTestRunner.class)
public class ColumnsTest {

	@Test
	public void startRunsTheGameUntilTheSurfaceIsDestroyed() throws Exception {
		final GameView view = Robolectric.buildActivity(Columns.class).setup().get().view;
		assertTrue(view.getParent() != null && view.ready);
		final ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
			cb.surfaceCreated(holder);
		}
		// Polls for up to 5 s until the thread's ticks drop the piece one row.
		final long end = System.currentTimeMillis() + 5000;
		while (view.falling.row < 1 && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
			cb.surfaceDestroyed(holder);
		}
		assertTrue("the piece dropped a row", view.falling.row >= 1);
		// The thread is already dead here, so surfaceDestroyed returns only once it has ended.
		assertFalse(view.gameThread.isAlive());
		final Thread first = view.gameThread;
		view.surfaceCreated(holder);
		// A finished Thread cannot be started again, so each surfaceCreated must make a new one.
		assertTrue(view.gameThread != first && view.gameThread.isAlive());
		view.surfaceDestroyed(holder);
		view.drawGame(new Canvas(Bitmap.createBitmap(view.screenWidth, view.screenHeight, Bitmap.Config.ARGB_8888)));
	}
}
