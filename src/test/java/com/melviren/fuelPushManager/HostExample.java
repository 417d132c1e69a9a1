/*
 * Runs the service second by second on Robolectric as the game would, with the energy and reminder
 * counters, the run length and an optional stop second taken from system properties. After each
 * one-second tick it prints both stored counters and any notification not printed before. It ends
 * early once the service has stopped itself.
 */
package com.melviren.fuelPushManager;

import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.service.notification.StatusBarNotification;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Plays the game's part by hand; see the README. */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

	@Test
	public void run() {
		// The counters are seeded before the service starts, so the service sees them from its
		// first tick.
		SharedPreferences prefs = MyServiceTest.host(Integer.getInteger("energy", 2500), Integer.getInteger("reminder", 3));
		MyService service = MyServiceTest.start();
		Set<Notification> seen = new HashSet<>();
		for (int second = 1; second <= Integer.getInteger("seconds", 10); second++) {
			// The default stop of 0 never matches, because seconds count from 1.
			if (second == Integer.getInteger("stop", 0))
				MyService.StopService = true;
			MyServiceTest.tick();
			System.out.println("second " + second + ": TimeInMilis=" + prefs.getInt("TimeInMilis", 0)
					+ " ReminderCallDuration=" + prefs.getInt("ReminderCallDuration", 0));
			for (StatusBarNotification posted : getApplication().getSystemService(NotificationManager.class)
					.getActiveNotifications()) {
				Notification n = posted.getNotification();
				// Active notifications are listed again every second; the set lets each push be
				// printed only the first time it appears.
				if (seen.add(n))
					System.out.println("second " + second + ": push " + posted.getId() + " \""
							+ n.extras.getCharSequence(Notification.EXTRA_TITLE) + "\" "
							+ n.extras.getCharSequence(Notification.EXTRA_TEXT));
			}
			if (shadowOf(service).isStoppedBySelf()) {
				System.out.println("second " + second + ": the service stopped itself");
				return;
			}
		}
	}
}
