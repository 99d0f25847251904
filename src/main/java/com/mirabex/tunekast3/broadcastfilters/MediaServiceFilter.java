package com.mirabex.tunekast3.broadcastfilters;

import com.mirabex.tunekast3.controllers.AudioServiceController;

/**
 * Handles the player's events for one filter context. "Clib" events come from the radio stream,
 * "native" events from audio files. Each returns whether the filter handled it; those a filter
 * does not override are not handled.
 */
public abstract class MediaServiceFilter
{
	protected final AudioServiceController audioServiceController;

	public MediaServiceFilter(AudioServiceController audioServiceController)
	{
		this.audioServiceController = audioServiceController;
	}

	public abstract int getFilterContext();

	public abstract String getName();

	public boolean onBufferingClib()
	{
		return false;
	}

	public boolean onStreamBuffering(int percent)
	{
		return false;
	}

	public boolean onStartClib()
	{
		return false;
	}

	public boolean onStopClib(int stoppingContext)
	{
		return false;
	}

	public boolean onBufferingNative()
	{
		return false;
	}

	public boolean onBufferingPercentNative(int percent)
	{
		return false;
	}

	public boolean onStartNative()
	{
		return false;
	}

	public boolean onStopNative(int stoppingContext, int trackPositionInMilliseconds)
	{
		return false;
	}

	public boolean onPauseNative(int position)
	{
		return false;
	}

	public boolean onResumeNative()
	{
		return false;
	}
}
