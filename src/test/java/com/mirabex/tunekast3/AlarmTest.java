/*
 * Tests the alarm path of the audio UI controller. An alarm is prepared with a source, a flag and
 * a completion runnable, then played once or in a loop, against the test player whose sources last
 * a minute after a second of preparing. The completion counter tells whether the controller handed
 * over after the alarm. A one-shot play and a failed intro each reach it once, while stopping a
 * loop or shutting down leaves it at zero.
 */
package com.mirabex.tunekast3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import roboguice.RoboGuice;

public class AlarmTest extends AppTestCase {
	private AudioUiController audioUiController;
	private AudioServiceController controller;
	/**
	 * Counts runs of the completion given to prepareAlarm; each test reads it to see whether the
	 * alarm handed over.
	 */
	private int completions;

	private final Runnable completion = new Runnable() {
		@Override
		public void run() {
			completions++;
		}
	};

	@Before
	public void launch() {
		Robolectric.setupActivity(MainActivity.class);
		audioUiController = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(AudioUiController.class);
		controller = audioUiController.getController();
	}

	@Test
	public void playOnceFromTheAssetsThenGoesOnToTheCompletion() {
		audioUiController.prepareAlarm("alarm.wav", true, completion);
		audioUiController.setAlarmVolume(0.5f);
		audioUiController.playAlarmOnce();
		// The extra 200 ms past preparation means playback has begun but the one-minute source has
		// not ended.
		idle(PREPARE + 200);
		assertEquals(AudioServiceController.CONTEXT_ALARM_INTRO, controller.getRawAudioServiceContext());
		// The source reached the player as a path to an existing file rather than as the bare
		// asset name.
		assertTrue(new File(controller.getCurrentServiceUrl()).isFile());
		assertEquals(AudioUiController.PAUSE_RADIO, controller.getCurrentUiState());
		assertEquals(0, completions);

		// After the source's full minute the alarm has ended, and its completion has run exactly
		// once.
		idle(LENGTH);
		assertEquals(1, completions);
	}

	@Test
	public void aFailedIntroGoesOnToTheCompletion() {
		audioUiController.prepareAlarm("/no/such/alarm.wav", false, completion);
		audioUiController.playAlarmOnce();
		idle(PREPARE + 200);
		// Ending the intro that could not load, through the facade's stop, still leads to the
		// completion.
		controller.getMediaServiceFacade().stop(3);
		idle(50);
		assertEquals(1, completions);
	}

	@Test
	public void loopPlaysUntilStoppedAndShutdownReleases() {
		audioUiController.prepareAlarm("alarm.wav", true, completion);
		audioUiController.playAlarmLoop();
		// Three source lengths after preparing, a loop still plays where a single play would have
		// ended long before.
		idle(PREPARE + 3 * LENGTH);
		assertEquals(MediaPlayerService.STATE_PLAYING, controller.getRawAudioServiceState());

		audioUiController.stopPlayAlarm();
		// The stop takes effect at once, with no looper time needed, and does not run the
		// completion.
		assertEquals(MediaPlayerService.STATE_STOPPED, controller.getRawAudioServiceState());
		assertEquals(0, completions);
		boolean logged = false;
		// The controller logs under its class name as tag, and stopping the alarm must write this
		// exact line.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AudioServiceController")) {
			logged |= item.msg.equals("Alarm intro stopped");
		}
		assertTrue(logged);

		audioUiController.playAlarmOnce();
		idle(PREPARE + 200);
		// Shutting down during a one-shot play leaves the player stopped, and the completion is
		// skipped even after the source's length passes.
		audioUiController.shutdownAlarm();
		idle(LENGTH);
		assertEquals(MediaPlayerService.STATE_STOPPED, controller.getRawAudioServiceState());
		assertEquals(0, completions);
	}
}
