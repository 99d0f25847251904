package com.mirabex.tunekast3.controllers;

/**
 * Where the radio's start sequence is: the audio ad before the stream and the breaking news are
 * each in progress from their request until they finish.
 */
public class StartSequenceState {
	private boolean processingPreRollAudio;
	private boolean audioAdPlayed;
	private boolean processingBreakingNews;

	public boolean isProcessingPreRollAudio() {
		return processingPreRollAudio;
	}

	public void setProcessingPreRollAudio(boolean processingPreRollAudio) {
		this.processingPreRollAudio = processingPreRollAudio;
	}

	/**
	 * True while the audio ad is being played.
	 */
	public boolean isAudioAdPlayed() {
		return audioAdPlayed;
	}

	public void setAudioAdPlayed(boolean audioAdPlayed) {
		this.audioAdPlayed = audioAdPlayed;
	}

	public boolean isProcessingBreakingNews() {
		return processingBreakingNews;
	}

	public void setProcessingBreakingNews(boolean processingBreakingNews) {
		this.processingBreakingNews = processingBreakingNews;
	}
}
