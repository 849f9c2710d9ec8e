package com.alterix.speed.rtprincesa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class ServiceStartAtBoot extends BroadcastReceiver {
	public Timer DelayTimer;
	@Override
	public void onReceive(final Context context, Intent intent) {
		DelayTimer = new Timer();
		// Starts DummyService 60 s after any broadcast reaching here; the intent action is never
		// checked.
		DelayTimer.schedule(new TimerTask() 
		{
			public void run() 
			{
				Intent i = new Intent(context, DummyService.class);
				context.startService(i);
				Log.i("ServiceStartAtBoot", "DummyService Started");
			}
		}, 60000);
	}
}
