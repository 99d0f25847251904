package com.mirabex.tunekast3.controllers;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceAdBeforeStreamFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceAlarmIntroFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceBreakingNewsFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceEpisodeFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceRadioFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceWeatherAudioFilter;
import com.mirabex.tunekast3.location.LocationHelper;
import com.mirabex.tunekast3.location.LocationPair;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.NielsenHelper;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.weather.WeatherAudioListener;

import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Drives the media service and hands each of its events to the filter of the current filter
 * context: 0 radio stream, 1 episode, 2 audio ad before the stream, 4 breaking news, 6 weather
 * audio, 7 alarm intro. Starting a source stops the one playing as interrupted (context 2).
 */
@Singleton
public class AudioServiceController implements MediaPlayerService.Listener {
	public static final int CONTEXT_RADIO = 0;
	public static final int CONTEXT_EPISODE = 1;
	public static final int CONTEXT_AD_BEFORE_STREAM = 2;
	public static final int CONTEXT_BREAKING_NEWS = 4;
	public static final int CONTEXT_WEATHER_AUDIO = 6;
	public static final int CONTEXT_ALARM_INTRO = 7;

	private static final int STOPPING_CONTEXT_USER = 0;
	private static final int STOPPING_CONTEXT_INTERRUPT = 2;

	// the steps of the radio's start sequence
	private static final int STEP_AD = 0;
	private static final int STEP_BREAKING_NEWS = 1;
	private static final int STEP_STREAM = 2;

	@Inject
	private StorageDAO storageDAO;
	@Inject
	private NielsenHelper nielsenHelper;

	private Context appContext;
	private Handler handler;
	private MediaPlayerService mediaService;
	private final Map<Integer, MediaServiceFilter> filters = new HashMap<Integer, MediaServiceFilter>();
	private final List<Runnable> onReady = new ArrayList<Runnable>();
	private int currentContext = CONTEXT_RADIO;
	private String currentUiState;
	private StationProfile stationProfile;

	private final StartSequenceState stateController = new StartSequenceState();
	private int nextStep = STEP_AD;
	private int breakingNewsIndex;
	private boolean breakingNewsPlaying;
	private Timer breakingNewsUiTimer;
	private boolean streamInterrupt;

	private EpisodeInfo episodeInfo = new EpisodeInfo(null, null, null, 0);
	private EpisodeInfo previousEpisodeInfo = episodeInfo;

	private String alarmPath;
	private Runnable alarmCompletion;
	private float alarmVolume = 1f;

	private WeatherAudio weatherAudio;
	private WeatherAudioListener weatherAudioListener;

	/**
	 * The parameter is the station profile whose stream, ad and breaking news the radio plays.
	 */
	public void configure(Context context, Object param) {
		stationProfile = (StationProfile) param;
	}

	public void initialize(Context context, int mode) {
		appContext = context.getApplicationContext();
		handler = new Handler(Looper.getMainLooper());
		mediaService = new MediaPlayerService(this);

		MediaServiceRadioFilter radioFilter = new MediaServiceRadioFilter(this);
		radioFilter.setNielsenHelper(nielsenHelper);
		addFilter(radioFilter);
		addFilter(new MediaServiceEpisodeFilter(this));
		addFilter(new MediaServiceAdBeforeStreamFilter(this));
		addFilter(new MediaServiceBreakingNewsFilter(this));
		addFilter(new MediaServiceWeatherAudioFilter(this));
		addFilter(new MediaServiceAlarmIntroFilter(this));
		log("Media service initialized, mode " + mode);

		for (Runnable runnable : onReady) {
			runnable.run();
		}
		onReady.clear();
	}

	private void addFilter(MediaServiceFilter filter) {
		filters.put(filter.getFilterContext(), filter);
	}

	public void dispose() {
		if (mediaService != null) {
			mediaService.stop(STOPPING_CONTEXT_USER);
			mediaService = null;
		}
		stopTimerForPeriodicallyBreakingNewsUIUpdate();
		filters.clear();
	}

	public boolean getRawIsMediaServiceAvailable() {
		return mediaService != null;
	}

	/**
	 * Runs the runnable on the handler once the media service is ready.
	 */
	public void isReadyAsync(final Runnable runnable, final Handler runHandler) {
		Runnable post = new Runnable() {
			@Override
			public void run() {
				runHandler.post(runnable);
			}
		};
		if (mediaService != null) {
			post.run();
		} else {
			onReady.add(post);
		}
	}

	public MediaPlayerService getMediaServiceFacade() {
		return mediaService;
	}

	public int getRawAudioServiceState() {
		return mediaService.getState();
	}

	public int getRawAudioServiceContext() {
		return currentContext;
	}

	public Context getAppContext() {
		return appContext;
	}

	public void log(String text) {
		LogFactory.get().i(AudioServiceController.class, text);
	}

	/**
	 * Broadcasts the action with the extras to the app, and keeps it as the current UI state.
	 */
	public void updateUi(String action, Bundle extras) {
		currentUiState = action;
		Intent intent = new Intent(action);
		if (extras != null) {
			intent.putExtras(extras);
		}
		appContext.sendBroadcast(intent);
	}

	public String getCurrentUiState() {
		return currentUiState;
	}

	private void play(int filterContext, String url, boolean stream, int position, boolean looping) {
		// A filter may start its next part when it hears of the interrupt; that is stopped too.
		while (mediaService.getState() != MediaPlayerService.STATE_STOPPED) {
			mediaService.stop(STOPPING_CONTEXT_INTERRUPT);
		}
		currentContext = filterContext;
		mediaService.play(url, stream, position, looping);
	}

	private boolean isPlaying() {
		int state = mediaService.getState();
		return state == MediaPlayerService.STATE_PLAYING || state == MediaPlayerService.STATE_BUFFERING;
	}

	// media service events, each handed to the filter of the current context

	private void report(MediaServiceFilter filter, boolean handled, String event) {
		if (!handled) {
			log(filter.getName() + " did not handle " + event);
		}
	}

	@Override
	public void onBuffering() {
		MediaServiceFilter filter = filters.get(currentContext);
		report(filter, mediaService.isStream() ? filter.onBufferingClib() : filter.onBufferingNative(), "buffering");
	}

	@Override
	public void onBufferingPercent(int percent) {
		MediaServiceFilter filter = filters.get(currentContext);
		report(filter, mediaService.isStream() ? filter.onStreamBuffering(percent) : filter.onBufferingPercentNative(percent), "buffering percent");
	}

	@Override
	public void onStart() {
		MediaServiceFilter filter = filters.get(currentContext);
		report(filter, mediaService.isStream() ? filter.onStartClib() : filter.onStartNative(), "start");
	}

	@Override
	public void onPause(int position) {
		MediaServiceFilter filter = filters.get(currentContext);
		report(filter, filter.onPauseNative(position), "pause");
	}

	@Override
	public void onResume() {
		MediaServiceFilter filter = filters.get(currentContext);
		report(filter, filter.onResumeNative(), "resume");
	}

	@Override
	public void onStop(int stoppingContext, int position) {
		MediaServiceFilter filter = filters.get(currentContext);
		report(filter, mediaService.isStream() ? filter.onStopClib(stoppingContext) : filter.onStopNative(stoppingContext, position), "stop");
	}

	// radio

	/**
	 * Runs the start sequence: the station's audio ad, then its breaking news, then the stream.
	 */
	public void playRadio() {
		resetStartSequence();
		runNextPlay();
	}

	/**
	 * Plays the next step of the start sequence; a step the station has nothing for is skipped.
	 */
	public void runNextPlay() {
		switch (nextStep) {
		case STEP_AD:
			nextStep = STEP_BREAKING_NEWS;
			if (!TextUtils.isEmpty(stationProfile.getAdAudioUrl())) {
				stateController.setProcessingPreRollAudio(true);
				stateController.setAudioAdPlayed(true);
				play(CONTEXT_AD_BEFORE_STREAM, stationProfile.getAdAudioUrl(), false, 0, false);
				break;
			}
			// no ad: go on to the breaking news
		case STEP_BREAKING_NEWS:
			nextStep = STEP_STREAM;
			if (!stationProfile.getBreakingNewsUrls().isEmpty()) {
				breakingNewsIndex = 0;
				playBreakingNews();
				break;
			}
			// no news: go on to the stream
		default:
			play(CONTEXT_RADIO, stationProfile.getStreamUrl(), true, 0, false);
		}
	}

	public void resetStartSequence() {
		nextStep = STEP_AD;
	}

	public StartSequenceState getStateController() {
		return stateController;
	}

	public void onPreRollAudioFinished(long time, boolean audioAdPlayed, boolean playNext) {
		log("Pre-roll audio finished at " + time);
		stateController.setProcessingPreRollAudio(false);
		stateController.setAudioAdPlayed(audioAdPlayed);
		if (playNext) {
			runNextPlay();
		}
	}

	/**
	 * Plays the station's next breaking news item; after the last one the news is finished and the
	 * sequence goes on.
	 */
	public void playBreakingNews() {
		List<String> news = stationProfile.getBreakingNewsUrls();
		if (breakingNewsIndex < news.size()) {
			stateController.setProcessingBreakingNews(true);
			breakingNewsPlaying = true;
			startTimerForPeriodicallyBreakingNewsUIUpdate();
			play(CONTEXT_BREAKING_NEWS, news.get(breakingNewsIndex++), false, 0, false);
		} else {
			onBreakingNewsFinishPlaying(SystemClock.elapsedRealtime(), false, true);
		}
	}

	public void setBreakingNewsPlaying(boolean breakingNewsPlaying) {
		this.breakingNewsPlaying = breakingNewsPlaying;
	}

	public void onBreakingNewsFinishPlaying(long time, boolean breakingNewsPlaying, boolean playNext) {
		log("Breaking news finished at " + time);
		stopTimerForPeriodicallyBreakingNewsUIUpdate();
		stateController.setProcessingBreakingNews(false);
		this.breakingNewsPlaying = breakingNewsPlaying;
		if (playNext) {
			runNextPlay();
		}
	}

	/**
	 * While breaking news plays, the radio views are brought back to the play state once a second
	 * when another state has replaced it.
	 */
	private void startTimerForPeriodicallyBreakingNewsUIUpdate() {
		stopTimerForPeriodicallyBreakingNewsUIUpdate();
		breakingNewsUiTimer = new Timer("BreakingNewsUiTimer");
		breakingNewsUiTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (breakingNewsPlaying && !AudioUiController.PLAY_RADIO.equals(currentUiState)) {
							updateUi(AudioUiController.PLAY_RADIO, null);
						}
					}
				});
			}
		}, 1000, 1000);
	}

	public void stopTimerForPeriodicallyBreakingNewsUIUpdate() {
		if (breakingNewsUiTimer != null) {
			breakingNewsUiTimer.cancel();
			breakingNewsUiTimer = null;
		}
	}

	/**
	 * Stops the stream, or the ad or news before it, as the user's stop.
	 */
	public void pauseRadio() {
		if (isRadioPlaying()) {
			mediaService.stop(STOPPING_CONTEXT_USER);
		}
	}

	/**
	 * True while the start sequence or the stream plays or buffers.
	 */
	public boolean isRadioPlaying() {
		boolean radioContext = currentContext == CONTEXT_RADIO || currentContext == CONTEXT_AD_BEFORE_STREAM
				|| currentContext == CONTEXT_BREAKING_NEWS;
		return radioContext && isPlaying();
	}

	public boolean isRadioStopped() {
		return !isRadioPlaying();
	}

	public boolean isBuffering() {
		return mediaService.getState() == MediaPlayerService.STATE_BUFFERING;
	}

	/**
	 * True while the ad or the breaking news of the start sequence plays.
	 */
	public boolean isPlayingNotRadio() {
		return stateController.isAudioAdPlayed() || breakingNewsPlaying;
	}

	public void setStreamInterrupt(boolean streamInterrupt) {
		this.streamInterrupt = streamInterrupt;
	}

	public boolean isStreamInterrupt() {
		return streamInterrupt;
	}

	/**
	 * True when another source of the app stopped the radio and it has not played since.
	 */
	public boolean isRadioInterrupted() {
		return streamInterrupt && isRadioStopped();
	}

	public String getCurrentServiceUrl() {
		return mediaService.getUrl();
	}

	// episode

	/**
	 * Makes the given episode the current one; a pre-roll URL makes its pre-roll play first.
	 */
	public void changeEpisodeUrl(String episodeId, String episodeAudioUrl, String preroll) {
		previousEpisodeInfo = episodeInfo;
		episodeInfo = new EpisodeInfo(episodeId, episodeAudioUrl, preroll, TextUtils.isEmpty(preroll) ? 5 : 4);
	}

	public EpisodeInfo getEpisodeInfo() {
		return episodeInfo;
	}

	public EpisodeInfo getPreviousEpisodeInfo() {
		return previousEpisodeInfo;
	}

	/**
	 * Resumes the paused episode; otherwise plays the pre-roll while it is requested, else the
	 * episode from its saved position.
	 */
	public void playEpisode() {
		if (currentContext == CONTEXT_EPISODE && mediaService.getState() == MediaPlayerService.STATE_PAUSED && isEpisodeSame()) {
			mediaService.resume();
			return;
		}
		mediaService.setEpisodeAudioUrl(episodeInfo.getAudioUrl());
		if (episodeInfo.getPrerollRequest() == 4) {
			play(CONTEXT_EPISODE, episodeInfo.getPrerollUrl(), false, 0, false);
		} else {
			Integer position = (Integer) storageDAO.restoreDataWithParam(Integer.class, episodeInfo.getAudioUrl());
			play(CONTEXT_EPISODE, episodeInfo.getAudioUrl(), false, position == null ? 0 : position, false);
		}
	}

	public void pauseEpisode() {
		if (currentContext == CONTEXT_EPISODE) {
			mediaService.pause();
		}
	}

	public void stopEpisode() {
		if (currentContext == CONTEXT_EPISODE) {
			mediaService.stop(STOPPING_CONTEXT_USER);
		}
	}

	public void seekPlayingPosition(int position) {
		if (currentContext == CONTEXT_EPISODE) {
			mediaService.seekTo(position);
		}
	}

	public int getEpisodePosition() {
		return currentContext == CONTEXT_EPISODE ? mediaService.getPosition() : 0;
	}

	public int getEpisodeDuration() {
		return currentContext == CONTEXT_EPISODE ? mediaService.getDuration() : 0;
	}

	public boolean isEpisodePlaying() {
		return currentContext == CONTEXT_EPISODE && isPlaying();
	}

	public boolean isEpisodeStopped() {
		return currentContext != CONTEXT_EPISODE || mediaService.getState() == MediaPlayerService.STATE_STOPPED;
	}

	/**
	 * True when the service has the current episode's audio loaded.
	 */
	public boolean isEpisodeSame() {
		String url = episodeInfo.getAudioUrl();
		return !TextUtils.isEmpty(url) && url.equalsIgnoreCase(mediaService.getEpisodeAudioUrl());
	}

	public boolean isEpisodeAdComplete() {
		return episodeInfo.getPrerollRequest() != 4;
	}

	/**
	 * Keeps the position of the audio that was playing, for its next play.
	 */
	public void saveLastEpisodePosition(int position) {
		storageDAO.storeDataWithParam(Integer.valueOf(position), mediaService.getUrl());
	}

	// volume of the music stream

	private AudioManager getAudioManager() {
		return (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
	}

	public int getVolume() {
		return getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	public int getMaxVolume() {
		return getAudioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	public void setVolume(int volume) {
		getAudioManager().setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
	}

	public int getVolumePercent() {
		return getVolume() * 100 / getMaxVolume();
	}

	// alarm

	/**
	 * Takes the alarm sound from the app's assets or from a file; completion runs after the intro.
	 */
	public void prepareAlarm(String file, boolean fromAssets, Runnable completion) {
		alarmCompletion = completion;
		alarmPath = file;
		if (fromAssets) {
			File copy = new File(appContext.getCacheDir(), file);
			try (InputStream in = appContext.getAssets().open(file)) {
				Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
				alarmPath = copy.getPath();
			} catch (Exception ex) {
				LogFactory.get().e(AudioServiceController.class, "Cannot read alarm asset " + file, ex);
			}
		}
	}

	public void setAlarmVolume(float volume) {
		alarmVolume = volume;
		if (currentContext == CONTEXT_ALARM_INTRO) {
			mediaService.setVolume(volume);
		}
	}

	public void playAlarmOnce() {
		playAlarm(false);
	}

	public void playAlarmLoop() {
		playAlarm(true);
	}

	private void playAlarm(boolean looping) {
		play(CONTEXT_ALARM_INTRO, alarmPath, false, 0, looping);
		mediaService.setVolume(alarmVolume);
	}

	public void stopPlayAlarm() {
		if (currentContext == CONTEXT_ALARM_INTRO) {
			mediaService.stop(STOPPING_CONTEXT_USER);
		}
	}

	/**
	 * Stops the alarm and forgets its sound and completion.
	 */
	public void shutdownAlarm() {
		stopPlayAlarm();
		alarmPath = null;
		alarmCompletion = null;
	}

	/**
	 * The alarm intro is over, played or failed: the completion given to prepareAlarm runs.
	 */
	public void continueAlarmIntro(boolean error) {
		log(error ? "Alarm intro failed" : "Alarm intro finished");
		if (alarmCompletion != null) {
			handler.post(alarmCompletion);
		}
	}

	// weather audio

	/**
	 * Asks the weather service for the phone's last location, then plays lead, forecast and
	 * pre-roll. The listener keeps what played before, to restore it at the end.
	 */
	public void startWeatherAudio(final WeatherAudioListener listener) {
		weatherAudioListener = listener;
		final LocationPair location = new LocationHelper(appContext).getLatestLocationPair();
		if (location == null) {
			listener.onFailReceiveLocation();
			return;
		}
		final String address = appContext.getString(R.string.weather_service_url) + "?lat=" + location.getLatitude()
				+ "&lon=" + location.getLongitude();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final JSONObject answer;
				try (InputStream in = new URL(address).openStream()) {
					answer = new JSONObject(MirabexAppUtils.readText(in));
				} catch (Exception ex) {
					LogFactory.get().e(AudioServiceController.class, "No answer from the weather service", ex);
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onFailReceiveWeather();
						}
					});
					return;
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (answer.has("error")) {
							listener.onErrorFromService(answer.optString("error"));
						} else {
							weatherAudio = new WeatherAudio(answer.optString("lead"), answer.optString("forecast"), answer.optString("preroll"));
							listener.setStoredAudioServiceState(isRadioPlaying() ? Integer.valueOf(CONTEXT_RADIO)
									: isEpisodePlaying() ? Integer.valueOf(CONTEXT_EPISODE) : null);
							continuePlayAudioWeather();
						}
					}
				});
			}
		}, "WeatherRequest").start();
	}

	public void continuePlayAudioWeather() {
		String url = weatherAudio.startNextPart();
		if (url != null) {
			play(CONTEXT_WEATHER_AUDIO, url, false, 0, false);
		}
	}

	public WeatherAudio getWeatherAudio() {
		return weatherAudio;
	}

	public WeatherAudioListener getWeatherAudioListener() {
		return weatherAudioListener;
	}

	public boolean isWeatherAudioPlay() {
		return currentContext == CONTEXT_WEATHER_AUDIO && mediaService.getState() != MediaPlayerService.STATE_STOPPED;
	}

	/**
	 * Plays again what played before weather audio: the radio or the episode, from the state that
	 * was handed to the listener.
	 */
	public void restoreCurrent(Object data) {
		if (Integer.valueOf(CONTEXT_RADIO).equals(data)) {
			playRadio();
		} else if (Integer.valueOf(CONTEXT_EPISODE).equals(data)) {
			playEpisode();
		}
	}
}
