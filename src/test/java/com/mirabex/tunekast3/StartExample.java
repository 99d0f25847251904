package com.mirabex.tunekast3;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.mirabex.tunekast3.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app's launcher in Robolectric and prints what its screen shows. The host's part is
 * only the media player's: AppTestCase gives every source a length. Run it with the README's
 * start command.
 */
public class StartExample extends AppTestCase {

	@Test
	public void start() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		idle(100);
		print(activity, "Started");

		activity.findViewById(R.id.pause_image_button).performClick();
		idle(1000);
		print(activity, "Play pressed");

		activity.findViewById(R.id.car_mode_button).performClick();
		idle(1000);
		print(activity, "Car mode opened");
	}

	private static void print(MainActivity activity, String step) {
		String player = activity.findViewById(R.id.play_view_layout).getVisibility() == View.VISIBLE ? "playing"
				: activity.findViewById(R.id.loading_view_layout).getVisibility() == View.VISIBLE ? "connecting" : "stopped";
		Activity car = activity.getLocalActivityManager().getCurrentActivity();
		TextView carStatus = car == null ? null : (TextView) car.findViewById(R.id.car_mode_status_label);
		System.out.println(step + ": radio player " + player + ", volume "
				+ ((TextView) activity.findViewById(R.id.bottom_volume_menu_text_view)).getText()
				+ (carStatus == null ? "" : ", car mode status \"" + carStatus.getText() + "\""));
	}
}
