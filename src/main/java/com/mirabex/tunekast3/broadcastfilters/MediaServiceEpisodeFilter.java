/*
 * Handles media-service callbacks while an episode file plays, under CONTEXT_EPISODE, and keeps
 * the pre-roll request in the controller's episode info in step with playback. When the request is
 * 4, a stop moves it to 5 and starts the episode itself through playEpisode. Positions are saved
 * through saveLastEpisodePosition only when the relevant request is 5. On interrupting stops, the
 * current and previous episode info are compared to decide whose pre-roll request governs the
 * save.
 */
package com.mirabex.tunekast3.broadcastfilters;

import android.os.Bundle;
import android.text.TextUtils;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioServiceController;

public class MediaServiceEpisodeFilter extends MediaServiceFilter
{
	public MediaServiceEpisodeFilter(AudioServiceController audioServiceController)
	{
		super(audioServiceController);
	}

	@Override
	public int getFilterContext()
	{
		return AudioServiceController.CONTEXT_EPISODE;
	}

	@Override
	public String getName()
	{
		return "EpisodeFilter";
	}

	@Override
	public boolean onBufferingNative()
	{
		boolean result = false;
		// This check is the inverse of the one in the ad and breaking-news filters: buffering is
		// reported only when isPlayingNotRadio is false.
		if (!this.audioServiceController.isPlayingNotRadio())
		{
			this.audioServiceController.updateUi("com.mirabex.WORLAMAudioUiController.BufferingEpisode", null);
			result = true;
		}
		return result;
	}

	@Override
	public boolean onStartNative()
	{
		this.audioServiceController.log("Start native: play file");
		this.audioServiceController.updateUi("com.mirabex.WORLAMAudioUiController.PlayEpisode", null);
		return true;
	}

	@Override
	public boolean onStopNative(int stoppingContext, int trackPositionInMilliseconds)
	{
		// The stopped-episode UI action is sent before any branch, so every stop context,
		// including unknown ones, updates the UI.
		this.audioServiceController.updateUi("com.mirabex.WORLAMAudioUiController.StoppedEpisode", null);
		this.audioServiceController.log("Stop episode");
		// Contexts 1, 0 and 3 are handled here; contexts 2, 4 and 5 take the interrupt path below.
		if ((stoppingContext == 1) || (stoppingContext == 0) || (stoppingContext == 3))
		{
			this.audioServiceController.log("Stop episode: no interupt, mabe preroll finished?");

			// Pre-roll finished: mark it as played and start the episode itself
			if (this.audioServiceController.getEpisodeInfo().getPrerollRequest() == 4)
			{
				this.audioServiceController.getEpisodeInfo().setPrerollRequest(5);
				this.audioServiceController.log("Stop episode: yes, preroll stopped - call playEpisode");
				// The position reported with this stop is saved before playEpisode starts new
				// playback.
				this.audioServiceController.saveLastEpisodePosition(trackPositionInMilliseconds);

				Bundle b = new Bundle();
				// EPISODE_HIDE_TRACK set to false goes with a second stopped-episode update, after
				// the first update that was sent without extras.
				b.putBoolean("EPISODE_HIDE_TRACK", false);
				this.audioServiceController.updateUi("com.mirabex.WORLAMAudioUiController.StoppedEpisode", b);
				this.audioServiceController.playEpisode();
			}
			else
			{
				// Requests 5 and 0 reset the episode audio URL. runNextPlay then follows only if
				// the controller's stream interrupt flag is set.
				if ((this.audioServiceController.getEpisodeInfo().getPrerollRequest() == 5) ||
						(this.audioServiceController.getEpisodeInfo().getPrerollRequest() == 0))
				{
					this.audioServiceController.getMediaServiceFacade().setEpisodeAudioUrl("");

					if (this.audioServiceController.isStreamInterrupt())
					{
						this.audioServiceController.log("Stop episode: and call next play");
						this.audioServiceController.runNextPlay();
					}
					else
					{
						this.audioServiceController.log("Stop episode: and call next play");
					}
				}
				this.audioServiceController.log("Stop episode: no, wait user action.");
			}
		}
		else if ((stoppingContext == 2) || (stoppingContext == 4) || (stoppingContext == 5))
		{
			this.audioServiceController.log("Stop episode: stop context = " + stoppingContext);
			String currentEpisodeId = this.audioServiceController.getEpisodeInfo().getEpisodeId();
			String previousEpisodeId = this.audioServiceController.getPreviousEpisodeInfo().getEpisodeId();
			// Nothing is saved unless both episode ids are non-empty. Ids are compared ignoring
			// case, so "Ep12" and "ep12" count as the same episode and the current info's request
			// decides; different ids use the previous info's request instead.
			if (!TextUtils.isEmpty(currentEpisodeId) && !TextUtils.isEmpty(previousEpisodeId))
			{
				if (currentEpisodeId.equalsIgnoreCase(previousEpisodeId))
				{
					this.audioServiceController.log("Stop episode: episode was interupted stop context = " + stoppingContext);
					if (this.audioServiceController.getEpisodeInfo().getPrerollRequest() == 5)
					{
						this.audioServiceController.saveLastEpisodePosition(trackPositionInMilliseconds);
					}
				}
				else
				{
					this.audioServiceController.log("Stop episode: episode was changed stop context = " + stoppingContext);
					if (this.audioServiceController.getPreviousEpisodeInfo().getPrerollRequest() == 5)
					{
						this.audioServiceController.saveLastEpisodePosition(trackPositionInMilliseconds);
					}
				}
			}
		}
		else
		{
			this.audioServiceController.log("Stop episode: unknown stop context = " + stoppingContext);
		}
		return true;
	}

	@Override
	public boolean onPauseNative(int position)
	{
		// The position is saved only once the pre-roll request has reached 5, so a pause while the
		// request is 4 stores nothing.
		if (this.audioServiceController.getEpisodeInfo().getPrerollRequest() == 5)
		{
			this.audioServiceController.saveLastEpisodePosition(position);
		}
		this.audioServiceController.log("Paused episode");
		this.audioServiceController.updateUi("com.mirabex.WORLAMAudioUiController.PauseEpisode", null);
		return true;
	}

	@Override
	public boolean onResumeNative()
	{
		this.audioServiceController.log("Resume: episode");
		this.audioServiceController.updateUi("com.mirabex.WORLAMAudioUiController.ResumeEpisode", null);
		return true;
	}

	@Override
	public boolean onBufferingPercentNative(int percent)
	{
		boolean result = false;
		// The percent goes to the UI under BUFFER_PERCENT only while an episode plays; otherwise
		// nothing is sent and false is returned.
		if (this.audioServiceController.isEpisodePlaying())
		{
			Bundle b = new Bundle();
			b.putInt(MediaPlayerService.BUFFER_PERCENT, percent);
			this.audioServiceController.updateUi("com.mirabex.WORLAMAudioUiController.BufferingEpisodePercent", b);
			result =  true;
		}
		return result;
	}
}
