/*
 * Drives the on-screen controls for a live radio stream and for episode playback. User taps go to
 * the injected AudioServiceController, and every registered player view is redrawn from broadcasts
 * the media service sends. initialize registers the broadcast receiver and starts a volume poll,
 * and dispose undoes both and stops the episode timers, so the two calls must come in pairs. Views
 * are kept in two maps keyed by their root ViewGroup, and each update method walks every container
 * in its map, so one broadcast redraws every attached player. Timer tasks post their work through
 * handlerWrapper onto the main looper so that all view changes happen on the UI thread.
 */
package com.mirabex.tunekast3.controllers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.ScaleDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.TunekastReceiver;
import com.mirabex.tunekast3.utils.ViewContainer;
import com.mirabex.tunekast3.utils.animation.AnimationEndAdapter;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Singleton scope means every screen shares the same two view maps, the same timers and a single
 * receiver registration.
 */
@Singleton
public class AudioUiController implements ClosableEntity, ObjectManager.ManagedObject {

    /**
     * Period in milliseconds for both the position timer and the rewind/forward counting timer.
     * While a skip button is held, each tick moves the target by currentDelta, so 30000 ms per
     * second held.
     */
    private static final int TIMER_PERIOD = 1000;

    @Inject
    private StorageDAO storageDAO;
    @Inject
    private ImageLoader imageLoader;
    @Inject
    private UiCalculations uiCalculations;

    @Inject
    private AudioServiceController audioServiceController;

    /**
     * Created in initialize on the main looper and used by every timer task to reach the UI
     * thread. It is null until initialize runs, so no timer may be started before then.
     */
    private HandlerWrapper handlerWrapper;

    /**
     * Application context rather than an activity, so it outlives any screen. It is used for the
     * receiver registration, the menu and station broadcasts, string lookups and drawable lookups.
     */
    private Context appContext;

    /**
     * True while a rewind or forward button is held, so the position timer stops overwriting the
     * seek bar the user is steering. It is read and written only under the instance lock.
     */
    private boolean stopAutoRefreshSeekBar = false;

    /**
     * Repeating timer for the volume poll. startVolumeUpdateTimer creates it and
     * cancelVolumeUpdateTimer cancels it and nulls it.
     */
    private Timer audioUpdateTimer;

    /**
     * Guards initialize and dispose so that repeated calls to either one do nothing until the
     * other has run.
     */
    private boolean inited = false;

    /**
     * -1 means the mute buttons have not muted anything; any other value is the volume to restore.
     * Example: volume 7, tap mute, 7 is stored and volume goes to 0; tap again, volume goes back
     * to 7 and this returns to -1.
     */
    private int beforeMuteSoundLevel = -1;

    /**
     * Value from the most recent addEpisodePlayerView call; tryToSeekOn reads it.
     */
    private boolean isLocal = false;

    /**
     * Radio and episode containers, keyed by the root view they were built from. Adding the same
     * root again replaces its container, and dispose clears both maps.
     */
    private Map<ViewGroup, ViewContainer> radioViewContainers = new HashMap<ViewGroup, ViewContainer>();
    private Map<ViewGroup, ViewContainer> episodeViewContainers = new HashMap<ViewGroup, ViewContainer>();

    /**
     * Set when the reconnect dialog is shown and cleared when a dialog is cancelled, so repeated
     * reconnect broadcasts do not stack dialogs. Both accesses lock messageBoxLocker.
     */
    private boolean isMessageShowing = false;
    private Object messageBoxLocker = new Object();

    /**
     * Broadcast actions that getIntentFilter subscribes to. The same strings are passed as
     * commands to updateRadioUi and updateEpisodeUi.
     */
    public static final String BUFFERING_RADIO = "com.mirabex.WORLAMAudioUiController.BufferingRadio";
    public static final String BUFFERING_EPISODE = "com.mirabex.WORLAMAudioUiController.BufferingEpisode";
    public static final String BUFFERING_EPISODE_PERCENT = "com.mirabex.WORLAMAudioUiController.BufferingEpisodePercent";
    public static final String BUFFERING_STREAM_PERCENT = "com.mirabex.WORLAMAudioUiController.BufferingStreamPercent";
    public static final String PLAY_RADIO = "com.mirabex.WORLAMAudioUiController.PlayRadio";
    public static final String PAUSE_RADIO = "com.mirabex.WORLAMAudioUiController.PauseRadio";
    public static final String PLAY_EPISODE = "com.mirabex.WORLAMAudioUiController.PlayEpisode";
    public static final String RESUME_EPISODE = "com.mirabex.WORLAMAudioUiController.ResumeEpisode";
    public static final String PAUSE_EPISODE = "com.mirabex.WORLAMAudioUiController.PauseEpisode";
    public static final String STOP_EPISODE = "com.mirabex.WORLAMAudioUiController.StoppedEpisode";
    public static final String RECONNECTED_STREAM = "com.mirabex.WORLAMAudioUiController.ReconnectedStream";
    public static final String STREAM_ERROR = "com.mirabex.WORLAMAudioUiController.StreamError";

    /**
     * Boolean extra read on pause and stop. True hides the episode time labels and disables
     * seeking; false shows and enables them. With no bundle, the controls are left as they are.
     */
    public static final String EXTRA_EPISODE_HIDE_TRACK = "EPISODE_HIDE_TRACK";

    /**
     * Step in milliseconds added on each counting tick while a skip button is held: +30000
     * forward, -30000 back.
     */
    private int currentDelta;

    /**
     * Target position in milliseconds built up while a skip button is held. It is seeded from the
     * service on ACTION_DOWN and sent to tryToSeekOn on ACTION_UP.
     */
    private int currentPosition;

    /**
     * The counting timer runs only while a skip button is held. The position timer runs from
     * PLAY_EPISODE until STOP_EPISODE or dispose.
     */
    private Timer countingTimer;
    private Timer positionTimer;

    /**
     * One-shot timer that closes the volume menu after 5000 ms without interaction.
     */
    private Timer closeVolumeMenuTimer;

    /**
     * Set false in initialize and true in dispose, and reported through isClosed().
     */
    private boolean isClosed;

    /**
     * Turns service broadcasts into view updates. Radio and episode share one player, so when one
     * starts or buffers the other is shown as paused. Example: PLAY_EPISODE starts the position
     * timer, loads position and duration into the labels and seek bar maximum, switches episode
     * views to the pause icon and radio views to paused.
     */
    private TunekastReceiver audioServiceReceiver = new TunekastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A null action matches none of the branches below, because equals and
            // equalsIgnoreCase both return false for null, so such an intent is ignored.
            String intentAction = intent.getAction();

            if (BUFFERING_RADIO.equals(intentAction)) {
                // The intent's extras go to the episode update, so a hide-track flag sent with a
                // radio event still reaches the episode controls.
                updateRadioUi(BUFFERING_RADIO);
                updateEpisodeUi(PAUSE_EPISODE, intent.getExtras());
            } else if (BUFFERING_EPISODE.equalsIgnoreCase(intentAction)) {
                updateEpisodeUi(BUFFERING_EPISODE, intent.getExtras());
                updateRadioUi(PAUSE_RADIO);
            } else if (BUFFERING_EPISODE_PERCENT.equalsIgnoreCase(intentAction)) {
                // Buffer progress is applied only while an episode plays. The value is stored in
                // maxAllowedPosition and also drawn as the seek bars' secondary progress.
                if (audioServiceController.isEpisodePlaying()) {
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        int bufferedPercent = bundle.getInt(MediaPlayerService.BUFFER_PERCENT);
                        maxAllowedPosition = bufferedPercent;
                        updateProgressBuffer(bufferedPercent);
                    }
                }
            } else if (BUFFERING_STREAM_PERCENT.equalsIgnoreCase(intentAction)) {
                // A missing extra counts as 0; updateStreamProgress clamps the value into 0..100.
                int bufferedPercent = intent.getIntExtra(MediaPlayerService.BUFFER_PERCENT, 0);
                updateStreamProgress(bufferedPercent);

            } else if (PLAY_RADIO.equalsIgnoreCase(intentAction)) {
                updateRadioUi(PLAY_RADIO);
                updateEpisodeUi(PAUSE_EPISODE, intent.getExtras());

            } else if (PAUSE_RADIO.equalsIgnoreCase(intentAction)) {
                // Pausing the radio also clears the time labels and seek bars of every episode
                // view.
                resetEpisodeProgress();
                updateRadioUi(PAUSE_RADIO);

            } else if (PLAY_EPISODE.equalsIgnoreCase(intentAction)) {
                // The position timer starts before the labels are filled, and its first tick has
                // zero delay, so the seek bar follows the service from the start.
                startPositionTimer();
                initializeEpisodeInfoIndicators();
                updateEpisodeUi(PLAY_EPISODE, intent.getExtras());
                updateRadioUi(PAUSE_RADIO);

            } else if (RESUME_EPISODE.equalsIgnoreCase(intentAction)) {
                updateEpisodeUi(RESUME_EPISODE, intent.getExtras());
                updateRadioUi(PAUSE_RADIO);
            } else if (PAUSE_EPISODE.equalsIgnoreCase(intentAction)) {
                updateEpisodeUi(PAUSE_EPISODE, intent.getExtras());
            } else if (STOP_EPISODE.equalsIgnoreCase(intentAction)) {
                // The timer is stopped before the reset so that new ticks cannot refill the seek
                // bars that were just cleared.
                stopPositionTimer();
                resetEpisodeProgress();
                updateEpisodeUi(STOP_EPISODE, intent.getExtras());
            } else if (RECONNECTED_STREAM.equalsIgnoreCase(intentAction)) {
                // A reconnect shows an OK dialog over the radio views instead of changing their
                // state.
                showErrorMessage(appContext.getString(R.string.stream_reconnected));
            }
        }
    };

    @Override
    public void configure(Context context, Object param) {
        // Only forwards to the audio service controller; this class keeps no configuration of its
        // own.
        audioServiceController.configure(context, param);
    }

    @Override
    public void initialize(Context context, int mode) {
        // A second initialize while already initialized does nothing, so the receiver is not
        // registered twice.
        if (!inited) {
            // Stores the application context, so a caller may pass an activity without it being
            // held here.
            appContext = context.getApplicationContext();
            isClosed = false;
            audioServiceController.initialize(appContext, mode);

            // All posted work runs on the main looper, whichever thread the timer fires on.
            handlerWrapper = new HandlerWrapper(appContext, new Handler(Looper.getMainLooper()), this);

            // Registered with every action from getIntentFilter; dispose unregisters it with the
            // same context.
            audioServiceReceiver.registerReceiver(appContext, getIntentFilter());

            // Starts polling the volume so the bars also pick up volume changes made outside these
            // views.
            startVolumeUpdateTimer();

            inited = true;
        }
    }

    /**
     * Redraws only the radio views from the service's current state (buffering, playing or paused)
     * without waiting for a broadcast; episode views are left unchanged.
     */
    @SuppressWarnings("deprecation")
    public void updateViewAfterResume() {
        if (audioServiceController.isRadioPlaying()) {
            if (audioServiceController.isBuffering()) {
                updateRadioUi(BUFFERING_RADIO);
            } else {
                updateRadioUi(PLAY_RADIO);
            }
        } else {
            updateRadioUi(PAUSE_RADIO);
        }
    }

    @Override
    public boolean isInitialized() {
        return inited;
    }

    @Override
    public void dispose() {
        // The body runs only once per initialize, and it also unregisters the receiver and stops
        // the volume poll and the episode timers.
        if (inited) {
            inited = false;

            // Shuts down the audio service controller first, then this object's handler, receiver,
            // views and timers.
            audioServiceController.dispose();

            isClosed = true;

            handlerWrapper.dispose();

            audioServiceReceiver.unregisterReceiver(appContext);

            // The stored containers are dropped, so after a later initialize the views must be
            // added again before they receive any updates.
            radioViewContainers.clear();
            episodeViewContainers.clear();

            cancelVolumeUpdateTimer();

            stopCountingTimer();
            stopPositionTimer();
        }
    }

    public void onPlayRadio() {
        // Starting radio, pausing radio and playing an episode only forward to the service; the
        // views change when the matching broadcast comes back.
        audioServiceController.playRadio();
    }

    public void onPauseRadio() {
        audioServiceController.pauseRadio();
    }

    public void onPlayEpisode() {
        audioServiceController.playEpisode();
    }

    public void prepareAlarm(String filename, boolean fromAssets, Runnable completion) {
        // The alarm methods below only forward to the audio service controller and touch no views.
        audioServiceController.prepareAlarm(filename, fromAssets, completion);
    }

    public void setAlarmVolume(float volume) {
        audioServiceController.setAlarmVolume(volume);
    }

    public void playAlarmOnce() {
        audioServiceController.playAlarmOnce();
    }

    public void playAlarmLoop() {
        audioServiceController.playAlarmLoop();
    }

    public void stopPlayAlarm() {
        audioServiceController.stopPlayAlarm();
    }

    public void shutdownAlarm() {
        audioServiceController.shutdownAlarm();
    }

    public void onPlayEpisode(String episodeId, String episodeAudioUrl, String preroll) {
        // The URL is switched before playEpisode, so playback starts on the given episode and not
        // the one set before.
        audioServiceController.changeEpisodeUrl(episodeId, episodeAudioUrl, preroll);
        audioServiceController.playEpisode();
    }

    public void onPauseEpisode() {
        audioServiceController.pauseEpisode();
    }

    /**
     * Builds a radio container with all its listeners and volume bar, then stores it.
     * mainLayoutForClickClose must contain volume_bar_layout and main_volume_menu_clickable,
     * because the volume menu listeners use both.
     */
    @SuppressWarnings("deprecation")
    public void addRadioPlayerView(ViewGroup viewToInitialize, ViewGroup mainLayoutForClickClose) {
        synchronized (this) {
            radioViewContainers.put(viewToInitialize, createStreamViewContainer(viewToInitialize, mainLayoutForClickClose));
        }
    }

    /**
     * Removing an unknown view only logs an error. Listeners already set on the view stay in
     * place; only its updates stop.
     */
    public void removeRadioPlayerView(ViewGroup viewToDestruct) {
        synchronized (this) {
            if (radioViewContainers != null) {
                ViewContainer container = radioViewContainers.get(viewToDestruct);
                if (container != null) {
                    radioViewContainers.remove(viewToDestruct);
                } else {
                    LogFactory.get().e(AudioUiController.class, "ViewContainer not found! " + ((viewToDestruct == null) ? "null" : viewToDestruct.toString()));
                }
            }
        }
    }

    /**
     * Chooses how to wire an episode player from the service's current state. The same episode
     * playing or paused gets a live container. A different episode, while the service is in
     * episode context, gets a container whose button switches to it. Outside episode context, the
     * service is pointed at this episode at once. Returns the container that was stored.
     */
    public ViewContainer addEpisodePlayerView(ViewGroup viewToInitialize, String episodeId, String audioUrl, String preroll, boolean isLocal) {
        this.isLocal = isLocal;

        // The value compared with episodeId below is the facade's episode audio URL.
        String currentEpisodeId = audioServiceController.getMediaServiceFacade().getEpisodeAudioUrl();
        int state = audioServiceController.getRawAudioServiceState();
        int context = audioServiceController.getRawAudioServiceContext();
        // raw service state: 1 - playing, 2 - buffering, 3 - paused; raw context 1 - podcast
        boolean isPlaying = state == MediaPlayerService.STATE_PLAYING || state == MediaPlayerService.STATE_BUFFERING;
        boolean isPaused = state == MediaPlayerService.STATE_PAUSED;
        boolean isPlayingPodcast = context == AudioServiceController.CONTEXT_EPISODE;
        // The match ignores case, and an empty value on either side counts as a different episode.
        boolean isSameEpisode = false;

        if (!TextUtils.isEmpty(currentEpisodeId) && !TextUtils.isEmpty(episodeId)) {
            if (currentEpisodeId.equalsIgnoreCase(episodeId)) {
                isSameEpisode = true;
            }
        }

        ViewContainer container = null;

        // The service is in episode context, so a different episode must not replace it until the
        // user taps play on this view.
        if (isPlayingPodcast) {
            if (isPlaying) {
                if (isSameEpisode) {
                    String messageType;

                    // A buffering service shows the spinner and a playing one shows the pause
                    // icon. updateEpisodeUi redraws every episode container, not just this one.
                    if (state == MediaPlayerService.STATE_BUFFERING) {
                        messageType = BUFFERING_EPISODE;
                    } else {
                        messageType = PLAY_EPISODE;
                    }

                    container = createEpisodeViewContainerForCurrent(viewToInitialize);
                    episodeViewContainers.put(viewToInitialize, container);
                    // Until the service reports the ad finished, every episode view hides its time
                    // labels and disables the seek bar and skip buttons.
                    if (!audioServiceController.isEpisodeAdComplete()) {
                        episodeChangePlayerTrackState(false);
                    }
                    updateEpisodeUi(messageType, null);
                } else {
                    // Another episode is active, so this view gets a container whose button swaps
                    // the service over to this episode.
                    container = createEpisodeViewContainerForOther(viewToInitialize, true, episodeId, audioUrl, preroll);
                    episodeViewContainers.put(viewToInitialize, container);
                    if (!audioServiceController.isEpisodeAdComplete()) {
                        episodeChangePlayerTrackState(false);
                    }
                }
            } else if (isPaused) {
                if (isSameEpisode) {
                    container = createEpisodeViewContainerForCurrent(viewToInitialize);
                    episodeViewContainers.put(viewToInitialize, container);
                    // Same episode but paused, so every episode view shows the play icon.
                    updateEpisodeUi(PAUSE_EPISODE, null);
                    if (!audioServiceController.isEpisodeAdComplete()) {
                        episodeChangePlayerTrackState(false);
                    }
                } else {
                    container = createEpisodeViewContainerForOther(viewToInitialize, false, episodeId, audioUrl, preroll);
                    episodeViewContainers.put(viewToInitialize, container);
                    if (!audioServiceController.isEpisodeAdComplete()) {
                        episodeChangePlayerTrackState(false);
                    }
                }
            } else {//stop
                container = createEpisodeViewContainerForOther(viewToInitialize, false, episodeId, audioUrl, preroll);
                episodeViewContainers.put(viewToInitialize, container);
                if (!audioServiceController.isEpisodeAdComplete()) {
                    episodeChangePlayerTrackState(false);
                }
            }

        } else {

            // The service is not in episode context, so its episode URL can be switched right
            // away, and the play button then plays this episode directly.
            audioServiceController.changeEpisodeUrl(episodeId, audioUrl, preroll);
            synchronized (this) {
                container = createEpisodeViewContainer(viewToInitialize);

                episodeViewContainers.put(viewToInitialize, container);
                if (!audioServiceController.isEpisodeAdComplete()) {
                    episodeChangePlayerTrackState(false);
                }
            }
        }

        return container;
    }

    /**
     * Unknown views are logged, not thrown, as in removeRadioPlayerView.
     */
    public void removeEpisodePlayerView(ViewGroup viewToDestruct) {
        synchronized (this) {
            if (episodeViewContainers != null) {
                ViewContainer container = episodeViewContainers.get(viewToDestruct);
                if (container != null) {
                    episodeViewContainers.remove(viewToDestruct);
                } else {
                    LogFactory.get().e(AudioUiController.class, "ViewContainer not found! " + ((viewToDestruct == null) ? "null" : viewToDestruct.toString()));
                }
            }
        }
    }

    @SuppressWarnings("deprecation")
    public void playInterruptedRadio() {
        // Restarts radio only when the service reports it was interrupted, not when the user
        // paused it.
        if (audioServiceController.isRadioInterrupted()) {
            onPlayRadio();
        }
    }

    public boolean isRadioStopped() {
        return audioServiceController.isRadioStopped();
    }

    public boolean isEpisodeStopped() {
        return audioServiceController.isEpisodeStopped();
    }

    public int getRawAudioServiceState() {
        return audioServiceController.getRawAudioServiceState();
    }

    public void stopEpisode() {
        audioServiceController.stopEpisode();
    }

    public void displayRadioWaiting() {
        // These two let callers force the radio views into the spinner or paused look without any
        // broadcast.
        updateRadioUi(BUFFERING_RADIO);
    }

    public void displayRadioStopped() {
        updateRadioUi(PAUSE_RADIO);
    }

    /**
     * The stream button wiring also sets up the volume menu, station logo and sizes; the volume
     * seek bar is wired after it.
     */
    private ViewContainer createStreamViewContainer(View viewToInitialize, ViewGroup mainLayoutForClickClose) {
        ViewContainer container = new ViewContainer(viewToInitialize);
        initializeStreamButton(container, mainLayoutForClickClose);
        initializeVolumeBar(container);
        return container;
    }

    /**
     * For the episode the service already holds: live play/pause, both skip buttons, and a seek
     * bar preloaded from the service.
     */
    private ViewContainer createEpisodeViewContainerForCurrent(ViewGroup viewToInitialize) {
        ViewContainer container = new ViewContainer(viewToInitialize);
        initializeEpisodePlayButtonForCurrent(container);
        initializeEpisodeForwardButton(container);
        initializeEpisodeBackButton(container);
        initializeEpisodeProgressBarForCurrent(container);
        return container;
    }

    /**
     * For an episode just set on the service: same buttons, a seek bar with no preload, and every
     * registered episode view's progress cleared.
     */
    private ViewContainer createEpisodeViewContainer(View viewToInitialize) {
        ViewContainer container = new ViewContainer(viewToInitialize);
        initializeEpisodePlayButton(container);
        initializeEpisodeForwardButton(container);
        initializeEpisodeBackButton(container);
        initializeEpisodeProgressBar(container);
        resetEpisodeProgress();
        return container;
    }

    /**
     * For an episode other than the one playing: the skip buttons lose their touch listeners so
     * they cannot move the current episode, and the seek bar is emptied.
     */
    private ViewContainer createEpisodeViewContainerForOther(final ViewGroup viewToInitialize, final boolean isPlay, String episodeId, String url, String preroll) {
        ViewContainer container = new ViewContainer(viewToInitialize);
        initializeEpisodePlayButtonEpisodeOther(viewToInitialize, container, isPlay, episodeId, url, preroll);

        // A missing button or any other failure here is only logged, so the container is still
        // built.
        try {
            viewToInitialize.findViewById(R.id.episode_rewind_button).setOnTouchListener(null);
        } catch (Throwable ex) {
            LogFactory.get().e(AudioUiController.class, "cant clean up onTouchListener", ex);
        }

        try {
            viewToInitialize.findViewById(R.id.episode_forward_button).setOnTouchListener(null);
        } catch (Throwable ex) {
            LogFactory.get().e(AudioUiController.class, "cant clean up onTouchListener", ex);
        }

        initializeEpisodeProgressBarForOther(container);
        return container;
    }

    public String getCurrentServiceUrl() {
        return audioServiceController.getCurrentServiceUrl();
    }

    private void initializeStreamButton(final ViewContainer viewContainer, final ViewGroup mainLayoutForClickClose) {

        // Both the play and pause images act as one toggle, choosing by whether radio is playing
        // at tap time.
        viewContainer.getView(R.id.play_image_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (audioServiceController.isRadioPlaying()) {
                    onPauseRadio();
                } else {
                    onPlayRadio();
                }
            }
        });

        viewContainer.getView(R.id.pause_image_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (audioServiceController.isRadioPlaying()) {
                    onPauseRadio();
                } else {
                    onPlayRadio();
                }
            }
        });

        // Tapping the connecting or buffering views pauses the radio, ending the connection
        // attempt.
        View.OnClickListener closingConnectionListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                audioServiceController.pauseRadio();
            }
        };

        viewContainer.getView(R.id.connect_image_button).setOnClickListener(closingConnectionListener);
        viewContainer.getView(R.id.buffering_image_button).setOnClickListener(closingConnectionListener);
        viewContainer.getView(R.id.buffering_text_view).setOnClickListener(closingConnectionListener);

        ((ImageView) viewContainer.getView(R.id.play_image_view_background)).setAlpha(128);

        // The menu opens by an app-wide broadcast with this action and extra, sent through the
        // application context, since this object holds no activity.
        viewContainer.getView(R.id.menu_image_view).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent();
                intent.setAction("com.mirabex.WORLAM.menuItemClicked");
                intent.putExtra("com.mirabex.WORLAM.menuItemExtras", "Open menu");
                appContext.sendBroadcast(intent);
            }
        });

        viewContainer.getView(R.id.volume_bar_mute_image_view).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (beforeMuteSoundLevel == -1) {
                    beforeMuteSoundLevel = audioServiceController.getVolume();
                    audioServiceController.setVolume(0);
                } else {
                    audioServiceController.setVolume(beforeMuteSoundLevel);
                    beforeMuteSoundLevel = -1;
                }
                checkSoundMute((ImageView) v);
            }
        });

        // Shared mute toggle for both mute icons. A tap either saves the volume and sets 0, or
        // restores the saved volume and clears the memory. The tapped icon is then redrawn from
        // the volume the service reports.
        View.OnClickListener muteClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (beforeMuteSoundLevel == -1) {
                    beforeMuteSoundLevel = audioServiceController.getVolume();
                    audioServiceController.setVolume(0);
                } else {
                    audioServiceController.setVolume(beforeMuteSoundLevel);
                    beforeMuteSoundLevel = -1;
                }
                checkSoundMute((ImageView) v);
            }
        };

        viewContainer.getView(R.id.volume_bar_mute_image_view).setOnClickListener(muteClickListener);
        viewContainer.getView(R.id.bottom_mute_image_view).setOnClickListener(muteClickListener);

        viewContainer.getView(R.id.bottom_share_image_view).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction("com.mirabex.WORLAM.menuItemClicked");
                intent.putExtra("com.mirabex.WORLAM.menuItemExtras", "Share");
                appContext.sendBroadcast(intent);
            }
        });

        // These two layouts are looked up in mainLayoutForClickClose, not in the container, so
        // they must live in that outer layout.
        final RelativeLayout volumeMenuLayout = (RelativeLayout) mainLayoutForClickClose.findViewById(R.id.volume_bar_layout);
        final RelativeLayout volumeMenuBackgroundLayout = (RelativeLayout) mainLayoutForClickClose.findViewById(R.id.main_volume_menu_clickable);

        // Both animations are loaded once per container and reused on every open and close.
        final Animation showVolumeBarAnim = AnimationUtils.loadAnimation(appContext,
                R.anim.volume_bar_show);
        final Animation hideVolumeBarAnim = AnimationUtils.loadAnimation(appContext, R.anim.volume_bar_hide);

        // Shows the menu together with a clickable backdrop sized to fill the rest of the root.
        // Example: root measured at 1200 px and menu at 300 px gives a 900 px backdrop. measure(0,
        // 0) asks for the menu's natural height; the root's height is its last measured one.
        final View.OnClickListener openVolumeMenuListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                volumeMenuLayout.setVisibility(View.VISIBLE);
                volumeMenuBackgroundLayout.setVisibility(View.VISIBLE);
                volumeMenuLayout.measure(0, 0);
                int menuHeight = volumeMenuLayout.getMeasuredHeight();
                int localRootHeight = mainLayoutForClickClose.getMeasuredHeight();
                int bkrHeight = localRootHeight - menuHeight;

                ViewGroup.LayoutParams lparams = volumeMenuBackgroundLayout.getLayoutParams();
                lparams.height = bkrHeight;
                volumeMenuBackgroundLayout.setLayoutParams(lparams);

                volumeMenuLayout.startAnimation(showVolumeBarAnim);
            }
        };

        viewContainer.getView(R.id.bottom_volume_menu_image_view).setOnClickListener(openVolumeMenuListener);
        viewContainer.getView(R.id.bottom_volume_menu_text_view).setOnClickListener(openVolumeMenuListener);

        // The backdrop is stored as a tag so the auto-close timer can close the menu with the same
        // click a user would make.
        viewContainer.getView(R.id.bottom_volume_menu_image_view).setTag(volumeMenuBackgroundLayout);

        volumeMenuBackgroundLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The backdrop hides at once, the pending auto-close is cancelled, and the menu is
                // set GONE right after its hide animation is started.
                volumeMenuBackgroundLayout.setVisibility(View.GONE);
                cancelCloseVolumeMenuTimer();

                volumeMenuLayout.startAnimation(hideVolumeBarAnim);
                volumeMenuLayout.setVisibility(View.GONE);
            }
        });

        // The 5-second auto-close countdown starts only once the show animation has finished.
        showVolumeBarAnim.setAnimationListener(new AnimationEndAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                startCloseVolumeMenuTimer();
            }
        });

        hideVolumeBarAnim.setAnimationListener(new AnimationEndAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });

        // The station logo and link load in the background; sizing runs now.
        initializeStationButton(viewContainer);
        initializePlayerSizes(viewContainer);
    }

    private void initializePlayerSizes(ViewContainer viewContainer) {
        // Passes each player view to uiCalculations, either the container under the view's own id
        // or a single view under a shared size id.
        uiCalculations.setup(R.id.main_player, viewContainer);
        uiCalculations.setup(R.id.ui_player_button_size, viewContainer.getView(R.id.player_button_frame_layout));
        uiCalculations.setup(R.id.ui_player_button_size, viewContainer.getView(R.id.play_view_layout));
        uiCalculations.setup(R.id.ui_player_button_size, viewContainer.getView(R.id.pause_view_layout));
        uiCalculations.setup(R.id.ui_player_button_size, viewContainer.getView(R.id.loading_view_layout));
        uiCalculations.setup(R.id.ui_player_button_size, viewContainer.getView(R.id.play_image_view_background));
        uiCalculations.setup(R.id.ui_player_button_size, viewContainer.getView(R.id.play_image_view));
        uiCalculations.setup(R.id.ui_player_button_label_size, viewContainer.getView(R.id.play_image_button));
        uiCalculations.setup(R.id.ui_player_button_size, viewContainer.getView(R.id.pause_image_button_background));
        uiCalculations.setup(R.id.ui_player_button_label_size, viewContainer.getView(R.id.pause_image_button));
        uiCalculations.setup(R.id.ui_player_button_size, viewContainer.getView(R.id.loading_image_view));
        uiCalculations.setup(R.id.ui_player_button_label_size, viewContainer.getView(R.id.connect_image_button));
        uiCalculations.setup(R.id.ui_player_button_label_size, viewContainer.getView(R.id.buffering_image_button));
        uiCalculations.setup(R.id.ui_player_top_buffering_margin, viewContainer.getView(R.id.buffering_text_view));
        uiCalculations.setup(R.id.menu_image_view, viewContainer);
        uiCalculations.setup(R.id.bottom_share_image_view, viewContainer);
        uiCalculations.setup(R.id.volume_bar_mute_image_view, viewContainer);
        uiCalculations.setup(R.id.bottom_mute_image_view, viewContainer);
        uiCalculations.setup(R.id.bottom_mute_image_view, viewContainer.getView(R.id.volume_bar_mute_image_view));
        uiCalculations.setup(R.id.volume_bar_player_seekbar, viewContainer);
        uiCalculations.setup(R.id.bottom_volume_controls_layout, viewContainer);
        uiCalculations.setup(R.id.bottom_volume_menu_image_view, viewContainer);
        uiCalculations.setup(R.id.ui_player_bottom_layout_size, viewContainer.getView(R.id.volume_bar_layout));
        uiCalculations.setup(R.id.ui_player_bottom_layout_size, viewContainer.getView(R.id.bottom_controls_layout));

        uiCalculations.setup(R.id.station_image_view, viewContainer);
    }

    /**
     * Reads the station profile off the main thread, then loads the logo and, on the main thread,
     * wires the logo tap. With no stored profile, the logo stays as it is and has no click
     * listener.
     */
    private void initializeStationButton(final ViewContainer viewContainer) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                final StationProfile stationProfile = (StationProfile) storageDAO.restoreDataWithParam(StationProfile.class, Boolean.FALSE);
                if (stationProfile != null) {
                    loadLogoImage(viewContainer, stationProfile.getLogoUrl(), stationProfile.getLogoMd5());

                    handlerWrapper.post(new Runnable() {

                        @Override
                        public void run() {
                            viewContainer.getView(R.id.station_image_view).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent();
                                    intent.setAction("com.mirabex.WORLAM.sliderOrCurrentMasterItemClicked");
                                    intent.putExtra("action_type", "web1");
                                    // The website URL is the one in the profile at load time;
                                    // later profile changes do not reach this listener.
                                    intent.putExtra("action_url", stationProfile.getWebSiteUrl());
                                    appContext.sendBroadcast(intent);
                                }
                            });
                        }
                    });

                }
            }
        }).start();
    }

    @SuppressWarnings("deprecation")
    private void loadLogoImage(final ViewContainer viewContainer, final String logoUrl, final String md5) {

        LogFactory.get().i(AudioUiController.class, "Loading logo image, url=" + logoUrl);

        // The image view is looked up before the asynchronous load so the callback does not go
        // back to the container.
        final ImageView stationImageView = viewContainer.getImageView(R.id.station_image_view);
        LogFactory.get().i(AudioUiController.class, "Loading logo image 2, url=" + logoUrl);
        imageLoader.asyncLoadImage(logoUrl, "logo-icon", md5, true, new ImageLoader.LoadedCallback() {

            @Override
            public void loaded(ImageLoader.ImageLoaderResult imageLoaderResult) {
                LogFactory.get().i(AudioUiController.class, "Loading logo image 3, url=" + logoUrl);
                if (imageLoaderResult != null) {
                    LogFactory.get().i(AudioUiController.class, "Loading logo image 4, url=" + logoUrl);
                    final Bitmap bitmap = MirabexAppUtils.loadNonPurgeableBitmap(imageLoaderResult.getRawImage());
                    if (bitmap != null) {
                        handlerWrapper.post(new Runnable() {

                            @Override
                            public void run() {
                                LogFactory.get().i(AudioUiController.class, "Loading logo image 5, url=" + logoUrl);
                                stationImageView.setImageBitmap(bitmap);
                            }
                        });
                    }
                }

            }
        }, null);
    }

    /**
     * Shows the muted speaker exactly when the service volume is 0, whatever set it.
     */
    private void checkSoundMute(ImageView buttonImage) {

        if (audioServiceController.getVolume() == 0) {
            buttonImage.setImageResource(R.drawable.speaker_mute);
        } else {
            buttonImage.setImageResource(R.drawable.speaker);
        }
    }

    private void initializeEpisodePlayButton(ViewContainer viewContainer) {
        // If the service holds this episode, the tap pauses or resumes it; otherwise it starts the
        // service's episode.
        viewContainer.setOnClickListener(R.id.episode_button_frame_layout, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (audioServiceController.isEpisodeSame()) {
                    if (audioServiceController.isEpisodePlaying()) {
                        onPauseEpisode();
                    } else {
                        onPlayEpisode();
                    }
                } else {
                    onPlayEpisode();
                }
            }
        });
    }

    private void initializeEpisodePlayButtonForCurrent(ViewContainer viewContainer) {
        // Same choice as initializeEpisodePlayButton: toggle the service's episode, or start it.
        viewContainer.setOnClickListener(R.id.episode_button_frame_layout, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (audioServiceController.isEpisodeSame()) {
                    if (audioServiceController.isEpisodePlaying()) {
                        onPauseEpisode();
                    } else {
                        onPlayEpisode();
                    }
                } else {
                    onPlayEpisode();
                }
            }
        });
    }


    /**
     * Applies to every registered episode view, not a single one. The labels go INVISIBLE rather
     * than GONE, so the layout does not shift when they come back.
     */
    public void episodeChangePlayerTrackState(boolean canTracking) {
        for (ViewContainer container : episodeViewContainers.values()) {
            if (canTracking) {
                container.getView(R.id.episode_start_time_textview).setVisibility(View.VISIBLE);
                container.getView(R.id.episode_end_time_textview).setVisibility(View.VISIBLE);
                container.getView(R.id.episode_seekbar).setEnabled(true);
                container.getView(R.id.episode_rewind_button).setEnabled(true);
                container.getView(R.id.episode_forward_button).setEnabled(true);
            } else {
                container.getView(R.id.episode_start_time_textview).setVisibility(View.INVISIBLE);
                container.getView(R.id.episode_end_time_textview).setVisibility(View.INVISIBLE);
                container.getView(R.id.episode_seekbar).setEnabled(false);
                container.getView(R.id.episode_rewind_button).setEnabled(false);
                container.getView(R.id.episode_forward_button).setEnabled(false);
            }
        }
    }

    /**
     * On tap, this view is rebuilt as a full container for this episode. The service is pointed at
     * the episode, every episode view shows buffering, and playback starts.
     */
    private void initializeEpisodePlayButtonEpisodeOther(final ViewGroup viewToRemove, final ViewContainer viewContainer, final boolean isPlay, final String episodeId, final String url, final String preroll) {
        viewContainer.setOnClickListener(R.id.episode_button_frame_layout, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The old container is removed before the new one is stored under the same root
                // view.
                removeEpisodePlayerView(viewToRemove);
                audioServiceController.changeEpisodeUrl(episodeId, url, preroll);
                synchronized (this) {
                    ViewContainer container = createEpisodeViewContainer(viewToRemove);
                    episodeViewContainers.put(viewToRemove, container);
                }
                updateEpisodeUi(BUFFERING_EPISODE, null);
                onPlayEpisode();
            }
        });
    }

    /**
     * Forward moves 30000 ms per counting tick, only while the service's episode is this one and
     * playing. Returning false lets the touch go to the view's default handling.
     */
    private void initializeEpisodeForwardButton(ViewContainer viewContainer) {
        LogFactory.get().i(AudioUiController.class, "Setting up onTouchListener for forward button");
        viewContainer.firstTimeSetOnTouchListener(R.id.episode_forward_button, new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean result = false;
                if (audioServiceController.isEpisodeSame()) {
                    if (audioServiceController.isEpisodePlaying()) {
                        result = handleRewindForward(event, 30000);
                    }
                }

                return result;
            }
        });
    }

    private void initializeEpisodeBackButton(ViewContainer viewContainer) {
        LogFactory.get().i(AudioUiController.class, "Setting up onTouchListener for backward button");
        // Same as forward with a -30000 ms step; the counting timer clamps the target at 0.
        viewContainer.firstTimeSetOnTouchListener(R.id.episode_rewind_button, new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                LogFactory.get().i(AudioUiController.class, "backward is touched");
                boolean result = false;
                if (audioServiceController.isEpisodeSame()) {
                    if (audioServiceController.isEpisodePlaying()) {
                        result = handleRewindForward(event, -30000);
                    }
                }

                return result;
            }
        });
    }

    /**
     * Reads position and duration once and writes them into every episode view's labels and seek
     * bar maximum.
     */
    private void initializeEpisodeInfoIndicators() {
        int position = audioServiceController.getEpisodePosition();
        int duration = audioServiceController.getEpisodeDuration();

        updateProgressTime(position, duration);
        updateProgressMaxPosition(duration);
    }

    /**
     * The listener is dropped first so that resetting this reused seek bar cannot run an earlier
     * listener that would write times into every episode view. Placeholder backgrounds replace the
     * time labels.
     */
    private void initializeEpisodeProgressBarForOther(ViewContainer viewContainer) {
        SeekBar seekBar = (SeekBar) viewContainer.getView(R.id.episode_seekbar);

        seekBar.setOnSeekBarChangeListener(null);

        seekBar.setSecondaryProgress(0);

        seekBar.setMax(0);
        seekBar.setProgress(0);

        viewContainer.setVisibility(R.id.episode_start_time_textview, View.INVISIBLE);
        viewContainer.setVisibility(R.id.episode_end_time_textview, View.INVISIBLE);

        viewContainer.setVisibility(R.id.episode_start_time_textview_background, View.VISIBLE);
        viewContainer.setVisibility(R.id.episode_end_time_textview_background, View.VISIBLE);
    }

    /**
     * Shows the real labels and wires the seek bar. Releasing a drag seeks only while playing. Any
     * progress change, from the user or the position timer, rewrites the time labels of every
     * episode view.
     */
    private void initializeEpisodeProgressBar(ViewContainer viewContainer) {
        viewContainer.setVisibility(R.id.episode_start_time_textview, View.VISIBLE);
        viewContainer.setVisibility(R.id.episode_end_time_textview, View.VISIBLE);

        viewContainer.setVisibility(R.id.episode_start_time_textview_background, View.GONE);
        viewContainer.setVisibility(R.id.episode_end_time_textview_background, View.GONE);

        SeekBar seekBar = (SeekBar) viewContainer.getView(R.id.episode_seekbar);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (audioServiceController.isEpisodePlaying()) {
                    audioServiceController.seekPlayingPosition(seekBar.getProgress());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateProgressTime(seekBar.getProgress(), seekBar.getMax());
            }
        });
    }

    /**
     * Like initializeEpisodeProgressBar, but first loads the service's duration and position into
     * the seek bar so the view appears in place.
     */
    private void initializeEpisodeProgressBarForCurrent(ViewContainer viewContainer) {
        viewContainer.setVisibility(R.id.episode_start_time_textview, View.VISIBLE);
        viewContainer.setVisibility(R.id.episode_end_time_textview, View.VISIBLE);

        viewContainer.setVisibility(R.id.episode_start_time_textview_background, View.GONE);
        viewContainer.setVisibility(R.id.episode_end_time_textview_background, View.GONE);

        SeekBar seekBar = (SeekBar) viewContainer.getView(R.id.episode_seekbar);

        seekBar.setMax(audioServiceController.getEpisodeDuration());
        seekBar.setProgress(audioServiceController.getEpisodePosition());

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (audioServiceController.isEpisodePlaying()) {
                    audioServiceController.seekPlayingPosition(seekBar.getProgress());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateProgressTime(seekBar.getProgress(), seekBar.getMax());
            }
        });
    }

    /**
     * Press-and-hold skipping. DOWN freezes the seek bar, takes the current position and starts
     * counting; UP stops counting and seeks to the counted target; CANCEL stops without seeking.
     * Example: at 65000, holding forward over two ticks gives 95000 then 125000, and release seeks
     * to 125000. Other actions return false.
     */
    private boolean handleRewindForward(MotionEvent event, int delta) {
        boolean result = false;

        if (audioServiceController.isEpisodePlaying()) {

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // set position timer is off

                synchronized (AudioUiController.this) {
                    // Paused before counting starts so the position timer does not pull the thumb
                    // back while the target moves.
                    stopAutoRefreshSeekBar = true;
                }

                currentDelta = delta;
                currentPosition = audioServiceController.getEpisodePosition();

                // count to seek to timer
                startCountingTimer();

                // Consuming DOWN is needed for Android to deliver the matching UP or CANCEL to
                // this listener.
                result = true;

            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                stopCountingTimer();
                // seek to
                tryToSeekOn(currentPosition);

                // set position timer is on
                synchronized (AudioUiController.this) {
                    stopAutoRefreshSeekBar = false;
                }

                // Auto-refresh resumes only after the seek request, so the next tick shows the new
                // position.
                result = true;

            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                stopCountingTimer();

                synchronized (AudioUiController.this) {
                    stopAutoRefreshSeekBar = false;
                }

                result = true;
            }

            return result;
        }

        return false;
    }

    /**
     * Subscribes to every action constant declared above.
     */
    private IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(BUFFERING_EPISODE);
        intentFilter.addAction(BUFFERING_EPISODE_PERCENT);
        intentFilter.addAction(BUFFERING_RADIO);
        intentFilter.addAction(BUFFERING_STREAM_PERCENT);
        intentFilter.addAction(PLAY_EPISODE);
        intentFilter.addAction(PLAY_RADIO);
        intentFilter.addAction(PAUSE_EPISODE);
        intentFilter.addAction(PAUSE_RADIO);
        intentFilter.addAction(RESUME_EPISODE);
        intentFilter.addAction(STOP_EPISODE);
        intentFilter.addAction(RECONNECTED_STREAM);
        intentFilter.addAction(STREAM_ERROR);

        return intentFilter;
    }

    /**
     * Replaces any running position timer. Each tick posts to the main thread, reads the service
     * position and, unless a skip button is held, sets it on every episode seek bar, whose
     * listeners then update the labels.
     */
    private synchronized void startPositionTimer() {
        if (positionTimer != null) {
            stopPositionTimer();
        }

        positionTimer = new Timer("UpdateProgressUpdateTimer");

        TimerTask positionTask = new TimerTask() {

            @Override
            public void run() {

                handlerWrapper.post(new Runnable() {

                    @Override
                    public void run() {
                        final int position = audioServiceController.getEpisodePosition();
                        boolean localStopAutoRefreshSeekBar;

                        synchronized (AudioUiController.this) {
                            localStopAutoRefreshSeekBar = stopAutoRefreshSeekBar;
                        }

                        if (!localStopAutoRefreshSeekBar) {
                            updateProgressPosition(position);
                        }
                    }
                });
            }
        };

        // Fixed-delay schedule: first run at once, then about every 1000 ms after the previous
        // one.
        positionTimer.schedule(positionTask, 0, TIMER_PERIOD);
    }

    /**
     * Safe to call when no timer runs; the field is nulled so the next start creates a new timer.
     */
    private synchronized void stopPositionTimer() {
        if (positionTimer != null) {
            positionTimer.cancel();
            positionTimer = null;
        }
    }

    /**
     * Replaces any running counting timer; the first tick runs at once, so a press moves the
     * target right away.
     */
    protected synchronized void startCountingTimer() {
        if (countingTimer != null) {
            stopCountingTimer();
        }

        countingTimer = new Timer("SetProgressUpdateTimer");

        TimerTask counterTask = new TimerTask() {

            @Override
            public void run() {

                handlerWrapper.post(new Runnable() {

                    @Override
                    public void run() {
                        // Runs on the main thread, where handleRewindForward also writes these
                        // fields.
                        currentPosition += currentDelta;

                        if (currentPosition < 0) {
                            currentPosition = 0;
                        }

                        int duration = audioServiceController.getEpisodeDuration();

                        // The target stops one second before the end. Example: duration 100000 and
                        // target 125000 gives 99000.
                        if (currentPosition > duration - 1000) {
                            currentPosition = duration - 1000;
                        }

                        // Only the labels show the target; the seek bar thumb stays put until
                        // release.
                        updateProgressTime(currentPosition, duration);
                    }
                });
            }
        };

        countingTimer.schedule(counterTask, 0, TIMER_PERIOD);
    }

    private synchronized void stopCountingTimer() {
        if (countingTimer != null) {
            countingTimer.cancel();
            countingTimer = null;
        }
    }

    /**
     * Seeks only while an episode is playing; otherwise the request is dropped and only logged.
     */
    public void tryToSeekOn(int position) {
        LogFactory.get().i(AudioUiController.class, "Trying to seek to " + position);
        if (audioServiceController.isEpisodePlaying()) {
            if (isLocal) {
                audioServiceController.seekPlayingPosition(position);
            } else {
                audioServiceController.seekPlayingPosition(position);
            }
        }
    }

    /**
     * Latest buffer percentage from BUFFERING_EPISODE_PERCENT; volatile so a write from one thread
     * is visible to reads from another.
     */
    private volatile int maxAllowedPosition;

    /**
     * Wires the volume seek bar, range 0 to the service maximum, with its percentage label. If the
     * layout has no seek bar, nothing is wired.
     */
    private void initializeVolumeBar(ViewContainer viewContainer) {
        final ImageView radioMuteButton = (ImageView) viewContainer.getView(R.id.volume_bar_mute_image_view);
        final ImageView bottomRadioMuteButton = (ImageView) viewContainer.getView(R.id.bottom_mute_image_view);
        SeekBar seekBar = (SeekBar) viewContainer.getView(R.id.volume_bar_player_seekbar);

        TextView volumeMenuVolumeLabel = (TextView) viewContainer.getView(R.id.bottom_volume_menu_text_view);

        if (seekBar != null) {

            ScaleDrawable scaleDrawable = (ScaleDrawable) appContext.getResources().getDrawable(R.drawable.volume_button);
            // A ScaleDrawable at level 0 draws nothing, so level 1 keeps the thumb visible; the
            // resource must be a scale drawable for the cast.
            scaleDrawable.setLevel(1);
            seekBar.setThumb(scaleDrawable);

            seekBar.setMax(audioServiceController.getMaxVolume());
            seekBar.setProgress(audioServiceController.getVolume());

            volumeMenuVolumeLabel.setText(audioServiceController.getVolumePercent() + "%");

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // On release the volume is applied again and the 5-second auto-close restarts.
                    audioServiceController.setVolume(seekBar.getProgress());

                    int volumeMax = audioServiceController.getMaxVolume();

                    updateVolumeSeekbar(seekBar.getProgress(), volumeMax);
                    startCloseVolumeMenuTimer();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Dragging cancels the auto-close so the menu does not vanish mid-drag.
                    cancelCloseVolumeMenuTimer();
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    int volumeMax = audioServiceController.getMaxVolume();
                    // The volume is applied on every change, including the poll's own setProgress
                    // calls, which write back the value just read.
                    audioServiceController.setVolume(progress);

                    updateVolumeSeekbar(seekBar.getProgress(), volumeMax);

                    // Only a user drag clears the saved pre-mute level, so a poll update does not
                    // undo the mute memory.
                    if (fromUser) {
                        beforeMuteSoundLevel = -1;
                    }

                    checkSoundMute(radioMuteButton);
                    checkSoundMute(bottomRadioMuteButton);
                }
            });
        }
    }

    /**
     * Schedules a one-shot close 5000 ms from now, replacing any pending one. On firing, each
     * radio view's backdrop is clicked; an error in one container is swallowed so the others still
     * close.
     */
    public void startCloseVolumeMenuTimer() {
        cancelCloseVolumeMenuTimer();

        closeVolumeMenuTimer = new Timer("CancelVolumeMenuTimer");

        TimerTask closeVolumeMenuTask = new TimerTask() {

            @Override
            public void run() {

                handlerWrapper.post(new Runnable() {

                    @Override
                    public void run() {
                        for (ViewContainer container : radioViewContainers.values()) {
                            try {
                                final View volumeLayout = container.getView(R.id.bottom_volume_menu_image_view);
                                if (volumeLayout != null && volumeLayout.getTag() != null && volumeLayout.getTag() instanceof View) {
                                    ((View) volumeLayout.getTag()).performClick();
                                }
                            } catch (Exception ex) {
                            }
                        }
                    }
                });
            }
        };

        closeVolumeMenuTimer.schedule(closeVolumeMenuTask, 5000);
    }

    public void cancelCloseVolumeMenuTimer() {
        if (closeVolumeMenuTimer != null) {
            closeVolumeMenuTimer.cancel();
            closeVolumeMenuTimer = null;
        }
    }

    /**
     * Cancelling first leaves the field null, so a new timer is always created. It polls every 500
     * ms at a fixed rate from now and redraws every radio volume bar and label.
     */
    public void startVolumeUpdateTimer() {
        cancelVolumeUpdateTimer();

        if (audioUpdateTimer == null) {
            audioUpdateTimer = new Timer("UpdateVolumeTimer");

            TimerTask volumeUpdateTask = new TimerTask() {

                @Override
                public void run() {

                    handlerWrapper.post(new Runnable() {

                        @Override
                        public void run() {

                            int volumeMax = audioServiceController.getMaxVolume();
                            int volume = audioServiceController.getVolume();

                            updateVolumeSeekbar(volume, volumeMax);
                        }
                    });

                }
            };

            audioUpdateTimer.scheduleAtFixedRate(volumeUpdateTask, 0, 500);
        }
    }

    public void cancelVolumeUpdateTimer() {
        if (audioUpdateTimer != null) {
            audioUpdateTimer.cancel();
            audioUpdateTimer = null;
        }
    }

    /**
     * Each command leaves one of the play, pause and loading layouts visible on every radio view;
     * any other command changes nothing. Play gets a slow endless fade, buffering a spinner
     * turning every 2000 ms with the percentage hidden until the next percentage broadcast, and
     * pause clears both animations.
     */
    private synchronized void updateRadioUi(String command) {
        for (ViewContainer viewContainer : radioViewContainers.values()) {
            if (PLAY_RADIO.equals(command)) {
                View loadingImageView = viewContainer.getView(R.id.loading_image_view);
                loadingImageView.clearAnimation();

                viewContainer.getView(R.id.loading_view_layout).setVisibility(View.GONE);

                viewContainer.getView(R.id.pause_view_layout).setVisibility(View.GONE);
                viewContainer.getView(R.id.play_view_layout).setVisibility(View.VISIBLE);
                View playImageView = viewContainer.getView(R.id.play_image_view);
                setAnimationsForView(playImageView);

            } else if (BUFFERING_RADIO.equals(command)) {
                View playImageView = viewContainer.getView(R.id.play_image_view);
                playImageView.clearAnimation();

                viewContainer.getView(R.id.play_view_layout).setVisibility(View.GONE);
                viewContainer.getView(R.id.pause_view_layout).setVisibility(View.GONE);

                viewContainer.getView(R.id.loading_view_layout).setVisibility(View.VISIBLE);
                View loadingImageView = viewContainer.getView(R.id.loading_image_view);

                loadingImageView.startAnimation(getAlphaRotation(2000));

                viewContainer.getView(R.id.buffering_image_button).setVisibility(View.GONE);
                viewContainer.getView(R.id.buffering_text_view).setVisibility(View.GONE);
            } else if (PAUSE_RADIO.equals(command)) {
                View playImageView = viewContainer.getView(R.id.play_image_view);
                playImageView.clearAnimation();

                viewContainer.getView(R.id.play_view_layout).setVisibility(View.GONE);

                View loadingImageView = viewContainer.getView(R.id.loading_image_view);
                loadingImageView.clearAnimation();

                viewContainer.getView(R.id.loading_view_layout).setVisibility(View.GONE);

                viewContainer.getView(R.id.pause_view_layout).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Play and resume show the pause icon, buffering shows only the spinner, and pause and stop
     * show the play icon. Pause and stop also apply the hide-track extra when a bundle is present.
     */
    private synchronized void updateEpisodeUi(String command, Bundle bundle) {
        for (ViewContainer viewContainer : episodeViewContainers.values()) {
            if (PLAY_EPISODE.equals(command) || RESUME_EPISODE.equals(command)) {
                stopAnimation(viewContainer, R.id.episode_loading_image_view);
                viewContainer.setVisibility(R.id.episode_play_image_view, View.GONE);
                viewContainer.setVisibility(R.id.episode_pause_image_view, View.VISIBLE);
            } else if (BUFFERING_EPISODE.equals(command)) {
                viewContainer.setVisibility(R.id.episode_play_image_view, View.GONE);
                viewContainer.setVisibility(R.id.episode_pause_image_view, View.GONE);

                startAnimation(viewContainer, R.id.episode_loading_image_view);
            } else if (PAUSE_EPISODE.equals(command) || STOP_EPISODE.equals(command)) {
                stopAnimation(viewContainer, R.id.episode_loading_image_view);
                viewContainer.setVisibility(R.id.episode_play_image_view, View.VISIBLE);
                viewContainer.setVisibility(R.id.episode_pause_image_view, View.GONE);
                if (bundle != null) {
                    if (bundle.getBoolean(EXTRA_EPISODE_HIDE_TRACK, false)) {
                        episodeChangePlayerTrackState(false);
                    } else {
                        episodeChangePlayerTrackState(true);
                    }
                }
            }
        }
    }

    /**
     * The percentage is cut to an integer, not rounded. Example: 7 of 15 gives 46.67 and the label
     * reads "46%". Float division means a zero maximum raises no exception.
     */
    private synchronized void updateVolumeSeekbar(int volume, int volumeMax) {
        float volumePercent = (float) volume / (float) volumeMax * 100.0f;

        String percentTextValue = ((int) volumePercent) + "%";

        for (ViewContainer container : radioViewContainers.values()) {

            SeekBar seekBar = (SeekBar) container.getView(R.id.volume_bar_player_seekbar);
            TextView volumeMenuVolumeLabel = (TextView) container.getView(R.id.bottom_volume_menu_text_view);

            if (seekBar != null) {
                seekBar.setProgress(volume);
            }

            if (volumeMenuVolumeLabel != null) {
                volumeMenuVolumeLabel.setText(percentTextValue);
            }
        }
    }

    /**
     * Clamps to 0..100 and shows the percentage with its button on every radio view. Example: 130
     * is shown as "100%". BUFFERING_RADIO hides both again.
     */
    private synchronized void updateStreamProgress(int bufferedPercent) {
        if (bufferedPercent < 0) {
            bufferedPercent = 0;
        } else if (bufferedPercent > 100) {
            bufferedPercent = 100;
        }

        String percents = bufferedPercent + "%";

        for (ViewContainer container : radioViewContainers.values()) {
            TextView tv = (TextView) container.getView(R.id.buffering_text_view);
            tv.setText(percents);
            tv.setVisibility(View.VISIBLE);
            container.getView(R.id.buffering_image_button).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Writes the value unchanged as the secondary progress of every episode seek bar.
     */
    private synchronized void updateProgressBuffer(int bufferedPercent) {
        for (ViewContainer container : episodeViewContainers.values()) {
            ((SeekBar) container.getView(R.id.episode_seekbar)).setSecondaryProgress(bufferedPercent);
        }

    }

    /**
     * Sets the maximum to the duration as given, so seek bar units match service positions.
     */
    private synchronized void updateProgressMaxPosition(int duration) {
        for (ViewContainer container : episodeViewContainers.values()) {
            ((SeekBar) container.getView(R.id.episode_seekbar)).setMax(duration);
        }

    }

    /**
     * Formats elapsed and remaining time as m:ss, cutting off fractional seconds. Example:
     * position 125000 of 300000 shows "2:05" and "2:55". The parameter hides the currentPosition
     * field, which is not changed.
     */
    private synchronized void updateProgressTime(int currentPosition, int currentDuration) {
        for (ViewContainer container : episodeViewContainers.values()) {
            container.setText(R.id.episode_start_time_textview, String.format("%d:%02d", currentPosition / 1000 / 60, (currentPosition / 1000) % 60));
            container.setText(R.id.episode_end_time_textview, String.format("%d:%02d", (currentDuration - currentPosition) / 1000 / 60, ((currentDuration - currentPosition) / 1000) % 60));
        }
    }

    private synchronized void updateProgressPosition(int position) {
        for (ViewContainer container : episodeViewContainers.values()) {
            ((SeekBar) container.getView(R.id.episode_seekbar)).setProgress(position);
        }
    }

    /**
     * Clears both labels and sets progress, secondary progress and maximum to 0 on every episode
     * seek bar.
     */
    private synchronized void resetEpisodeProgress() {
        for (ViewContainer container : episodeViewContainers.values()) {
            container.setText(R.id.episode_start_time_textview, "00:00");
            container.setText(R.id.episode_end_time_textview, "00:00");
            ((SeekBar) container.getView(R.id.episode_seekbar)).setProgress(0);
            ((SeekBar) container.getView(R.id.episode_seekbar)).setSecondaryProgress(0);
            ((SeekBar) container.getView(R.id.episode_seekbar)).setMax(0);
        }
    }

    /**
     * The spin starts only if none is attached, so repeated buffering updates do not restart it.
     * The image is drawn at alpha 150 of 255 while spinning, and the view must be an ImageView.
     */
    private void startAnimation(ViewContainer container, int resId) {
        container.setVisibility(resId, View.VISIBLE);
        View animatedView = container.getView(resId);
        if (animatedView != null && animatedView.getAnimation() == null) {
            ((ImageView) animatedView).setAlpha(150);
            animatedView.startAnimation(getAlphaRotation(2000));
        }
    }

    /**
     * Hides the view and detaches its animation, so a later startAnimation sees none and starts a
     * new one.
     */
    private void stopAnimation(ViewContainer container, int resId) {
        container.setVisibility(resId, View.GONE);
        View animatedView = container.getView(resId);
        if (animatedView != null && animatedView.getAnimation() != null) {
            animatedView.clearAnimation();
        }
    }

    /**
     * Endless rotation around the view's center, one full turn per duration in milliseconds.
     */
    private Animation getAlphaRotation(int duration) {
        RotateAnimation animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(duration);
        animation.setRepeatCount(Animation.INFINITE);
        return animation;
    }

    /**
     * Endless pulse: fade out over 2000 ms, fade in over 2000 ms, each end starting the other,
     * beginning with the fade out.
     */
    private void setAnimationsForView(final View view) {
        final Animation animationIn = new AlphaAnimation(0f, 1f);
        final Animation animationOut = new AlphaAnimation(1f, 0f);

        animationIn.setDuration(2000);
        animationOut.setDuration(2000);

        animationIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.startAnimation(animationOut);
            }
        });

        animationOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.startAnimation(animationIn);
            }
        });

        view.startAnimation(animationOut);
    }

    public void isReadyAsync(Runnable runnable, Handler handler) {
        // The runnable and handler go straight to the service controller, which decides when and
        // where to run it.
        audioServiceController.isReadyAsync(runnable, handler);
    }

    /**
     * Posts one dialog per radio view that has a player frame, built from that view's own context,
     * since a dialog needs a window and appContext has none. The flag is set once for the batch,
     * and the first cancel clears it.
     */
    private void showErrorMessage(final String message) {
        synchronized (messageBoxLocker) {
            if (!isMessageShowing) {
                isMessageShowing = true;

                for (ViewContainer container : radioViewContainers.values()) {
                    final View v = container.getView(R.id.player_button_frame_layout);

                    if (v != null) {
                        v.post(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                                builder.setMessage(message);
                                builder.setCancelable(true);
                                builder.setPositiveButton(R.string.ok_button,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // OK cancels instead of dismissing, so the cancel
                                                // listener runs and clears the flag, as a tap
                                                // outside does.
                                                dialog.cancel();
                                            }
                                        });
                                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        synchronized (messageBoxLocker) {
                                            isMessageShowing = false;
                                        }
                                    }
                                });

                                AlertDialog alert = builder.create();
                                alert.setCanceledOnTouchOutside(true);
                                alert.show();
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public boolean isClosed() {
        // Reports the flag set by initialize and dispose.
        return isClosed;
    }

    /**
     * Gives callers direct access to the service controller this object forwards to.
     */
    public AudioServiceController getController() {
        return audioServiceController;
    }

    @Override
    public int getName() {
        // Fixed value this object reports through ObjectManager.ManagedObject.
        return 2;
    }
}
