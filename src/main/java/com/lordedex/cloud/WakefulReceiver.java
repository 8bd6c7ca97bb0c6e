package com.lordedex.cloud;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.lordedex.service.LordedexService;

/**
 * Routes every received broadcast to LordedexService and holds a wake lock while that service
 * starts.
 */
public class WakefulReceiver extends WakefulBroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Specify the service class name explicitly.
		intent.putExtra("b", "GCM");
		// Replaces whatever target the intent had, so the same intent with its extras reaches the
		// service.
		intent.setComponent(new ComponentName(context.getPackageName(),
                LordedexService.class.getName()));
		
		// Start the service, keeping the device awake while it is launching.
        startWakefulService(context, intent);

		// Report success as the result code of this broadcast.
		setResultCode(Activity.RESULT_OK);
	}
}
