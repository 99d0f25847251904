/*
 * Launcher screen that sets up the audio UI controller and shows the radio player, with car mode
 * pushed over it as a child activity. onCreate configures the controller with the station profile
 * restored from storage, initializes it, then attaches the player view. onResume lets the
 * controller refresh its views, and onDestroy detaches the player and disposes the controller
 * before the group itself is torn down.
 */
package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.google.inject.Inject;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.StorageDAO;

/**
 * The launcher: the station's radio player, and car mode opened over it.
 */
public class MainActivity extends BaseExtendedActivity {
	@Inject
	private AudioUiController audioUiController;
	@Inject
	private StorageDAO storageDAO;

	private ViewGroup player;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);

		audioUiController.configure(this, storageDAO.restoreDataWithParam(StationProfile.class, Boolean.FALSE));
		audioUiController.initialize(this, 0);

		// The player must be looked up after setContentView, or findViewById finds nothing.
		player = (ViewGroup) findViewById(R.id.main_player);
		audioUiController.addRadioPlayerView(player, (ViewGroup) findViewById(R.id.main_root));

		findViewById(R.id.car_mode_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, CarActivity.class);
				// Passes the display width in pixels, e.g. 1080 on a screen 1080 pixels wide.
				intent.putExtra("ScreenWidth", getResources().getDisplayMetrics().widthPixels);
				// Opens car mode inside this group, over the player, through the stack the base
				// class keeps.
				pushActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		audioUiController.updateViewAfterResume();
	}

	@Override
	protected void onDestroy() {
		// The view added in onCreate is detached before the controller is disposed.
		audioUiController.removeRadioPlayerView(player);
		audioUiController.dispose();
		super.onDestroy();
	}
}
