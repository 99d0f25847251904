/*
 * Tests the car-mode screen opened from the launcher's car button: its size scaled to the screen
 * width, its status label following the audio state, taps and drags on the background for play,
 * stop and volume, and a double tap that asks for weather audio. The weather path is checked gate
 * by gate, from GPS allowed in preferences, to enabled providers, a known location and a local
 * weather server whose answers play as lead, forecast and preroll before the radio returns.
 * Failures show dialogs, and exit sends a single close broadcast.
 */
package com.mirabex.tunekast3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.mirabex.tunekast3.activities.CarActivity;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.utils.weather.WeatherAudioListener;
import com.mirabex.weather.WeatherServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import roboguice.RoboGuice;

public class CarActivityTest extends AppTestCase {
	private MainActivity main;
	private CarActivity car;
	private AudioServiceController controller;

	@Before
	public void openCarMode() {
		main = Robolectric.setupActivity(MainActivity.class);
		controller = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(AudioServiceController.class);
		main.findViewById(R.id.car_mode_button).performClick();
		idle(500);
		// The car screen runs inside the launcher's local activity manager, so it is taken from
		// there once the click has had half a second of looper time.
		car = (CarActivity) main.getLocalActivityManager().getCurrentActivity();
	}

	private String status() {
		return ((TextView) car.findViewById(R.id.car_mode_status_label)).getText().toString();
	}

	private void touch(int action, float x, long downTime) {
		View background = car.findViewById(R.id.car_mode_background);
		// Every event of one gesture shares the same down time, as MotionEvent expects; y stays at
		// 100 throughout.
		background.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, 100, 0));
	}

	private void tap() {
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, 100, down);
		touch(MotionEvent.ACTION_UP, 100, down);
	}

	/**
	 * Two taps 50 ms apart count as a double tap, and the 500 ms after lets the screen act on it.
	 */
	private void doubleTap() {
		tap();
		idle(50);
		tap();
		idle(500);
	}

	private String lastMessage() {
		// String.valueOf turns a missing message into the text null instead of throwing, so the
		// assertion fails cleanly.
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void opensSizedAndFollowsTheAudioState() {
		assertNotNull(car);
		int width = main.getResources().getDisplayMetrics().widthPixels;
		// Scales the exit dimen from the car-mode default width to the real screen width in
		// pixels, then truncates as the int layout width does.
		float exit = car.getResources().getDimension(R.dimen.car_mode_exit_width) / car.getResources().getDimension(R.dimen.car_mode_default_width) * width;
		assertEquals((int) exit, car.findViewById(R.id.car_mode_exit).getLayoutParams().width);
		assertEquals(car.getString(R.string.car_mode_status_connecting), status());

		controller.playRadio();
		idle(PREPARE + 200);
		assertEquals(car.getString(R.string.car_mode_status_playing), status());
		// Sending the reconnected update straight to the controller must show its toast while the
		// car screen is up.
		controller.updateUi("com.mirabex.WORLAMAudioUiController.ReconnectedStream", null);
		idle(200);
		assertEquals(car.getString(R.string.stream_reconnected), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tapTogglesTheRadioAndDragSetsTheVolume() {
		tap();
		idle(500);
		assertTrue(controller.isRadioPlaying());
		tap();
		idle(500);
		assertFalse(controller.isRadioPlaying());
		assertEquals(car.getString(R.string.car_mode_status_stopped), status());

		// Volume starts at 2 so that a drag from the left edge to half the width must raise it
		// above that.
		controller.setVolume(2);
		long down = SystemClock.uptimeMillis();
		float width = main.getResources().getDisplayMetrics().widthPixels;
		touch(MotionEvent.ACTION_DOWN, 0, down);
		touch(MotionEvent.ACTION_MOVE, width / 2, down);
		touch(MotionEvent.ACTION_UP, width / 2, down);
		assertTrue(controller.getVolume() > 2);
	}

	@Test
	public void weatherNeedsAllowedGpsAProviderAndALocation() {
		// With GPS not yet allowed in preferences, the double tap stops at the first gate and
		// shows the disallowed message.
		doubleTap();
		assertEquals(car.getString(R.string.gps_disallowed), lastMessage());

		final boolean[] allowed = {false};
		car.showEnableGPSDialog(new Runnable() {
			@Override
			public void run() {
				allowed[0] = true;
			}
		}, null);
		// The negative button is the one that allows GPS here, as the callback run and the stored
		// gps_enabled flag below show.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(50);
		assertTrue(allowed[0]);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(car).getBoolean("gps_enabled", false));

		LocationManager locationManager = (LocationManager) car.getSystemService(Context.LOCATION_SERVICE);
		// Both providers off gives the all-providers message; turning GPS back on without any
		// location gives the location-problems message.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		doubleTap();
		assertEquals(car.getString(R.string.gps_disabled_all_providers), lastMessage());

		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		doubleTap();
		assertEquals(car.getString(R.string.gps_get_location_problems), lastMessage());
	}

	private WeatherServer allowLocationAndStartWeatherService(double latitude) throws Exception {
		PreferenceManager.getDefaultSharedPreferences(car).edit().putBoolean("gps_enabled", true).commit();
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(5);
		location.setTime(System.currentTimeMillis());
		// the screen and the app each have their location manager: both hear the GPS
		for (Context context : new Context[] {car, RuntimeEnvironment.getApplication()}) {
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
			shadowOf(locationManager).simulateLocation(location);
		}
		// The tests stop this server in finally blocks, so it stops even when an assertion fails.
		WeatherServer server = new WeatherServer(8642, 40, 50, -10, 10);
		server.start();
		return server;
	}

	/** Waits, in real time, for the weather service's answer to reach the main looper. */
	private void awaitAnswer() throws Exception {
		// Polls up to 100 times with 50 ms of sleep and 50 ms of looper time, about five seconds,
		// until weather audio plays or a dialog appears.
		for (int i = 0; i < 100 && !controller.isWeatherAudioPlay() && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
			Thread.sleep(50);
			idle(50);
		}
	}

	@Test
	public void weatherPlaysItsPartsThenRestoresTheRadio() throws Exception {
		WeatherServer server = allowLocationAndStartWeatherService(45);
		try {
			controller.playRadio();
			idle(PREPARE + 200);
			doubleTap();
			awaitAnswer();
			assertEquals(AudioServiceController.CONTEXT_WEATHER_AUDIO, controller.getRawAudioServiceContext());
			// The lead part's URL carries the fix with two decimals: latitude 45 and longitude 5
			// give 45.00_5.00.
			assertTrue(controller.getCurrentServiceUrl().contains("/lead/45.00_5.00"));

			Object weather = controller.getWeatherAudio();
			// A second double tap while weather plays must keep the same weather object instead of
			// starting a new one.
			doubleTap();
			Thread.sleep(300);
			idle(50);
			assertTrue(weather == controller.getWeatherAudio());

			// Each part lasts a minute after a second of preparing, so each wait moves on by one
			// part: forecast, then preroll, then the radio.
			idle(LENGTH + PREPARE);
			assertTrue(controller.getCurrentServiceUrl().contains("/forecast/"));
			idle(LENGTH + PREPARE);
			assertTrue(controller.getCurrentServiceUrl().contains("/preroll/"));
			idle(LENGTH + PREPARE);
			assertTrue(controller.isRadioPlaying());
		} finally {
			server.stop();
		}
	}

	@Test
	public void weatherFailuresReachTheListener() throws Exception {
		// At latitude 10 the server answers, but the screen reports an incorrect location.
		WeatherServer server = allowLocationAndStartWeatherService(10);
		try {
			doubleTap();
			awaitAnswer();
			assertEquals(car.getString(R.string.weather_incorrect_location), lastMessage());
		} finally {
			server.stop();
		}
		// Clearing the old dialog lets awaitAnswer wait for a new one; with the server stopped,
		// the message says the service is unavailable and no weather audio is kept.
		ShadowAlertDialog.reset();
		doubleTap();
		awaitAnswer();
		assertEquals(car.getString(R.string.weather_service_unavalable), lastMessage());
		assertNull(controller.getWeatherAudio());
	}

	@Test
	public void weatherFilterOnEachStop() throws Exception {
		final List<String> heard = new ArrayList<String>();
		WeatherAudioListener listener = new WeatherAudioListener() {
			public void setStoredAudioServiceState(Object data) {
				heard.add("stored " + data);
			}

			public void onFailReceiveWeather() {
			}

			public void onFailReceiveLocation() {
			}

			public void onAudioStopped() {
				heard.add("stopped");
			}

			public void onErrorFromService(String errorDescription) {
			}
		};
		WeatherServer server = allowLocationAndStartWeatherService(45);
		try {
			// Starting weather with this listener records every stored state and every stop it is
			// told of.
			controller.startWeatherAudio(listener);
			awaitAnswer();
			// an error in the lead goes on to the forecast; the user's stop ends it all
			controller.getMediaServiceFacade().stop(3);
			assertTrue(controller.getCurrentServiceUrl().contains("/forecast/"));
			controller.getMediaServiceFacade().stop(0);
			// After these two stops the listener has heard only the state stored when weather
			// started.
			assertEquals(Arrays.asList("stored null"), heard);

			// an interrupt after the forecast ends it, and what played before is restored
			controller.startWeatherAudio(listener);
			awaitAnswer();
			controller.getMediaServiceFacade().stop(1);
			controller.getMediaServiceFacade().stop(2);
			// The second run adds a stored state at its start, then the stop notice and one more
			// stored state after the two facade stops.
			assertEquals(Arrays.asList("stored null", "stored null", "stopped", "stored null"), heard);
		} finally {
			server.stop();
		}
	}

	@Test
	public void gpsSettingsOpenOrSayTheyCannot() {
		car.showGPSSettingsDialog();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(50);
		// The positive button starts the location-source settings screen, read back as the next
		// started activity.
		Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());

		// With activity checking on, a start with nothing to resolve it fails, so the screen must
		// show the failure message.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		car.showGPSSettingsDialog();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(50);
		assertEquals(car.getString(R.string.gps_fail_to_open_settings), lastMessage());
	}

	@Test
	public void exitSlidesOutAndPopsOnce() {
		// Exit slides out by animation, so frames must run with the test clock for the slide to
		// end.
		ShadowChoreographer.setPaused(false);
		car.findViewById(R.id.car_mode_exit).performClick();
		// The second click falls during the slide; the loop below asserts that only one close
		// broadcast is sent.
		car.findViewById(R.id.car_mode_exit).performClick();
		idle(1000);
		assertTrue(car.isDestroyed());
		Intent closed = null;
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if ("com.mirabex.WORLAM.actionCarModeClosed".equals(intent.getAction())) {
				assertNull(closed);
				closed = intent;
			}
		}
		assertEquals("CarMode", closed.getStringExtra("EXTRA_CAR_MODE_TYPE"));
	}
}
