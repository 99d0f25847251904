/*
 * Runs the car-mode screen: a status label that follows the audio service, and a background area
 * where gestures control playback. The label is set once from the controller's current UI state,
 * then updated from audio broadcasts registered in onCreate and unregistered in onDestroy. On the
 * background, a single tap toggles radio play and pause. Horizontal scrolling scales volume by the
 * screen width, and a double tap starts weather audio when location is allowed and available. The
 * layout slides open after onCreate and slides closed on exit, and a pause while finishing
 * broadcasts that car mode closed.
 */
package com.mirabex.tunekast3.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.location.LocationPair;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.utils.CustomToast;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.TunekastReceiver;
import com.mirabex.tunekast3.utils.animation.AnimationEndAdapter;
import com.mirabex.tunekast3.utils.animation.AnimationsChain;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.mirabex.tunekast3.utils.weather.WeatherAudioListener;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import roboguice.inject.InjectView;

public class CarActivity extends AnimatedOpenActivity implements ResponsibleForClose  {
	
	/**
	 * Set by the first closeActivity call; nothing here resets it, so later calls start no second
	 * close animation.
	 */
	private boolean closePressed;
	private RelativeLayout rootLayout;
	
	@InjectView(R.id.car_mode_exit) 
	private View exitButton;

	@InjectView(R.id.car_mode_background) 
	private View backgroundImage;

	@InjectView(R.id.car_mode_status_label) 
	private TextView playStatusLabel;

	@Inject private AudioServiceController controller;
	@Inject private UiCalculations uiCalculations;
	@Inject private StorageDAO storageDAO;
	@Inject private TestingHelper testingHelper;

    private GestureDetector detector;
    /**
     * Pixel width that onScroll divides by; setupSizes sets it, first from the intent and then
     * from the measured layout.
     */
    private float screenWidth;
    
    /**
     * Maps each audio broadcast to a label string. Buffering actions and ResumeEpisode show
     * connecting, play actions show playing, and pause actions and StoppedEpisode show stopped.
     * ReconnectedStream only shows a toast and leaves the label alone. The first action is
     * compared exactly, the rest ignoring case.
     */
    private TunekastReceiver audioServiceReceiver = new TunekastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.mirabex.WORLAMAudioUiController.BufferingRadio".equals(intentAction)) {
                changeStatus(R.string.car_mode_status_connecting);
            } else if ("com.mirabex.WORLAMAudioUiController.BufferingEpisode".equalsIgnoreCase(intentAction)) {
            	changeStatus(R.string.car_mode_status_connecting);
            } else if ("com.mirabex.WORLAMAudioUiController.BufferingEpisodePercent".equalsIgnoreCase(intentAction)) {
            	changeStatus(R.string.car_mode_status_connecting);
            } else if ("com.mirabex.WORLAMAudioUiController.PlayRadio".equalsIgnoreCase(intentAction)) {
            	changeStatus(R.string.car_mode_status_playing);
            } else if ("com.mirabex.WORLAMAudioUiController.PauseRadio".equalsIgnoreCase(intentAction)) {
            	changeStatus(R.string.car_mode_status_stopped);
            } else if ("com.mirabex.WORLAMAudioUiController.PlayEpisode".equalsIgnoreCase(intentAction)) {
            	changeStatus(R.string.car_mode_status_playing);
            } else if ("com.mirabex.WORLAMAudioUiController.ResumeEpisode".equalsIgnoreCase(intentAction)) {
            	changeStatus(R.string.car_mode_status_connecting);
            } else if ("com.mirabex.WORLAMAudioUiController.PauseEpisode".equalsIgnoreCase(intentAction)) {
            	changeStatus(R.string.car_mode_status_stopped);
            } else if ("com.mirabex.WORLAMAudioUiController.StoppedEpisode".equalsIgnoreCase(intentAction)) {
            	changeStatus(R.string.car_mode_status_stopped);
            } else if ("com.mirabex.WORLAMAudioUiController.ReconnectedStream".equalsIgnoreCase(intentAction)) {
                CustomToast.showBigToast(context, getString(R.string.stream_reconnected));
            }
        }
    };	
    
    /**
     * Holds the same ten actions the receiver handles; an action left out here never reaches
     * onReceive.
     */
    private IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();        
        intentFilter.addAction("com.mirabex.WORLAMAudioUiController.BufferingEpisode");
        intentFilter.addAction("com.mirabex.WORLAMAudioUiController.BufferingEpisodePercent");
        intentFilter.addAction("com.mirabex.WORLAMAudioUiController.BufferingRadio");
        intentFilter.addAction("com.mirabex.WORLAMAudioUiController.PlayEpisode");
        intentFilter.addAction("com.mirabex.WORLAMAudioUiController.PlayRadio");
        intentFilter.addAction("com.mirabex.WORLAMAudioUiController.PauseEpisode");
        intentFilter.addAction("com.mirabex.WORLAMAudioUiController.PauseRadio");
        intentFilter.addAction("com.mirabex.WORLAMAudioUiController.ResumeEpisode");
        intentFilter.addAction("com.mirabex.WORLAMAudioUiController.StoppedEpisode");
        intentFilter.addAction("com.mirabex.WORLAMAudioUiController.ReconnectedStream");
        return intentFilter;
    }
    
	/**
	 * Defers setText by posting it through handlerWrapper; stringId is final so the Runnable can
	 * capture it.
	 */
	private void changeStatus(final int stringId) {
		handlerWrapper.post(new Runnable() {
			
			@Override
			public void run() {
				playStatusLabel.setText(stringId);
			}
		});
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_mode_activity);
		
		// This local width is only the fallback for the ScreenWidth extra; the field of the same
		// name is set later by setupSizes.
		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		
		Intent intent = getIntent();
		int intentWidth = intent.getIntExtra("ScreenWidth", screenWidth);

		exitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                closeActivity();
			}
		});

        detector = new GestureDetector(new CustomGestureDetector());

        // Every touch on the background feeds the gesture detector; returning false leaves the
        // view's own touch handling in place.
        backgroundImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                detector.onTouchEvent(event);
                return false;
            }
        });

        // The open animation is posted rather than started inline. When it ends, the layout
        // becomes visible and setupSizes runs again with the measured width.
        handlerWrapper.post(new Runnable() {
			public void run() {
				getShareOpenAnimationChain().startAnimation();
			}
		});

		setupAudioStatusBar();
		setupSizes(intentWidth);
	}
	
	/**
	 * Picks the first label before any broadcast arrives. An unavailable media service shows
	 * stopped, and an empty or null state shows connecting. Buffering states show connecting, play
	 * states show playing, and every other state, known or not, shows stopped. ResumeEpisode maps
	 * to stopped here, while the receiver maps it to connecting.
	 */
	private void setupAudioStatusBar() {
		if (!controller.getRawIsMediaServiceAvailable()) {
			changeStatus(R.string.car_mode_status_stopped);
		} else {
			String controllerUiState = controller.getCurrentUiState();	
			if (TextUtils.isEmpty(controllerUiState)) {				
				changeStatus(R.string.car_mode_status_connecting);
			} else if ("com.mirabex.WORLAMAudioUiController.BufferingRadio".equals(controllerUiState) || 
					"com.mirabex.WORLAMAudioUiController.BufferingEpisode".equals(controllerUiState) ||
					"com.mirabex.WORLAMAudioUiController.BufferingEpisodePercent".equals(controllerUiState)) { 
				changeStatus(R.string.car_mode_status_connecting);

			} else if ("com.mirabex.WORLAMAudioUiController.PlayRadio".equals(controllerUiState) || 
					"com.mirabex.WORLAMAudioUiController.PlayEpisode".equals(controllerUiState)) {
				changeStatus(R.string.car_mode_status_playing);

			} else if ("com.mirabex.WORLAMAudioUiController.PauseRadio".equals(controllerUiState) ||
					"com.mirabex.WORLAMAudioUiController.ResumeEpisode".equals(controllerUiState) ||
					"com.mirabex.WORLAMAudioUiController.PauseEpisode".equals(controllerUiState) ||
					"com.mirabex.WORLAMAudioUiController.StoppedEpisode".equals(controllerUiState) ||
					"com.mirabex.WORLAMAudioUiController.ReconnectedStream".equals(controllerUiState)) {
				changeStatus(R.string.car_mode_status_stopped);	
				
			} else {
				changeStatus(R.string.car_mode_status_stopped);	
			}
		}
		
		// Registered on every path above, including an unavailable service, and paired with the
		// unregister in onDestroy.
		audioServiceReceiver.registerReceiver(this, getIntentFilter());
	}
	
	/**
	 * Looks the root layout up once and caches it; onDestroy clears the cache.
	 */
	private RelativeLayout getLayout() {
		if (rootLayout == null) {
			rootLayout = (RelativeLayout) findViewById(R.id.car_mode_root);
		}
		
		return rootLayout;
	}
	
	private AnimationsChain getShareOpenAnimationChain() {
		return getSlidingOpenAnimationChain(getLayout(), new AnimationEndAdapter() {
			@Override
			public void onAnimationEnd(Animation animation) {
				getLayout().setVisibility(View.VISIBLE);
				setupSizes(getLayout().getMeasuredWidth());
			}
		});
	}

	/**
	 * Scales the exit button from its default dimensions to the given width, keeping its
	 * height-to-width ratio, then runs uiCalculations on three background areas. Example: with a
	 * default screen width of 480, a default button of 96 by 48 and width 720, the ratio is 0.5
	 * and the share 0.2, so the button becomes 144 by 72.
	 */
	private void setupSizes(float width) {
		float defaultWidth = getResources().getDimension(R.dimen.car_mode_default_width);
		this.screenWidth = width;
		
		// scale the exit button with the screen width, keeping its aspect ratio
		{			
			float defaultSideWidth    = getResources().getDimension(R.dimen.car_mode_exit_width);
			float defaultSideHeight   = getResources().getDimension(R.dimen.car_mode_exit_height);
			
			float sideHeightToWidth = defaultSideHeight / defaultSideWidth;
			float defaultToCurrent  = defaultSideWidth / defaultWidth;
			float currentSideWidth  = defaultToCurrent * width;
			float currentSideHeight = currentSideWidth * sideHeightToWidth;
			
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)exitButton.getLayoutParams();
			params.width = (int)currentSideWidth;
			params.height = (int)currentSideHeight;
			
			exitButton.setLayoutParams(params);
		}
		
		uiCalculations.setup(R.id.car_mode_background_play, this);
		uiCalculations.setup(R.id.car_mode_background_volume, this);
		uiCalculations.setup(R.id.car_mode_background_weather, this);
	}
	
	@Override
	protected void onPause() {
        // Only a pause caused by finishing sends the car-mode-closed broadcast; leaving the screen
        // for a while sends nothing.
        if (isFinishing()) {
	        Intent intent = new Intent();
			intent.setAction("com.mirabex.WORLAM.actionCarModeClosed");
			intent.putExtra("EXTRA_CAR_MODE_TYPE", "CarMode");
			getApplicationContext().sendBroadcast(intent);
        }
		super.onPause();
	}
	
	@Override
	protected void onResume() {
        super.onResume();
	}

	private AnimationsChain getShareCloseAnimationChain() {
		// When the slide-out ends, the parent activity is cast to BaseExtendedActivity and asked
		// to pop this one, so this activity must be hosted by such a parent.
		return getSlidingCloseAnimationChain(getLayout(), new AnimationEndAdapter() {
			@Override
			public void onAnimationStart(Animation animation) {
				super.onAnimationStart(animation);
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				((BaseExtendedActivity)getParent()).popActivity();
			}
		});
	}
	
	
	@Override
	public void closeActivity() {
		
		if (!closePressed) {			
			closePressed = true;
			getShareCloseAnimationChain().startAnimation();
		}
	}		
	
	@Override
	protected void onDestroy() {
		// Clears the cached layout so that getLayout would look it up again.
		rootLayout = null;
        audioServiceReceiver.unregisterReceiver(this);
		super.onDestroy();
	}

    private class CustomGestureDetector extends GestureDetector.SimpleOnGestureListener implements GestureDetector.OnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        // horizontal scrolling changes the volume relative to the screen width
        @Override
        public boolean onScroll(MotionEvent start, MotionEvent end, float distanceX,
                float distanceY) {
        	// distanceX is the previous x minus the current x, so dragging right makes it negative
        	// and raises the volume. Example: screenWidth 800 and distanceX -80 give val 0.1; with
        	// a max volume of 15 the step is (int)1.5 = 1. Each event is truncated on its own, so
        	// with these numbers a move under about 54 px per event changes nothing.
        	float val = -(distanceX / screenWidth);
        	
        	int newVolume = controller.getVolume() + (int)(controller.getMaxVolume() * val);
            LogFactory.get().i(CarActivity.class, "Volume changed, on: " + val + ", now:" + newVolume);
            
            controller.setVolume(newVolume);
            
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        /**
         * Confirmed single taps, which are not part of a double tap, toggle the radio between play
         * and pause.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
			if (controller.isRadioPlaying()) {
				controller.pauseRadio();
                LogFactory.get().i(CarActivity.class, "Pause");
			} else {
				controller.playRadio();
                LogFactory.get().i(CarActivity.class, "Play");
			}
            
			return false;
        }
        
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Each failed check shows its own message: GPS not allowed in preferences, no provider
            // enabled, or no latest location. If weather audio is already playing, a double tap
            // does nothing.
            if (preferences.getBoolean("gps_enabled", false)) {
				if (locationProvider.isAnyLocationProviderEnabled()) {
				    LocationPair location = locationProvider.getLatestLocationPair();
                    if (location != null) {
                    	// Uses the controller from audioUiController rather than the injected
                    	// field; the listener below closes over it.
                    	final AudioServiceController audioController = audioUiController.getController();
                    	
                    	if (!audioController.isWeatherAudioPlay()) {
                    		audioController.startWeatherAudio(new WeatherAudioListener() {
                        		// Filled by setStoredAudioServiceState and handed back to
                        		// restoreCurrent when the weather audio stops.
                        		private Object audioServiceStoreData;

                        		@Override
                    			public void setStoredAudioServiceState(Object data) {
                        			audioServiceStoreData = data;
                    			}
                        		
                    			@Override
                    			public void onFailReceiveWeather() {
                    				DialogUtils.showMessageBox(CarActivity.this, getString(R.string.weather_service_unavalable));								
                    			}
                    			
                    			@Override
                    			public void onFailReceiveLocation() {
                    				DialogUtils.showMessageBox(CarActivity.this, getString(R.string.gps_get_location_problems));								
                    			}
    							
                    			@Override
    							public void onAudioStopped() {
                    				audioController.restoreCurrent(audioServiceStoreData);							
    							}
    							
    							@Override
    							public void onErrorFromService(String errorDescription) {
    								DialogUtils.showMessageBox(CarActivity.this, getString(R.string.weather_incorrect_location));
    							}
    						});
						}
                    } else {                    	
                    	DialogUtils.showMessageBox(CarActivity.this, getString(R.string.gps_get_location_problems));
                    }
                } else {                	
					DialogUtils.showMessageBox(CarActivity.this, getString(R.string.gps_disabled_all_providers));
				}
			} else {
        		DialogUtils.showMessageBox(CarActivity.this, getString(R.string.gps_disallowed));				
			}

            return false;
        }		
    }
    
    
    /**
     * Asks whether to use location and stores the answer in the gps_enabled preference that
     * onDoubleTap reads. The positive button stores false and runs onDialogNo, the negative button
     * stores true and runs onDialogYes, and cancelling acts like the positive button. Either
     * Runnable may be null.
     */
    public void showEnableGPSDialog(final Runnable onDialogYes, final Runnable onDialogNo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.use_your_current_location_message)
        .setPositiveButton(R.string.use_your_current_location_dont_allow_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {				
                preferences.edit().putBoolean("gps_enabled", false).commit();
                
            	if (onDialogNo != null) {
        			onDialogNo.run();
        		}
            }
        }).setNegativeButton(R.string.use_your_current_location_ok_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {				
            	
                preferences.edit().putBoolean("gps_enabled", true).commit();
                
            	if (onDialogYes != null) {
            		onDialogYes.run();
            	}
            }
        }).setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
        	
        	@Override
        	public void onCancel(DialogInterface dialog) {

        		preferences.edit().putBoolean("gps_enabled", false).commit();
            	
        		if (onDialogNo != null) {
        			onDialogNo.run();
        		}
        	}
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

        
    /**
     * The back key and outside taps cannot dismiss this dialog. The positive button opens location
     * settings through locationProvider and shows an error if that returns false. The negative
     * button cancels, which fires the cancel listener that dismisses the dialog.
     */
    public void showGPSSettingsDialog() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setMessage(R.string.gps_disabled_all_providers)
		    .setCancelable(false)
		    .setPositiveButton(R.string.gps_open_settings_button, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int id) {
		        	if (!locationProvider.launchGPSOptions()) {								
		        		DialogUtils.showMessageBox(CarActivity.this, getString(R.string.gps_fail_to_open_settings));								
		        	}
	        	}
		    })
		    .setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int id) {
		             dialog.cancel();
		        }
		    })
		    .setOnCancelListener(new DialogInterface.OnCancelListener() { 
	        	public void onCancel(DialogInterface dialog) {
		        	dialog.dismiss();							    		    	
	        	}
	        });
		dialogBuilder.create().show();
		
    }


}
