/*
 * Drives the main activity's radio player through clicks and direct calls on the
 * AudioServiceController, then checks both the controller's state and what the views show. Each
 * test starts from a freshly launched activity and the controller from the application's RoboGuice
 * injector. The tests rely on that controller being the one the activity drives, since clicks are
 * checked through it and direct calls through the views. Timing rests on idle waits: PREPARE lets
 * a source start, and LENGTH plus PREPARE moves the start sequence on by one part. A few checks
 * also need real time to pass, through Thread.sleep.
 */
package com.mirabex.tunekast3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.models.StationProfile;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;

import roboguice.RoboGuice;

public class RadioPlayerTest extends AppTestCase {
	private MainActivity activity;
	private AudioServiceController controller;

	@Before
	public void launch() {
		activity = Robolectric.setupActivity(MainActivity.class);
		controller = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(AudioServiceController.class);
		idle(200);
	}

	private int visible(int id) {
		return activity.findViewById(id).getVisibility();
	}

	@Test
	public void playAndPauseFollowTheStartSequence() {
		// While stopped, the pause layout's button starts playing. The sequence opens with the ad
		// before the stream, so the context is the ad while loading shows.
		activity.findViewById(R.id.pause_image_button).performClick();
		idle(200);
		assertEquals(View.VISIBLE, visible(R.id.loading_view_layout));
		assertEquals(AudioServiceController.CONTEXT_AD_BEFORE_STREAM, controller.getRawAudioServiceContext());

		// isRadioPlaying is already true during the ad, not only once the stream plays.
		idle(PREPARE);
		assertEquals(View.VISIBLE, visible(R.id.play_view_layout));
		assertTrue(controller.isRadioPlaying());

		// Each wait of LENGTH + PREPARE lets the current part end and the next start: ad, then
		// breaking news, then the radio stream.
		idle(LENGTH + PREPARE);
		assertEquals(AudioServiceController.CONTEXT_BREAKING_NEWS, controller.getRawAudioServiceContext());
		idle(LENGTH + PREPARE);
		assertEquals(AudioServiceController.CONTEXT_RADIO, controller.getRawAudioServiceContext());
		assertEquals("http://localhost:8640/stream", controller.getCurrentServiceUrl());

		// While playing, the play layout's button stops the radio and the pause layout comes back.
		activity.findViewById(R.id.play_image_button).performClick();
		idle(200);
		assertEquals(View.VISIBLE, visible(R.id.pause_view_layout));
		assertTrue(controller.isRadioStopped());
	}

	/**
	 * Reconfigures with a profile that has only a stream URL, so playRadio goes straight to the
	 * stream with no ad or news; PREPARE + 200 gives it time to start.
	 */
	private void playStreamOnly() throws Exception {
		controller.configure(activity, new StationProfile("{\"streamUrl\":\"http://localhost:8640/stream\"}"));
		controller.playRadio();
		idle(PREPARE + 200);
	}

	@Test
	public void interruptedRadioComesBack() throws Exception {
		playStreamOnly();
		// An episode played over the stream marks the radio interrupted, and the player then shows
		// as stopped.
		controller.changeEpisodeUrl("e1", "http://localhost:8640/e1.mp3", null);
		controller.playEpisode();
		idle(200);
		assertTrue(controller.isRadioInterrupted());
		assertEquals(View.VISIBLE, visible(R.id.pause_view_layout));

		audioUiController().playInterruptedRadio();
		idle(PREPARE + 200);
		assertTrue(controller.isRadioPlaying());
		assertFalse(controller.isRadioInterrupted());
		assertEquals(View.VISIBLE, visible(R.id.play_view_layout));
	}

	@Test
	public void volumeBarMuteAndMenu() throws Exception {
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.volume_bar_player_seekbar);
		assertEquals(controller.getMaxVolume(), seekBar.getMax());
		seekBar.setProgress(5);
		assertEquals(5, controller.getVolume());
		// The label is the integer percent of the maximum: with a maximum of 15, 5 * 100 / 15
		// gives 33%.
		assertEquals(5 * 100 / controller.getMaxVolume() + "%", text(R.id.bottom_volume_menu_text_view));

		ImageView mute = (ImageView) activity.findViewById(R.id.bottom_mute_image_view);
		// Muting sets volume 0 and shows the mute icon. The bar's mute button then restores the 5
		// set before, not 0.
		mute.performClick();
		assertEquals(0, controller.getVolume());
		assertEquals(R.drawable.speaker_mute, shadowOf(mute.getDrawable()).getCreatedFromResId());
		ImageView barMute = (ImageView) activity.findViewById(R.id.volume_bar_mute_image_view);
		barMute.performClick();
		assertEquals(5, controller.getVolume());
		assertEquals(R.drawable.speaker, shadowOf(barMute.getDrawable()).getCreatedFromResId());

		// a change made elsewhere reaches the bar through the poll
		controller.setVolume(3);
		// The real-time sleep gives the volume poll a chance to see the new value, and idle then
		// lets the bar show it.
		Thread.sleep(600);
		idle(100);
		assertEquals(3, seekBar.getProgress());

		// Tapping the label opens the volume bar; tapping the menu's clickable area closes the bar
		// and hides that area too.
		activity.findViewById(R.id.bottom_volume_menu_text_view).performClick();
		assertEquals(View.VISIBLE, visible(R.id.volume_bar_layout));
		activity.findViewById(R.id.main_volume_menu_clickable).performClick();
		assertEquals(View.GONE, visible(R.id.volume_bar_layout));
		assertEquals(View.GONE, visible(R.id.main_volume_menu_clickable));

		// opened again, the menu closes by itself 5 s after its animation, which runs on frames
		ShadowChoreographer.setPaused(false);
		activity.findViewById(R.id.bottom_volume_menu_image_view).performClick();
		idle(500);
		// The close check needs real time: 5500 ms covers the 5 s delay with 500 ms to spare.
		Thread.sleep(5500);
		idle(100);
		assertEquals(View.GONE, visible(R.id.volume_bar_layout));
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private AudioUiController audioUiController() {
		return RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(AudioUiController.class);
	}

	@Test
	public void menuShareAndStationBroadcast() {
		// Opening the menu and tapping Share each broadcast a menuItemClicked intent, so the last
		// two broadcasts are the menu's, then the share's.
		activity.findViewById(R.id.menu_image_view).performClick();
		activity.findViewById(R.id.bottom_share_image_view).performClick();
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals("Open menu", sent.get(sent.size() - 2).getStringExtra("com.mirabex.WORLAM.menuItemExtras"));
		assertEquals("Share", sent.get(sent.size() - 1).getStringExtra("com.mirabex.WORLAM.menuItemExtras"));
		assertEquals("com.mirabex.WORLAM.menuItemClicked", sent.get(sent.size() - 1).getAction());

		// The station image broadcasts a slider-or-master click that carries the station's
		// action_url.
		activity.findViewById(R.id.station_image_view).performClick();
		Intent station = sent.get(sent.size() - 1);
		assertEquals("com.mirabex.WORLAM.sliderOrCurrentMasterItemClicked", station.getAction());
		assertEquals("http://localhost:8641/", station.getStringExtra("action_url"));
	}

	@Test
	public void bufferingPercentIsClampedAndReconnectShowsOneDialog() throws Exception {
		playStreamOnly();
		// 120 is out of range, and the label shows it clamped to 100%.
		controller.onBufferingPercent(120);
		idle(200);
		assertEquals("100%", text(R.id.buffering_text_view));
		assertEquals(View.VISIBLE, visible(R.id.buffering_text_view));

		// Two reconnect updates in a row still show only one dialog.
		controller.updateUi(AudioUiController.RECONNECTED_STREAM, null);
		controller.updateUi(AudioUiController.RECONNECTED_STREAM, null);
		idle(200);
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void streamStartAndStopAreMeasured() throws Exception {
		playStreamOnly();
		controller.pauseRadio();
		idle(200);
		assertTrue(logged("GoogleAnalytics", "radioOn_android"));
		assertTrue(logged("GoogleAnalytics", "radioOff_android"));
		assertTrue(logged("NielsenHelper", "play"));
		assertTrue(logged("NielsenHelper", "stop"));
	}

	/**
	 * True when any log entry under the tag contains the text; false when the tag has no entries.
	 */
	private static boolean logged(String tag, String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void stationLogoLoadsFromTheProfileAddress() throws Exception {
		// Serves the speaker drawable's bytes as the logo on port 8641, the host the station's
		// action_url points to.
		final byte[] logo = activity.getResources().openRawResource(R.drawable.speaker).readAllBytes();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8641), 0);
		server.createContext("/logo.png", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				exchange.sendResponseHeaders(200, logo.length);
				exchange.getResponseBody().write(logo);
				exchange.close();
			}
		});
		server.start();
		try {
			ViewGroup player = (ViewGroup) activity.findViewById(R.id.main_player);
			// Adding the player view again makes it load the station logo into station_image_view.
			audioUiController().addRadioPlayerView(player, (ViewGroup) activity.findViewById(R.id.main_root));
			ImageView station = (ImageView) activity.findViewById(R.id.station_image_view);
			// The logo loads on a background thread, so the loop sleeps and idles in turns until a
			// bitmap appears. It stops after at most 100 rounds, about 5 s of sleep.
			for (int i = 0; i < 100 && !(station.getDrawable() instanceof BitmapDrawable); i++) {
				Thread.sleep(50);
				idle(50);
			}
			assertTrue(station.getDrawable() instanceof BitmapDrawable);
		} finally {
			// Stopping in finally frees port 8641 even when the assertion fails.
			server.stop(0);
		}
	}
}
