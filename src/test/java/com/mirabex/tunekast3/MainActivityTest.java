/*
 * Launches the main activity in Robolectric and checks that the radio player's first screen shows
 * it as stopped.
 */
package com.mirabex.tunekast3;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.mirabex.tunekast3.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTestCase {

	@Test
	public void launcherShowsStoppedRadioPlayer() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		// Gives the launch 100 ms of idle time before any view is read.
		idle(100);

		// Stopped means only the pause layout shows, while the play and loading layouts stay gone.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause_view_layout).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.play_view_layout).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.loading_view_layout).getVisibility());
		// the player is bound: its volume label shows the music volume
		assertEquals("0%", ((TextView) activity.findViewById(R.id.bottom_volume_menu_text_view)).getText().toString());
	}
}
