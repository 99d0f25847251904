package com.mirabex.tunekast3.controllers;

/**
 * The episode in the player. The pre-roll request is 4 while its pre-roll is still to play, 5 once
 * it has played or when there is none, and 0 while no episode is set.
 */
public class EpisodeInfo {
	private final String episodeId;
	private final String audioUrl;
	private final String prerollUrl;
	private int prerollRequest;

	public EpisodeInfo(String episodeId, String audioUrl, String prerollUrl, int prerollRequest) {
		this.episodeId = episodeId;
		this.audioUrl = audioUrl;
		this.prerollUrl = prerollUrl;
		this.prerollRequest = prerollRequest;
	}

	public String getEpisodeId() {
		return episodeId;
	}

	public String getAudioUrl() {
		return audioUrl;
	}

	public String getPrerollUrl() {
		return prerollUrl;
	}

	public int getPrerollRequest() {
		return prerollRequest;
	}

	public void setPrerollRequest(int prerollRequest) {
		this.prerollRequest = prerollRequest;
	}
}
