/*
 * Relays incoming broadcasts to NotificationService and keeps the original action, so the service
 * can choose what to do.
 */
package com.obvivex.uem.dt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class NotificationReceiver
	extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.d("NotificationReceiver", "onReceive:" + intent.toString());
		// The startup action carries no data and is forwarded bare. Any other action is forwarded
		// with its extras, and is dropped when it has none.
		if (NotificationService.ACTION_APP_STARTUP.equals(intent.getAction()))
		{
			Intent serviceIntent = new Intent(context, NotificationService.class);
			serviceIntent.setAction(intent.getAction());
			context.startService(serviceIntent);
		}
		else
		{
			Bundle extras = intent.getExtras();
			if (extras != null) {

				Intent serviceIntent = new Intent(context, NotificationService.class);
				serviceIntent.putExtras(extras);
				serviceIntent.setAction(intent.getAction());
				context.startService(serviceIntent);
			}
		}

	}

}
