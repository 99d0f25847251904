/*
 * Handles media-service callbacks while weather audio plays, under CONTEXT_WEATHER_AUDIO. Progress
 * is read from the controller's weather audio flags for the lead, forecast and pre-roll parts. On
 * each stop the filter either calls continuePlayAudioWeather or tells the weather listener that
 * audio stopped. Start, buffering, pause and resume only show the paused-radio UI.
 */
package com.mirabex.tunekast3.broadcastfilters;

import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.axhive.logging.LogFactory;

public class MediaServiceWeatherAudioFilter extends MediaServiceFilter
{
	public MediaServiceWeatherAudioFilter(AudioServiceController audioServiceController)
	{
		super(audioServiceController);
	}

	@Override
	public int getFilterContext()
	{
		return AudioServiceController.CONTEXT_WEATHER_AUDIO;
	}

	@Override
	public String getName()
	{
		return "WeatherAudioFilter";
	}

	@Override
	public boolean onStopNative(int stoppingContext, int trackPositionInMilliseconds)
	{
		boolean result = false;
		// Context 0 returns true after logging, before the weather data is read, so it needs no
		// weather data and is handled even when getWeatherAudio is null.
		if (stoppingContext == 0)
		{
			result = true;
			LogFactory.get().e(AudioServiceController.class, "Audio weather stopped");
		}
		else if (this.audioServiceController.getWeatherAudio() != null)
		{
			if (this.audioServiceController.getWeatherAudio().isLeadAudioStarted())
			{
				// Once lead audio has started, the forecast flag picks the branch. Before the
				// forecast starts, any stop continues, and context 3 first records a lead error.
				// After it starts, context 1 continues unless pre-roll audio has also started, and
				// any other context ends the audio, with context 3 first recording a forecast
				// error.
				if (this.audioServiceController.getWeatherAudio().isForecastAudioStarted())
				{
					if (stoppingContext == 1)
					{
						if (this.audioServiceController.getWeatherAudio().isPreRollAudioStarted())
						{
							if (this.audioServiceController.getWeatherAudioListener() != null)
							{
								this.audioServiceController.getWeatherAudioListener().onAudioStopped();
								// In each place the audio ends, the stored service state is
								// cleared right after the listener is told of the stop.
								this.audioServiceController.getWeatherAudioListener().setStoredAudioServiceState(null);
							}
							result = true;
						}
						else
						{
							this.audioServiceController.continuePlayAudioWeather();
							result = true;
						}
					}
					else
					{
						if (stoppingContext == 3)
						{
							this.audioServiceController.getWeatherAudio().setForecastAudioPlayError(true);
						}
						if (this.audioServiceController.getWeatherAudioListener() != null)
						{
							this.audioServiceController.getWeatherAudioListener().onAudioStopped();
							this.audioServiceController.getWeatherAudioListener().setStoredAudioServiceState(null);
						}
						result = true;
					}
				}
				else
				{
					if (stoppingContext == 3)
					{
						this.audioServiceController.getWeatherAudio().setLeadAudioPlayError(true);
					}
					this.audioServiceController.continuePlayAudioWeather();
					result = true;
				}
			}
			else
			{
				// This case returns false, as does the case where the weather data is null.
				LogFactory.get().e(AudioServiceController.class, "Incorrect audio weather state");
			}
		}
		else
		{
			LogFactory.get().e(AudioServiceController.class, "Can`t start weather audio, data is null");
		}

		return result;
	}

	@Override
	public boolean onBufferingNative()
	{
		this.audioServiceController.updateUi("com.mirabex.WORLAMAudioUiController.PauseRadio", null);
		return true;
	}

	@Override
	public boolean onStartNative()
	{
		this.audioServiceController.log("Start Weather audio");
		this.audioServiceController.updateUi("com.mirabex.WORLAMAudioUiController.PauseRadio", null);
		return true;
	}

	@Override
	public boolean onPauseNative(int position)
	{
		this.audioServiceController.log("Paused Weather audio");
		this.audioServiceController.updateUi("com.mirabex.WORLAMAudioUiController.PauseRadio", null);
		return true;
	}

	@Override
	public boolean onResumeNative()
	{
		this.audioServiceController.log("Resume: Weather audio");
		this.audioServiceController.updateUi("com.mirabex.WORLAMAudioUiController.PauseRadio", null);
		return true;
	}
}
