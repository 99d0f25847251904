/*
 * Handles callbacks from the stream library path while live radio plays, under CONTEXT_RADIO.
 * Start and stop each send an analytics event, update the UI, and start or stop the helper set
 * through setNielsenHelper. Stop also resets the controller's start sequence.
 */
package com.mirabex.tunekast3.broadcastfilters;

import android.os.Bundle;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.modules.NielsenHelper;
import com.mirabex.tunekast3.utils.GoogleAnalytics;
import com.axhive.logging.LogFactory;

public class MediaServiceRadioFilter extends MediaServiceFilter
{
	/**
	 * Must be set through setNielsenHelper before onStartClib or onStopClib runs, because both
	 * call it without a null check.
	 */
	private NielsenHelper nielsenHelper;

	public MediaServiceRadioFilter(AudioServiceController audioServiceController)
	{
		super(audioServiceController);
	}

	public void setNielsenHelper(NielsenHelper nielsenHelper)
	{
		this.nielsenHelper = nielsenHelper;
	}

	@Override
	public int getFilterContext()
	{
		return AudioServiceController.CONTEXT_RADIO;
	}

	@Override
	public String getName()
	{
		return "RadioFilter";
	}

	@Override
	public boolean onBufferingClib()
	{
		this.audioServiceController.updateUi("com.mirabex.WORLAMAudioUiController.BufferingRadio", null);
		return true;
	}

	@Override
	public boolean onStreamBuffering(int percent)
	{
		Bundle b = null;
		// A negative percent sends the update with a null bundle. For example, 40 is sent as
		// BUFFER_PERCENT 40, while -1 sends no value.
		if (percent >= 0)
		{
			b = new Bundle();
			b.putInt(MediaPlayerService.BUFFER_PERCENT, percent);
		}
		this.audioServiceController.updateUi("com.mirabex.WORLAMAudioUiController.BufferingStreamPercent", b);
		return true;
	}

	@Override
	public boolean onStartClib()
	{
		this.audioServiceController.setStreamInterrupt(false);
		GoogleAnalytics.sendEvent(this.audioServiceController.getAppContext(), "radioOn_android");
		this.audioServiceController.updateUi("com.mirabex.WORLAMAudioUiController.PlayRadio", null);
		this.nielsenHelper.play();
		return true;
	}

	@Override
	public boolean onStopClib(int stoppingContext)
	{
		LogFactory.get().i(AudioServiceController.class, "Stop c_lib");
		// Only context 2 sets the interrupt flag; onStartClib clears it again.
		if (stoppingContext == 2)
		{
			this.audioServiceController.log("stop c_lib, by interupt.");
			this.audioServiceController.setStreamInterrupt(true);
		}

		this.audioServiceController.resetStartSequence();

		GoogleAnalytics.sendEvent(this.audioServiceController.getAppContext(), "radioOff_android");
		this.audioServiceController.updateUi("com.mirabex.WORLAMAudioUiController.PauseRadio", null);
		this.nielsenHelper.stop();

		return true;
	}
}
