/*
 * Handles media-service callbacks for the alarm intro audio, under CONTEXT_ALARM_INTRO. Start,
 * buffering, pause and resume all push the same paused-radio UI action. On stop, the stop context
 * decides whether continueAlarmIntro is called and with which flag.
 */
package com.mirabex.tunekast3.broadcastfilters;

import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.axhive.logging.LogFactory;

public class MediaServiceAlarmIntroFilter extends MediaServiceFilter
{
	public MediaServiceAlarmIntroFilter(AudioServiceController audioServiceController)
	{
		super(audioServiceController);
	}

	@Override
	public int getFilterContext()
	{
		return AudioServiceController.CONTEXT_ALARM_INTRO;
	}

	@Override
	public String getName()
	{
		return "AlarmIntroFilter";
	}

	@Override
	public boolean onStopNative(int stoppingContext, int trackPositionInMilliseconds)
	{
		// Only contexts 0, 1 and 3 return true; any other stop context returns false without
		// touching the controller. Context 1 continues the alarm with false, context 3 continues
		// it with true, and context 0 only logs an error.
		boolean result = false;
		if (stoppingContext == 0)
		{
			result = true;
			LogFactory.get().e(AudioServiceController.class, "Alarm intro stopped");
		}
		else if (stoppingContext == 1)
		{
			result = true;
			audioServiceController.continueAlarmIntro(false);
		}
		else if (stoppingContext == 3)
		{
			result = true;
			audioServiceController.continueAlarmIntro(true);
		}
		return result;
	}

	@Override
	public boolean onBufferingNative()
	{
		audioServiceController.updateUi("com.mirabex.WORLAMAudioUiController.PauseRadio", null);
		return true;
	}

	@Override
	public boolean onStartNative()
	{
		audioServiceController.log("Start Alarm Intro");
		audioServiceController.updateUi("com.mirabex.WORLAMAudioUiController.PauseRadio", null);
		return true;
	}

	@Override
	public boolean onPauseNative(int position)
	{
		audioServiceController.log("Paused Alarm intro");
		audioServiceController.updateUi("com.mirabex.WORLAMAudioUiController.PauseRadio", null);
		return true;
	}

	@Override
	public boolean onResumeNative()
	{
		audioServiceController.log("Resume: Alarm intro");
		audioServiceController.updateUi("com.mirabex.WORLAMAudioUiController.PauseRadio", null);
		return true;
	}
}
