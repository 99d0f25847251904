/*
 * Tests the blank background activity, which stops itself either after a countdown or when a stop
 * broadcast arrives, as its intent extras choose. Its countdown ticks on a real timer thread and
 * posts to the main looper, so the tests sleep in real time and then idle the looper to deliver
 * updates. They check the labels for call type and seconds left, that it finishes with a toast or
 * on the broadcast, and that destroying it ends the ticks and unregisters its receiver.
 */
package com.mirabex.tunekast3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.mirabex.tunekast3.activities.BlankActivityForBackgroundTests;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class BlankActivityForBackgroundTestsTest extends AppTestCase {

	private static ActivityController<BlankActivityForBackgroundTests> launch(Intent intent) {
		return Robolectric.buildActivity(BlankActivityForBackgroundTests.class, intent).setup();
	}

	/**
	 * Reads the current text of one of the activity's labels by id.
	 */
	private static String text(BlankActivityForBackgroundTests activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The countdown runs on a timer thread in real time, and posts to the main looper. */
	private static void wait(int millis) throws InterruptedException {
		Thread.sleep(millis);
		idle(10);
	}

	/**
	 * Polls at most 50 times, 100 ms apart, so about five seconds, until the label shows something
	 * else or the activity is finishing.
	 */
	private static void waitUntilNot(BlankActivityForBackgroundTests activity, String shown) throws InterruptedException {
		for (int i = 0; i < 50 && !activity.isFinishing() && shown.equals(text(activity, R.id.additional_text_view)); i++) {
			wait(100);
		}
	}

	@Test
	public void noExtrasCountDownFromThirtySeconds() throws Exception {
		BlankActivityForBackgroundTests activity = launch(new Intent()).get();
		assertEquals("Called for default timer (30)", text(activity, R.id.call_type_text));
		waitUntilNot(activity, "Activity will stop after : 30 sec");
		// One tick has passed, but a real sleep can overrun into the next second, so both 28 and
		// 29 are accepted.
		assertTrue(text(activity, R.id.additional_text_view).matches("Activity will stop after : 2[89] sec"));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void timeoutCountsDownThenFinishes() throws Exception {
		Intent intent = new Intent().putExtra(BlankActivityForBackgroundTests.EXTRA_STOP_TYPE, BlankActivityForBackgroundTests.STOP_TYPE_BY_TIMEOUT)
				.putExtra(BlankActivityForBackgroundTests.EXTRA_STOP_TIMEOUT, 2000);
		ActivityController<BlankActivityForBackgroundTests> controller = launch(intent);
		BlankActivityForBackgroundTests activity = controller.get();
		assertEquals("Called for timer (2000)", text(activity, R.id.call_type_text));
		// The timeout extra is in milliseconds and is shown in whole seconds: 2000 ms reads as 2
		// sec.
		assertEquals("Activity will stop after : 2 sec", text(activity, R.id.additional_text_view));
		waitUntilNot(activity, "Activity will stop after : 2 sec");
		// Waiting twice lets the label move from 2 to 1 and then past 1, by which time the
		// activity is finishing.
		waitUntilNot(activity, text(activity, R.id.additional_text_view));
		assertTrue(activity.isFinishing());
		assertEquals("Stop blank activity -> go foraground", ShadowToast.getTextOfLatestToast());

		// once destroyed, its countdown ticks no more
		controller.pause().stop().destroy();
		int toasts = ShadowToast.shownToastCount();
		// Waits longer than a one-second step; the toast count must not grow once the activity is
		// destroyed.
		wait(1200);
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	@Test
	public void broadcastTypeWaitsForTheStopBroadcast() throws Exception {
		Intent intent = new Intent().putExtra(BlankActivityForBackgroundTests.EXTRA_STOP_TYPE, BlankActivityForBackgroundTests.STOP_TYPE_BY_BROADCAST);
		ActivityController<BlankActivityForBackgroundTests> controller = launch(intent);
		// More than a second passes, yet with the broadcast type the activity must not finish on
		// its own.
		wait(1300);
		assertFalse(controller.get().isFinishing());

		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BlankActivityForBackgroundTests.BROADCAST_ACTION_STOP));
		idle(200);
		assertTrue(controller.get().isFinishing());
		// Counting receivers before the destroy lets a drop of exactly one show that the activity
		// unregistered its stop receiver.
		int receivers = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size();
		controller.pause().stop().destroy();
		assertEquals(receivers - 1, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
	}
}
