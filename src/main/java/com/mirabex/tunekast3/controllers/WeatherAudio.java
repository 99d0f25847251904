package com.mirabex.tunekast3.controllers;

/**
 * The three parts of weather audio, played in order: lead, forecast, pre-roll.
 */
public class WeatherAudio {
	private final String leadAudioUrl;
	private final String forecastAudioUrl;
	private final String preRollAudioUrl;
	private boolean leadAudioStarted;
	private boolean forecastAudioStarted;
	private boolean preRollAudioStarted;
	private boolean leadAudioPlayError;
	private boolean forecastAudioPlayError;

	public WeatherAudio(String leadAudioUrl, String forecastAudioUrl, String preRollAudioUrl) {
		this.leadAudioUrl = leadAudioUrl;
		this.forecastAudioUrl = forecastAudioUrl;
		this.preRollAudioUrl = preRollAudioUrl;
	}

	/**
	 * Marks the first part not yet started as started and gives its URL; null once all have.
	 */
	public String startNextPart() {
		if (!leadAudioStarted) {
			leadAudioStarted = true;
			return leadAudioUrl;
		} else if (!forecastAudioStarted) {
			forecastAudioStarted = true;
			return forecastAudioUrl;
		} else if (!preRollAudioStarted) {
			preRollAudioStarted = true;
			return preRollAudioUrl;
		}
		return null;
	}

	public boolean isLeadAudioStarted() {
		return leadAudioStarted;
	}

	public boolean isForecastAudioStarted() {
		return forecastAudioStarted;
	}

	public boolean isPreRollAudioStarted() {
		return preRollAudioStarted;
	}

	public void setLeadAudioPlayError(boolean leadAudioPlayError) {
		this.leadAudioPlayError = leadAudioPlayError;
	}

	public void setForecastAudioPlayError(boolean forecastAudioPlayError) {
		this.forecastAudioPlayError = forecastAudioPlayError;
	}
}
