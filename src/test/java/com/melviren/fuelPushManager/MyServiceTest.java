/*
 * Tests MyService on Robolectric, with the main looper advanced by hand. host plays the game's
 * part: it registers a launcher activity for the game and stores both counters in the TimeToNotify
 * preferences. start then creates the service and sends its start command, tick moves time on one
 * second, and pushes reads what was posted. Each test calls host before start so the service reads
 * the seeded values. resetStop clears the static stop flag so that a stop set in one test does not
 * carry into the next.
 */
package com.melviren.fuelPushManager;

import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {

	/**
	 * The tests expect a push's content intent to target this component.
	 */
	static final ComponentName GAME = new ComponentName("com.gs.miami.crime.simulator.gangster", "Game");

	/** The game's part: the game installed with a launcher activity, and both counters stored. */
	static SharedPreferences host(int energy, int reminder) {
		IntentFilter launcher = new IntentFilter("android.intent.action.MAIN");
		launcher.addCategory("android.intent.category.LAUNCHER");
		ShadowPackageManager packages = shadowOf(getApplication().getPackageManager());
		packages.addActivityIfNotPresent(GAME);
		packages.addIntentFilterForActivity(GAME, launcher);
		SharedPreferences prefs = getApplication().getSharedPreferences("TimeToNotify", 0);
		// commit writes synchronously, so the values are stored before the service is built.
		prefs.edit().putInt("TimeInMilis", energy).putInt("ReminderCallDuration", reminder).commit();
		return prefs;
	}

	static void tick() {
		// Runs every main-looper task due within the next second, so one call is one second of
		// service time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	static ShadowNotificationManager pushes() {
		return shadowOf(getApplication().getSystemService(NotificationManager.class));
	}

	/** Started as the game starts it: created, then its start command. */
	static MyService start() {
		return Robolectric.buildService(MyService.class).create().startCommand(0, 1).get();
	}

	@After
	public void resetStop() {
		MyService.StopService = false;
	}

	/**
	 * With 2500 and 3 seeded, the asserts expect the energy push as id 1 on the third tick. They
	 * expect the reminder as id 2 on the fourth, and a self-stop on the fifth.
	 */
	@Test
	public void bothPushesFireOnceOnTheirTickThenServiceStops() {
		host(2500, 3);
		MyService service = start();
		tick();
		tick();
		assertEquals(0, pushes().size());
		tick();
		Notification energy = pushes().getNotification(1);
		assertEquals("Your Energy is Full!!", energy.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(1, pushes().size());
		tick();
		Notification reminder = pushes().getNotification(2);
		assertEquals("Your are being missed!!", reminder.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertFalse(shadowOf(service).isStoppedBySelf());
		tick();
		assertTrue(shadowOf(service).isStoppedBySelf());
		// An extra tick after the stop checks that nothing is re-posted: the same objects remain
		// and the count stays 2.
		tick();
		assertSame(energy, pushes().getNotification(1));
		assertSame(reminder, pushes().getNotification(2));
		assertEquals(2, pushes().size());
		assertEquals(Notification.FLAG_AUTO_CANCEL, reminder.flags & Notification.FLAG_AUTO_CANCEL);
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, reminder.defaults);
		// The pending intent's request code matches the reminder's notification id.
		assertEquals(2, shadowOf(reminder.contentIntent).getRequestCode());
		assertEquals(GAME, shadowOf(reminder.contentIntent).getSavedIntent().getComponent());
	}

	@Test
	public void newInstanceResumesFromSavedCounters() {
		SharedPreferences prefs = host(5000, 10);
		// Created without a start command; the asserts still expect its two ticks to count.
		ServiceController<MyService> first = Robolectric.buildService(MyService.class).create();
		tick();
		tick();
		first.destroy();
		start();
		tick();
		// Three ticks across both instances, each taking 1000: 5000 − 3×1000 = 2000, and 10 − 3 =
		// 7.
		assertEquals(2000, prefs.getInt("TimeInMilis", 0));
		assertEquals(7, prefs.getInt("ReminderCallDuration", 0));
	}

	@Test
	public void stopServiceZeroesCountersAndStops() {
		SharedPreferences prefs = host(5000, 8);
		MyService service = start();
		tick();
		// Set between ticks. The service is expected to zero both counters, stop itself and post
		// nothing.
		MyService.StopService = true;
		tick();
		tick();
		assertEquals(0, prefs.getInt("TimeInMilis", -1));
		assertEquals(0, prefs.getInt("ReminderCallDuration", -1));
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertEquals(0, pushes().size());
	}

	@Test
	public void counterOfAnotherTypeEndsServiceOnFirstTick() {
		// Stores TimeInMilis as a String, so reading it as an int fails; the service is expected
		// to stop on its first tick.
		host(500, 0).edit().putString("TimeInMilis", "500").commit();
		MyService service = start();
		tick();
		assertTrue(shadowOf(service).isStoppedBySelf());
		tick();
		assertEquals(0, pushes().size());
	}
}
