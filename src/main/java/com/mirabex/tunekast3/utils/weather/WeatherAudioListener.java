package com.mirabex.tunekast3.utils.weather;

/**
 * Hears how weather audio goes: its failures, its end, and the audio state kept to restore after.
 */
public interface WeatherAudioListener {
	void setStoredAudioServiceState(Object data);

	void onFailReceiveWeather();

	void onFailReceiveLocation();

	void onAudioStopped();

	void onErrorFromService(String errorDescription);
}
