/*
 * Tests episode players bound into the launcher screen through the audio UI controller, and the
 * controller's episode handling beneath them. A player is inflated, added to the main root and
 * registered with its episode id, URL and optional preroll. Clicks, seek bar changes and held
 * rewind or forward buttons then drive the shared controller while the one-minute sources advance
 * with the looper clock. The checks cover preroll order, the play, pause and loading images, seek
 * and buffering progress, switching episodes, and which positions are saved in storage.
 */
package com.mirabex.tunekast3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.utils.StorageDAO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

public class EpisodePlayerTest extends AppTestCase {
	/**
	 * In these tests each URL also serves as its episode id.
	 */
	private static final String A = "http://localhost/a.mp3";
	private static final String B = "http://localhost/b.mp3";

	private MainActivity activity;
	private AudioUiController audioUiController;
	private AudioServiceController controller;

	@Before
	public void launch() {
		activity = Robolectric.setupActivity(MainActivity.class);
		audioUiController = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(AudioUiController.class);
		controller = audioUiController.getController();
		// Lets the launcher's startup work run before any player is bound.
		idle(200);
	}

	/** An episode player on the launcher's screen, bound as a screen of the app binds it. */
	private ViewGroup bind(String episodeId, String url, String preroll) {
		ViewGroup root = (ViewGroup) activity.findViewById(R.id.main_root);
		ViewGroup player = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.episode_player, root, false);
		root.addView(player);
		audioUiController.addEpisodePlayerView(player, episodeId, url, preroll, false);
		return player;
	}

	private static int visible(View player, int id) {
		return player.findViewById(id).getVisibility();
	}

	private static String text(View player, int id) {
		return ((TextView) player.findViewById(id)).getText().toString();
	}

	@Test
	public void prerollPlaysFirstWithTrackingHidden() {
		ViewGroup player = bind(A, A, "http://localhost/preroll.mp3");
		// While a preroll is pending, time tracking stays hidden and seeking and skipping stay
		// disabled.
		assertEquals(View.INVISIBLE, visible(player, R.id.episode_start_time_textview));
		assertFalse(player.findViewById(R.id.episode_seekbar).isEnabled());
		assertFalse(player.findViewById(R.id.episode_forward_button).isEnabled());

		player.findViewById(R.id.episode_button_frame_layout).performClick();
		idle(200);
		// Only 200 ms into the one-second preparation, the loading image is what shows.
		assertEquals(View.VISIBLE, visible(player, R.id.episode_loading_image_view));
		idle(PREPARE);
		assertEquals(View.VISIBLE, visible(player, R.id.episode_pause_image_view));
		assertEquals("http://localhost/preroll.mp3", controller.getCurrentServiceUrl());

		idle(LENGTH);
		assertEquals(5, controller.getEpisodeInfo().getPrerollRequest());
		// Once the one-minute preroll ends, the episode URL itself plays and time tracking and
		// rewind come back.
		assertEquals(A, controller.getCurrentServiceUrl());
		assertEquals(View.VISIBLE, visible(player, R.id.episode_start_time_textview));
		assertTrue(player.findViewById(R.id.episode_rewind_button).isEnabled());
	}

	@Test
	public void playPauseResumeAndProgress() throws Exception {
		ViewGroup player = bind(A, A, null);
		View button = player.findViewById(R.id.episode_button_frame_layout);
		SeekBar seekBar = (SeekBar) player.findViewById(R.id.episode_seekbar);
		button.performClick();
		idle(PREPARE + 200);
		assertEquals(View.VISIBLE, visible(player, R.id.episode_pause_image_view));
		// The seek bar's max is the source length in milliseconds, 60000.
		assertEquals(LENGTH, seekBar.getMax());
		assertEquals("0:00", text(player, R.id.episode_start_time_textview));

		idle(2000);
		// Progress is refreshed by a real-time timer, so real sleep is needed on top of looper
		// time before progress reaches 2000 ms.
		Thread.sleep(1100);
		idle(50);
		assertTrue(seekBar.getProgress() >= 2000);

		// The buffering percent goes straight to the secondary progress: 40 gives 40.
		controller.onBufferingPercent(40);
		idle(200);
		assertEquals(40, seekBar.getSecondaryProgress());

		seekBar.setProgress(30000);
		// Only the stop-tracking callback seeks, so it is called by hand after setting progress;
		// the position then becomes 30000 ms.
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		idle(50);
		assertEquals(30000, controller.getEpisodePosition());

		button.performClick();
		idle(200);
		assertEquals(MediaPlayerService.STATE_PAUSED, audioUiController.getRawAudioServiceState());
		assertEquals(View.VISIBLE, visible(player, R.id.episode_play_image_view));
		button.performClick();
		idle(200);
		// The second click resumes the paused episode rather than starting it again.
		assertEquals(AudioUiController.RESUME_EPISODE, controller.getCurrentUiState());
		assertEquals(View.VISIBLE, visible(player, R.id.episode_pause_image_view));

		audioUiController.stopEpisode();
		idle(200);
		assertTrue(audioUiController.isEpisodeStopped());
		// Stopping resets the bar to zero max and zero progress.
		assertEquals(0, seekBar.getMax());
		assertEquals(0, seekBar.getProgress());
	}

	private static void touch(View view, int action) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 0, 0, 0));
	}

	@Test
	public void holdingRewindOrForwardStepsAndReleaseSeeks() throws Exception {
		ViewGroup player = bind(A, A, null);
		player.findViewById(R.id.episode_button_frame_layout).performClick();
		idle(PREPARE + 200);
		View forward = player.findViewById(R.id.episode_forward_button);

		touch(forward, MotionEvent.ACTION_DOWN);
		Thread.sleep(1500);
		idle(50);
		// two steps of 30 s from the start pass the end, so the target stops a second before it
		assertEquals("0:59", text(player, R.id.episode_start_time_textview));
		touch(forward, MotionEvent.ACTION_UP);
		idle(50);
		// After release the position is 60000 minus 1000, so 59000 ms, within 100 ms.
		assertEquals(LENGTH - 1000, controller.getEpisodePosition(), 100);

		View rewind = player.findViewById(R.id.episode_rewind_button);
		touch(rewind, MotionEvent.ACTION_DOWN);
		Thread.sleep(300);
		idle(50);
		// A 300 ms hold ended by cancel leaves the position near where it was, within 500 ms.
		touch(rewind, MotionEvent.ACTION_CANCEL);
		idle(50);
		assertEquals(LENGTH - 1000, controller.getEpisodePosition(), 500);
		touch(rewind, MotionEvent.ACTION_DOWN);
		Thread.sleep(1500);
		idle(50);
		// A 1.5 s hold of rewind steps back to the start, and release seeks to 0.
		touch(rewind, MotionEvent.ACTION_UP);
		idle(50);
		assertEquals(0, controller.getEpisodePosition(), 100);
	}

	@Test
	public void anotherEpisodeSwitchesAndPositionsAreKept() {
		ViewGroup playerA = bind(A, A, null);
		playerA.findViewById(R.id.episode_button_frame_layout).performClick();
		idle(PREPARE + 10000);

		ViewGroup playerB = bind(B, B, null);
		// A second player for an episode not yet played shows an empty bar and the time
		// background.
		assertEquals(0, ((SeekBar) playerB.findViewById(R.id.episode_seekbar)).getMax());
		assertEquals(View.VISIBLE, visible(playerB, R.id.episode_start_time_textview_background));
		playerB.findViewById(R.id.episode_button_frame_layout).performClick();
		idle(PREPARE + 200);
		assertEquals(B, controller.getCurrentServiceUrl());
		// Switching to B records A as the previous episode.
		assertEquals(A, controller.getPreviousEpisodeInfo().getEpisodeId());

		// A was interrupted about 10 s in: playing it again starts there
		audioUiController.onPlayEpisode(A, A, null);
		idle(PREPARE + 200);
		assertEquals(A, controller.getCurrentServiceUrl());
		assertEquals(10000, controller.getEpisodePosition(), 500);
	}

	private Integer saved(String url) {
		return (Integer) RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(StorageDAO.class)
				.restoreDataWithParam(Integer.class, url);
	}

	@Test
	public void episodeFilterKeepsPositionsOnlyAfterThePreroll() {
		controller.changeEpisodeUrl("c", "http://localhost/c.mp3", "http://localhost/pre.mp3");
		controller.changeEpisodeUrl("c", "http://localhost/c.mp3", "http://localhost/pre.mp3");
		controller.playEpisode();
		idle(PREPARE + 5000);
		controller.pauseEpisode();
		controller.playRadio();
		// Five seconds into the preroll, pausing and switching to radio saves nothing under the
		// preroll URL.
		assertEquals(null, saved("http://localhost/pre.mp3"));

		// the same episode interrupted after its pre-roll keeps its position
		controller.changeEpisodeUrl(A, A, null);
		controller.changeEpisodeUrl(A, A, null);
		controller.playEpisode();
		idle(PREPARE + 5000);
		controller.playRadio();
		// An episode with no preroll, interrupted about five seconds in, keeps 5000 ms under its
		// URL, within 100 ms.
		assertEquals(5000, saved(A), 100);

		// its end, with no stream interrupted for it, waits for the user
		idle(PREPARE + 200);
		controller.pauseRadio();
		controller.playEpisode();
		idle(PREPARE + LENGTH);
		assertTrue(controller.isEpisodeStopped());
		assertFalse(controller.isRadioPlaying());
		// Played to its end, the episode leaves the facade's URL empty and the radio off.
		assertEquals("", controller.getMediaServiceFacade().getEpisodeAudioUrl());
	}
}
