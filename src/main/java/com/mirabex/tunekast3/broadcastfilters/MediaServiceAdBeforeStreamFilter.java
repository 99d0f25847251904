/*
 * Handles media-service callbacks while an ad plays ahead of the stream, under the filter context
 * CONTEXT_AD_BEFORE_STREAM. Each callback goes to the shared AudioServiceController. Start,
 * buffering and pause push UI action strings. Stop and pause hand control back through
 * onPreRollAudioFinished, and resume hands it back through runNextPlay. The controller's interrupt
 * flag is cleared on start and set when a stop arrives with context 2, so later controller code
 * can tell the ad was cut off.
 */
package com.mirabex.tunekast3.broadcastfilters;

import android.os.SystemClock;

import com.mirabex.tunekast3.controllers.AudioServiceController;

public class MediaServiceAdBeforeStreamFilter extends MediaServiceFilter {
	public MediaServiceAdBeforeStreamFilter(AudioServiceController audioServiceController)
	{
		super(audioServiceController);
	}

	@Override
	public int getFilterContext()
	{
		return AudioServiceController.CONTEXT_AD_BEFORE_STREAM;
	}

	@Override
	public String getName()
	{
		return "AdBeforeStreamFilter";
	}

	@Override
	public boolean onBufferingNative()
	{
		// Buffering is reported only while the controller says non-radio audio is playing;
		// otherwise nothing is shown and false is returned.
		boolean result = false;
		if (this.audioServiceController.isPlayingNotRadio())
		{
			this.audioServiceController.updateUi("com.mirabex.WORLAMAudioUiController.BufferingRadio", null);
			result = true;
		}
		return result;
	}

	@Override
	public boolean onStartNative()
	{
		// Clearing the interrupt flag first keeps a flag left over from an earlier interrupted run
		// from carrying into this play.
		this.audioServiceController.setStreamInterrupt(false);
		this.audioServiceController.log("Start native: ad before stream");
		this.audioServiceController.updateUi("com.mirabex.WORLAMAudioUiController.PlayRadio", null);
		return true;
	}

	@Override
	public boolean onStopNative(int stoppingContext, int position)
	{
		this.audioServiceController.log("Stop ad before stream");
		// Stops that arrive when no pre-roll is being processed only log, so
		// onPreRollAudioFinished does not run for them.
		if (this.audioServiceController.getStateController().isProcessingPreRollAudio())
		{
			// The ad is marked as not played for every stop context in this branch, before the
			// context decides how to finish.
			this.audioServiceController.getStateController().setAudioAdPlayed(false);
			this.audioServiceController.log("Stopping Ad Audio....");

			// Contexts 2 (logged as interrupt) and 0 (user) show the paused UI and pass false as
			// the last argument. Contexts 1 (end) and 3 (error) leave the UI alone and pass true.
			// Only context 2 also sets the interrupt flag.
			if (stoppingContext == 2)
			{
				this.audioServiceController.log("Ad Audio Stop by interupt");
				this.audioServiceController.setStreamInterrupt(true);
				this.audioServiceController.updateUi("com.mirabex.WORLAMAudioUiController.PauseRadio", null);
				this.audioServiceController.onPreRollAudioFinished(SystemClock.elapsedRealtime(), false, false);
			}
			else if (stoppingContext == 0)
			{
				this.audioServiceController.log("Ad Audio Stop by user");
				this.audioServiceController.updateUi("com.mirabex.WORLAMAudioUiController.PauseRadio", null);
				this.audioServiceController.onPreRollAudioFinished(SystemClock.elapsedRealtime(), false, false);
			}
			else if (stoppingContext == 1)
			{
				this.audioServiceController.log("Ad Audio Stop by end");
				this.audioServiceController.onPreRollAudioFinished(SystemClock.elapsedRealtime(), false, true);
			}
			else if (stoppingContext == 3)
			{
				this.audioServiceController.log("Ad Audio Stop by error");
				this.audioServiceController.onPreRollAudioFinished(SystemClock.elapsedRealtime(), false, true);
			}
			else
			{
				this.audioServiceController.log("Stop preRoll, stop context - unknown");
			}
		}
		else
		{
			this.audioServiceController.log("Stop preRoll, beacuse finished or Not started");
		}
		return true;
	}

	@Override
	public boolean onPauseNative(int position)
	{
		this.audioServiceController.log("Paused ad before strea - call finished");
		this.audioServiceController.updateUi("com.mirabex.WORLAMAudioUiController.PauseRadio", null);
		// A pause ends the ad the same way as a user stop, with the current elapsed time and both
		// flags false.
		this.audioServiceController.onPreRollAudioFinished(SystemClock.elapsedRealtime(), false, false);
		return true;
	}

	@Override
	public boolean onResumeNative()
	{
		this.audioServiceController.log("Resume: ad before stream - call next");
		this.audioServiceController.runNextPlay();
		return true;
	}

}
