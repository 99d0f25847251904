/*
 * Runs the AudioServiceController's start sequence and checks where each way of stopping a part
 * leads. The sequence plays the ad before the stream, then each breaking news file, then the radio
 * stream. setUp configures a profile with all three kinds of audio, starts the sequence and waits
 * until the ad plays. Stops are forced through the media facade with the contexts the player
 * itself uses: 1 when a source ends, 3 on an error.
 */
package com.mirabex.tunekast3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.models.StationProfile;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

import roboguice.RoboGuice;

/**
 * The ad, breaking news and radio filters on each way their audio stops.
 */
public class StartSequenceFilterTest extends AppTestCase {
	/**
	 * One ad, two news files and a stream, so each step of the sequence has its own URL to check.
	 */
	private static final String PROFILE = "{\"streamUrl\":\"http://localhost/stream\",\"adAudioUrl\":\"http://localhost/ad\","
			+ "\"breakingNewsUrls\":[\"http://localhost/news1\",\"http://localhost/news2\"]}";

	private AudioServiceController controller;

	@Before
	public void setUp() throws Exception {
		controller = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(AudioServiceController.class);
		controller.configure(RuntimeEnvironment.getApplication(), new StationProfile(PROFILE));
		controller.initialize(RuntimeEnvironment.getApplication(), 0);
		controller.playRadio();
		idle(PREPARE + 200);
	}

	/**
	 * A part counts as playing only when the context, the current URL and the raw player state all
	 * match.
	 */
	private void assertPlaying(int context, String url) {
		assertEquals(context, controller.getRawAudioServiceContext());
		assertEquals(url, controller.getCurrentServiceUrl());
		assertEquals(MediaPlayerService.STATE_PLAYING, controller.getRawAudioServiceState());
	}

	@Test
	public void eachPartEndsIntoTheNext() {
		assertPlaying(AudioServiceController.CONTEXT_AD_BEFORE_STREAM, "http://localhost/ad");
		assertTrue(controller.isPlayingNotRadio());
		idle(LENGTH + PREPARE);
		assertPlaying(AudioServiceController.CONTEXT_BREAKING_NEWS, "http://localhost/news1");
		assertFalse(controller.getStateController().isProcessingPreRollAudio());
		idle(LENGTH + PREPARE);
		assertPlaying(AudioServiceController.CONTEXT_BREAKING_NEWS, "http://localhost/news2");
		idle(LENGTH + PREPARE);
		assertPlaying(AudioServiceController.CONTEXT_RADIO, "http://localhost/stream");
		assertFalse(controller.isPlayingNotRadio());
		assertEquals(AudioUiController.PLAY_RADIO, controller.getCurrentUiState());
	}

	@Test
	public void userStopEndsTheSequence() {
		// A user pause during the ad stops everything and leaves pre-roll processing, so no part
		// follows.
		controller.pauseRadio();
		idle(PREPARE * 2);
		assertEquals(MediaPlayerService.STATE_STOPPED, controller.getRawAudioServiceState());
		assertEquals(AudioUiController.PAUSE_RADIO, controller.getCurrentUiState());
		assertFalse(controller.getStateController().isProcessingPreRollAudio());

		// stopped news does not go on to the stream either
		controller.runNextPlay();
		idle(PREPARE + 200);
		controller.pauseRadio();
		idle(PREPARE * 2);
		assertEquals(MediaPlayerService.STATE_STOPPED, controller.getRawAudioServiceState());
		assertFalse(controller.getStateController().isProcessingBreakingNews());
	}

	@Test
	public void errorsGoOnToTheNextPart() {
		// news1 is set to fail on load. Stopping the ad with error context 3 moves on to news1,
		// whose data source throws; that stops it with 3 as well and moves on to news2.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost/news1"), new IOException("no news"));
		controller.getMediaServiceFacade().stop(3);
		idle(PREPARE + 200);
		assertPlaying(AudioServiceController.CONTEXT_BREAKING_NEWS, "http://localhost/news2");
	}

	@Test
	public void interruptsAreMarkedAndAnEpisodesEndResumesTheSequence() {
		controller.changeEpisodeUrl("e1", "http://localhost/e1", null);
		// An episode started over the ad marks the stream interrupted; playRadio clears the mark
		// once the sequence restarts.
		controller.playEpisode();
		assertTrue(controller.isStreamInterrupt());

		controller.playRadio();
		idle(PREPARE + 200);
		assertFalse(controller.isStreamInterrupt());
		// Ending the ad with context 1 moves on to news1, which the next episode then interrupts.
		controller.getMediaServiceFacade().stop(1);
		idle(PREPARE + 200);
		controller.playEpisode();
		assertTrue(controller.isStreamInterrupt());

		// the episode's end goes on after the interrupted news: the stream
		controller.getMediaServiceFacade().stop(1);
		idle(PREPARE + 200);
		assertPlaying(AudioServiceController.CONTEXT_RADIO, "http://localhost/stream");

		// a stopped stream starts the sequence over
		controller.playEpisode();
		controller.getMediaServiceFacade().stop(1);
		idle(PREPARE + 200);
		assertPlaying(AudioServiceController.CONTEXT_AD_BEFORE_STREAM, "http://localhost/ad");
	}
}
