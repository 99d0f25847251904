package com.mirabex.tunekast3;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import roboguice.RoboGuice;

/**
 * The host's part for the app's tests: every source plays for a minute after a second of
 * preparation, and the screen's frames follow the test's clock.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected static final int LENGTH = 60000;
	protected static final int PREPARE = 1000;

	@Before
	public void setUpHost() {
		// view animations then move with the clock that the test advances, and do not advance it
		ShadowChoreographer.setPaused(true);
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(LENGTH, PREPARE);
			}
		});
	}

	@After
	public void resetInjector() {
		RoboGuice.util.reset();
	}

	/**
	 * Lets the main looper run for the given time, in steps, so that work scheduled on the way runs
	 * at its own time.
	 */
	protected static void idle(long millis) {
		for (long step; millis > 0; millis -= step) {
			step = Math.min(millis, 50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
		}
	}
}
