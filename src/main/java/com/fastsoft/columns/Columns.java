package com.fastsoft.columns;

import android.app.Activity;
import android.os.Bundle;

import columns.game.GameView;

/**
 * The game's activity: shows a GameView filling the screen.
 */
public final class Columns extends Activity {

	/** The game view. */
	public GameView view;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		view = new GameView(this);
		setContentView(view);
	}

	@Override
	protected void onPause() {
		super.onPause();
		view.saveMaxScore();
	}
}
