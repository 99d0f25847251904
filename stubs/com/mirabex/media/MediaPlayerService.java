package com.mirabex.media;

import android.media.MediaPlayer;

/**
 * Stand-in for the outside media library that plays the radio stream and audio files. It plays one
 * source at a time over android.media.MediaPlayer and reports to its listener: buffering, buffering
 * percent, start, pause, resume and stop (with the stopping context: 0 by the user, 1 at the end,
 * 2 interrupted, 3 error).
 */
public class MediaPlayerService {
	public static final String BUFFER_PERCENT = "BUFFER_PERCENT";

	public static final int STATE_STOPPED = 0;
	public static final int STATE_PLAYING = 1;
	public static final int STATE_BUFFERING = 2;
	public static final int STATE_PAUSED = 3;

	public interface Listener {
		void onBuffering();

		void onBufferingPercent(int percent);

		void onStart();

		void onPause(int position);

		void onResume();

		void onStop(int stoppingContext, int position);
	}

	private final Listener listener;
	private MediaPlayer player;
	private int state = STATE_STOPPED;
	private String url;
	private boolean stream;
	private String episodeAudioUrl = "";

	public MediaPlayerService(Listener listener) {
		this.listener = listener;
	}

	/**
	 * Starts the source at url from startPosition; a stream is the radio, anything else a file.
	 */
	public void play(String url, boolean stream, final int startPosition, boolean looping) {
		this.url = url;
		this.stream = stream;
		final MediaPlayer mediaPlayer = new MediaPlayer();
		player = mediaPlayer;
		mediaPlayer.setLooping(looping);
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				if (startPosition > 0) {
					mp.seekTo(startPosition);
				}
				mp.start();
				state = STATE_PLAYING;
				listener.onStart();
			}
		});
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				stop(1);
			}
		});
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				stop(3);
				return true;
			}
		});
		mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				listener.onBufferingPercent(percent);
			}
		});
		state = STATE_BUFFERING;
		listener.onBuffering();
		try {
			mediaPlayer.setDataSource(url);
			mediaPlayer.prepareAsync();
		} catch (Exception ex) {
			com.axhive.logging.LogFactory.get().e(MediaPlayerService.class, "Cannot play " + url, ex);
			stop(3);
		}
	}

	public void pause() {
		if (state == STATE_PLAYING) {
			player.pause();
			state = STATE_PAUSED;
			listener.onPause(getPosition());
		}
	}

	public void resume() {
		if (state == STATE_PAUSED) {
			player.start();
			state = STATE_PLAYING;
			listener.onResume();
		}
	}

	/**
	 * Stops and releases the source, then reports the stop with its context and last position.
	 */
	public void stop(int stoppingContext) {
		if (state != STATE_STOPPED) {
			int position = getPosition();
			state = STATE_STOPPED;
			player.release();
			listener.onStop(stoppingContext, position);
		}
	}

	public void seekTo(int position) {
		if (state == STATE_PLAYING || state == STATE_PAUSED) {
			player.seekTo(position);
		}
	}

	/**
	 * The position in milliseconds; 0 until the source has started.
	 */
	public int getPosition() {
		return state == STATE_PLAYING || state == STATE_PAUSED ? player.getCurrentPosition() : 0;
	}

	public int getDuration() {
		return state == STATE_PLAYING || state == STATE_PAUSED ? player.getDuration() : 0;
	}

	public void setVolume(float volume) {
		if (state != STATE_STOPPED) {
			player.setVolume(volume, volume);
		}
	}

	public int getState() {
		return state;
	}

	public boolean isStream() {
		return stream;
	}

	/**
	 * The address of the source last played.
	 */
	public String getUrl() {
		return url;
	}

	public String getEpisodeAudioUrl() {
		return episodeAudioUrl;
	}

	public void setEpisodeAudioUrl(String episodeAudioUrl) {
		this.episodeAudioUrl = episodeAudioUrl;
	}
}
