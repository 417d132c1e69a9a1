/*
 * A sticky background service ticks once per second on a Handler, counting down two timers stored
 * in the "TimeToNotify" preferences and posting a notification when each one crosses zero. The
 * first tick after a start loads both stored values into fields. Every tick then takes 1000 from
 * the energy value and 1 from the reminder value, writes both back and posts the next tick, until
 * both have passed their notification windows. Setting the static StopService flag makes the next
 * tick zero both stored values and stop the service.
 */
package com.melviren.fuelPushManager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

public class MyService extends Service {

	/**
	 * False means the next tick must reload both counters from preferences, and onCreate resets it
	 * so a restarted service reads the persisted values.
	 */
	public static boolean isServiceActive = false;
	public static boolean StopService = false;

	Bitmap bmp = null;
	int energyPushTimeLeft;
	int reminderTimeLeft;

	private final Handler mHandler = new Handler();
	public static String EnergyText, ReminderText, PackageName;

	@Override
	public void onCreate() {
		super.onCreate();
		isServiceActive = false;
		StopService = false;
		stopTimer();
		Log.e("", " Service Start");
		mHandler.postDelayed(mUpdateTime, 1 * 1000);

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		return START_STICKY;

	}

	@Override
	public void onDestroy() {
		stopTimer();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Any exception during a tick stops the service, and no further tick is posted.
	 */
	Runnable mUpdateTime = new Runnable() {
		public void run() {

			try {
				updateTime();
			} catch (Exception e) {
				stopSelf();
			}

		}

	};

	void updateTime() {

		Log.e("", " timer started ");

		if (StopService) {

			mHandler.removeCallbacks(mUpdateTime);
			Log.e("", " pause service called");
			SharedPreferences settings = getApplicationContext()
					.getSharedPreferences("TimeToNotify", 0);
			SharedPreferences.Editor prefEditor = settings.edit();
			prefEditor.putInt("TimeInMilis", 0);
			prefEditor.commit();

			prefEditor.putInt("ReminderCallDuration", 0);
			prefEditor.commit();

			isServiceActive = false;
			stopSelf();

		} else {

			if (!isServiceActive) {
				isServiceActive = true;
				SharedPreferences settings = getSharedPreferences(
						"TimeToNotify", 0);
				int energyPushTime = settings.getInt("TimeInMilis", 0);
				Log.e("", " energyPushTime = " + energyPushTime);
				int timeReminder = settings.getInt(
						"ReminderCallDuration", 0);
				Log.e("", " timeReminder = " + timeReminder);
				energyPushTimeLeft = energyPushTime;
				reminderTimeLeft = timeReminder;

			}

			// The energy counter is in milliseconds and the reminder counter is in ticks, so both
			// lose one second per tick.
			energyPushTimeLeft = energyPushTimeLeft - 1000;
			Log.e("", "" + energyPushTimeLeft);

			SharedPreferences settings = getApplicationContext()
					.getSharedPreferences("TimeToNotify", 0);
			SharedPreferences.Editor prefEditor = settings.edit();
			prefEditor.putInt("TimeInMilis", energyPushTimeLeft);
			prefEditor.commit();

			reminderTimeLeft = reminderTimeLeft - 1;
			Log.e("", "" + reminderTimeLeft);
			prefEditor.putInt("ReminderCallDuration",
					reminderTimeLeft);
			prefEditor.commit();

			// This is true on exactly one tick when counting from a non-negative start. For
			// example, 2500 goes to 1500, then 500, then -500, which notifies, then -1500, which
			// does not.
			if (energyPushTimeLeft < 0 && energyPushTimeLeft >= -1000) {

				showPush("Your Energy is Full!!", "Its time to teach other gangsters a lesson", 1);
			}

			// The reminder value reaches -1 only once. For example, a stored 3 goes to 2, 1, 0 and
			// then -1, and it notifies on the fourth tick.
			if (reminderTimeLeft < 0 && reminderTimeLeft >= -1) {
				showPush("Your are being missed!!", "Get back! there are some new gangsters in town.", 2);
			}

			// The service stops only after both notification windows have passed, so the energy
			// value is below -1000 and the reminder value is below -1. The stored negative values
			// then make a restarted service stop on its first tick without notifying.
			if (reminderTimeLeft < -1 && energyPushTimeLeft < -1000) {
				Log.e("", " Stopping Service ");
				stopSelf();
			} else {
				mHandler.postDelayed(mUpdateTime, 1 * 1000);
			}

		}

	}

	/**
	 * The id serves as both the notification id and the PendingIntent request code, so each timer
	 * replaces only its own earlier notification. The icon falls back to a resource lookup when
	 * the target package is not found.
	 */
	void showPush(CharSequence title, CharSequence disc, int id) {
		Log.e("showPush", title.toString());
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		int icon;
		Resources res = this.getResources();

		try {
			icon = this.getPackageManager().getApplicationInfo("com.gs.miami.crime.simulator.gangster", 0).icon;
		} catch (PackageManager.NameNotFoundException e) {
			icon = res.getIdentifier("app_icon", "drawable", "com.gs.miami.crime.simulator.gangster");
			e.printStackTrace();
		}

		Notification notification = new Notification(icon, title,
				System.currentTimeMillis());

		Intent notificationIntent = this.getPackageManager()
				.getLaunchIntentForPackage("com.gs.miami.crime.simulator.gangster");

		PendingIntent contentIntent = PendingIntent.getActivity(this, id,
				notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		notification.setLatestEventInfo(this, title, disc, contentIntent);

		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		if (mNotificationManager != null)
			mNotificationManager.notify(id, notification);

	}

	/**
	 * This is called from onCreate and onDestroy so that no queued tick runs on a destroyed
	 * service.
	 */
	public void stopTimer() {

		try {
			mHandler.removeCallbacks(mUpdateTime);
		} catch (Exception e) {
		}

	}
}
