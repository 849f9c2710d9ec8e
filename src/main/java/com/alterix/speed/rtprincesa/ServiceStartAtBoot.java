package com.alterix.speed.rtprincesa;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

public class ServiceStartAtBoot extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, Intent intent) {
		// Starts DummyService 60 s after any broadcast reaching here; the intent action is never
		// checked. The alarm keeps the delay, so the start comes even if this process is gone by
		// then; a later broadcast moves the same alarm.
		AlarmManager Alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 60000,
				PendingIntent.getService(context, 0, new Intent(context, DummyService.class), 0));
		Log.i("ServiceStartAtBoot", "DummyService start scheduled");
	}
}
