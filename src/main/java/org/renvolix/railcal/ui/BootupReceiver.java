/*
 * When its broadcast arrives, sets two inexact repeating RTC alarms, one starting UrlQService and
 * one starting NotifQService.
 */
package org.renvolix.railcal.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.renvolix.railcal.services.NotifQService;
import org.renvolix.railcal.services.UrlQService;

public class BootupReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent urlQIntent = new Intent(context, UrlQService.class);
		Intent notifQIntent = new Intent(context, NotifQService.class);

		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		// The first run is one minute from now (60 * 1000 ms), then about every 300000 ms, or five
		// minutes. RTC alarms do not wake the device. Both alarms use request code 0, but their
		// target intents differ, so they stay separate.
		alarmManager.setInexactRepeating(AlarmManager.RTC,
				System.currentTimeMillis() + 60 * 1000, 5 * 60 * 1000,
				PendingIntent.getService(context, 0, urlQIntent,
						PendingIntent.FLAG_UPDATE_CURRENT));

		alarmManager.setInexactRepeating(AlarmManager.RTC,
				System.currentTimeMillis() + 60 * 1000, 5 * 60 * 1000,
				PendingIntent.getService(context, 0, notifQIntent,
						PendingIntent.FLAG_UPDATE_CURRENT));

	}

}
