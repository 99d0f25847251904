/*
 * Handles media-service callbacks while breaking news audio plays, under CONTEXT_BREAKING_NEWS.
 * Start clears the interrupt flag, shows the playing state and sets the breaking-news flag on
 * AudioServiceController. Stop cancels the periodic UI timer, then either finishes through
 * onBreakingNewsFinishPlaying or calls playBreakingNews again. Pause also finishes through
 * onBreakingNewsFinishPlaying. Resume hands over to runNextPlay, so the controller chooses what
 * plays after a pause.
 */
package com.mirabex.tunekast3.broadcastfilters;

import android.os.SystemClock;

import com.mirabex.tunekast3.controllers.AudioServiceController;

public class MediaServiceBreakingNewsFilter extends MediaServiceFilter
{
	public MediaServiceBreakingNewsFilter(AudioServiceController audioServiceController)
	{
		super(audioServiceController);
	}

	@Override
	public int getFilterContext()
	{
		return AudioServiceController.CONTEXT_BREAKING_NEWS;
	}

	@Override
	public String getName()
	{
		return "BreakingNewsFilter";
	}

	@Override
	public boolean onBufferingNative()
	{
		// As in the ad filter, buffering is shown only while non-radio audio plays, and false is
		// returned otherwise.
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
		this.audioServiceController.setStreamInterrupt(false);
		this.audioServiceController.log("Start native: breaking news");
		this.audioServiceController.updateUi("com.mirabex.WORLAMAudioUiController.PlayRadio", null);
		this.audioServiceController.setBreakingNewsPlaying(true);
		return true;
	}

	@Override
	public boolean onStopNative(int stoppingContext, int position)
	{
		this.audioServiceController.log("Stop breaking news");
		// Stops that arrive when the state controller is not processing breaking news only log, so
		// none of the timer, UI or playback calls below run for them.
		if (this.audioServiceController.getStateController().isProcessingBreakingNews())
		{
			this.audioServiceController.log("Stopping news....");
			// Contexts 2 and 0 finish the news with the paused UI, and context 2 also sets the
			// interrupt flag. Contexts 1 and 3 call playBreakingNews instead of finishing.
			if (stoppingContext == 2)
			{
				this.audioServiceController.log("Stop news by interupt");
				// Each handled context cancels the periodic UI update timer before playback moves
				// on.
				this.audioServiceController.stopTimerForPeriodicallyBreakingNewsUIUpdate();
				this.audioServiceController.setStreamInterrupt(true);
				this.audioServiceController.updateUi("com.mirabex.WORLAMAudioUiController.PauseRadio", null);
				this.audioServiceController.setBreakingNewsPlaying(true);
				this.audioServiceController.onBreakingNewsFinishPlaying(SystemClock.elapsedRealtime(), false, false);
			}
			else if (stoppingContext == 0)
			{
				this.audioServiceController.log("Stop news by User");
				this.audioServiceController.stopTimerForPeriodicallyBreakingNewsUIUpdate();
				this.audioServiceController.updateUi("com.mirabex.WORLAMAudioUiController.PauseRadio", null);
				this.audioServiceController.setBreakingNewsPlaying(true);
				this.audioServiceController.onBreakingNewsFinishPlaying(SystemClock.elapsedRealtime(), false, false);
			}
			else if (stoppingContext == 1)
			{
				this.audioServiceController.log("Stop news by end");
				this.audioServiceController.stopTimerForPeriodicallyBreakingNewsUIUpdate();
				this.audioServiceController.setBreakingNewsPlaying(true);
				this.audioServiceController.playBreakingNews();
			}
			else if (stoppingContext == 3)
			{
				this.audioServiceController.log("Stop news by error - play");
				this.audioServiceController.stopTimerForPeriodicallyBreakingNewsUIUpdate();
				this.audioServiceController.playBreakingNews();
			}
			else
			{
				this.audioServiceController.log("Stop news, stop context - unknown");
			}
		}
		else
		{
			this.audioServiceController.log("Stop breaking news, beacuse finished");
		}
		return true;
	}

	@Override
	public boolean onPauseNative(int position)
	{
		this.audioServiceController.log("Paused breaking news - call finished");
		this.audioServiceController.updateUi("com.mirabex.WORLAMAudioUiController.PauseRadio", null);
		// Pause finishes the news the same way as a user stop, but it does not cancel the UI timer
		// or touch the breaking-news flag.
		this.audioServiceController.onBreakingNewsFinishPlaying(SystemClock.elapsedRealtime(), false, false);
		return true;
	}

	@Override
	public boolean onResumeNative()
	{
		this.audioServiceController.log("Resume: breaking news - call next");
		this.audioServiceController.runNextPlay();
		return true;
	}
}
