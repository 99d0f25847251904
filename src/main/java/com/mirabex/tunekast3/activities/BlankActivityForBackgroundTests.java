/*
 * Shows a placeholder screen for background launch tests that closes itself. onCreate reads the
 * stop type from the launching intent. It either starts a once-a-second countdown, using the
 * intent's timeout or a 30-second default, or registers a receiver that finishes the activity on
 * BROADCAST_ACTION_STOP. The countdown ticks share the timeout field, and onDestroy undoes both
 * setups.
 */
package com.mirabex.tunekast3.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.utils.CustomToast;
import com.mirabex.tunekast3.utils.TunekastReceiver;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Blank stub activity used for background launch tests.
 * Finishes itself after a timeout.
 */
public class BlankActivityForBackgroundTests extends Activity {
	public static final String EXTRA_STOP_TIMEOUT = "EXTRA_STOP_TIMEOUT";
	public static final String EXTRA_STOP_TYPE = "EXTRA_STOP_TYPE";
	public static final int DEFAULT_STOP_TIMEOUT = 30 * 1000; // 30 sec	
	public static final int STOP_TYPE_BY_DEFAULT_TIMEOUT = 0;
	public static final int STOP_TYPE_BY_TIMEOUT = 1;
	public static final int STOP_TYPE_BY_BROADCAST = 2;
	public static final String BROADCAST_ACTION_STOP = "com.mirabex.WORLAM.BROADCAST_ACTION_STOP";
			
	private TextView additionalTextView;
	private TextView titleTextView;
	private TextView callTypeTextView; 
		
	private Timer timer;
    private long timeout;

	/**
	 * Finishes on any intent it gets; it is registered only for the broadcast stop type.
	 */
	private TunekastReceiver stopReceiver = new TunekastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};
	
	@Override	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blank_for_background_tests);
		
		titleTextView = (TextView) findViewById(R.id.title_text);
		callTypeTextView = (TextView) findViewById(R.id.call_type_text);
		additionalTextView = (TextView) findViewById(R.id.additional_text_view);
		
		// An intent with no such extra, or with an unknown value, falls to the default 30-second
		// branch.
		int action = getIntent().getIntExtra(EXTRA_STOP_TYPE, STOP_TYPE_BY_DEFAULT_TIMEOUT);
		
		switch (action) {
		case STOP_TYPE_BY_TIMEOUT:
			// With no EXTRA_STOP_TIMEOUT this is -1, so the label reads "0 sec". The first tick
			// then takes the field to -1001, which finishes the activity after about one second.
			int timeout = getIntent().getIntExtra(EXTRA_STOP_TIMEOUT, -1);
			callTypeTextView.setText("Called for timer (" + timeout + ")");
			additionalTextView.setText("Activity will stop after : " + timeout / 1000 + " sec");
			createStopTimer(timeout);
			break;
		// This type starts no timer and sets no text. It finishes on BROADCAST_ACTION_STOP.
		case STOP_TYPE_BY_BROADCAST:			
			stopReceiver.registerReceiver(this, new IntentFilter(BROADCAST_ACTION_STOP));
			break;
		case STOP_TYPE_BY_DEFAULT_TIMEOUT:
		default:
			callTypeTextView.setText("Called for default timer (" + DEFAULT_STOP_TIMEOUT / 1000 + ")");
			additionalTextView.setText("Activity will stop after : " + DEFAULT_STOP_TIMEOUT / 1000 + " sec");
			createStopTimer(DEFAULT_STOP_TIMEOUT);
			break;
		}
	}

	@Override
	protected void onDestroy() {
		stopReceiver.unregisterReceiver(this);
		cancelTimer();
		super.onDestroy();
	}

    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
    
	/**
	 * Replaces any running countdown and schedules a tick every second, starting one second from
	 * now.
	 */
	private void createStopTimer(long timeBeforeStop) {
		cancelTimer();
		timeout = timeBeforeStop;
		timer = new Timer("BlankActivityForBackgroundTimer");
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				timeout -= 1000;				
				// Example: 30000 shows 29 sec after the first tick and reaches 0 on the 30th,
				// which finishes. The 500 ms margin also ends values that are not multiples of
				// 1000, as in 2500, 1500, 500.
				if (timeout <= 500) {
					// TimerTask runs on the Timer's own thread, so the toast, finish and label
					// update are posted to the UI thread.
					runOnUiThread(new Runnable() {
						public void run() {
							CustomToast.showToast(getApplicationContext(), "Stop blank activity -> go foraground");
							finish();
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						public void run() {
							additionalTextView.setText("Activity will stop after : " + timeout / 1000 + " sec");
						}
					});
				}
			}
		}, 1000, 1000);
	}
}
