/*
 * Started by an alarm, this service wakes the screen, lifts the keyguard and opens CallingActivity
 * with the call number from its intent, then stops itself at once.
 */
package us.belsatia.fake.call;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;

@SuppressWarnings("deprecation")
public class ServiceRunningActivity extends Service {
	private PowerManager.WakeLock wakeLock;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// ACQUIRE_CAUSES_WAKEUP makes taking the lock turn the screen on, rather than only keep it
		// on.
		wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "A");
		wakeLock.acquire();
		((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("TAG").disableKeyguard();
		Intent callingActivity = new Intent(getBaseContext(), CallingActivity.class);
		Bundle extras = intent.getExtras();
		// Without extras, the call screen starts with no "call" extra.
		if (extras != null) {
			callingActivity.putExtra("call", extras.getInt("call"));
		}
		// NEW_TASK is required to start an activity from a service context.
		callingActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getBaseContext().startActivity(callingActivity);
		stopSelf();
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// The lock has woken the screen; the call screen keeps it on from here.
		wakeLock.release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
