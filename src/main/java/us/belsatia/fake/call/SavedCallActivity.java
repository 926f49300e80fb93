/*
 * Lists saved fake calls and lets the user run one again. Calls are serialized SavedCall objects
 * in private files named "Call 1" up to the index in the "last" preference. They are read newest
 * first, and each one that loads goes into savedCalls with its file number at the same position in
 * callIndexes. Picking a row shows the call's settings and, unless its scheduled time has passed,
 * offers to call again at once, after a delay in seconds, or at an absolute time through an alarm
 * that starts ServiceRunningActivity. With no calls loaded, it sends the user to the custom-call
 * screen.
 */
package us.belsatia.fake.call;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.appnext.ads.interstitial.Interstitial;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SavedCallActivity extends Activity {

	Interstitial interstitialAd;
	private SharedPreferences preferences;
	/**
	 * Kept in step with callIndexes: position p in both lists refers to the same call, which the
	 * click handler relies on.
	 */
	private List<SavedCall> savedCalls = new ArrayList<SavedCall>();
	private List<Integer> callIndexes = new ArrayList<Integer>();
	private Context context = this;
	private ListView listView;
	private StartAppAd startAppAd = new StartAppAd(this);

	/**
	 * Same ad logic as the home screen, using the interstitial created in onCreate on Ice Cream
	 * Sandwich and later.
	 */
	private void showAds() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (interstitialAd.isAdLoaded()) {
				interstitialAd.showAd();
				interstitialAd.loadAd();
			} else {
				interstitialAd.loadAd();
			}
		} else {
			startAppAd.showAd();
			startAppAd.loadAd();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", true);
		setContentView(R.layout.activity_savedcalls);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			interstitialAd = new Interstitial(SavedCallActivity.this, "YOUR_APPNEXT_PLACEMENT_ID");
			interstitialAd.loadAd();
		}

		// GET LAST SAVED CALL
		preferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		// Highest call number written so far; 0 means no calls, and the loop below then does not
		// run.
		int lastIndex = preferences.getInt("last", 0);

		// LOAD ALL CALLS
		for (int i = lastIndex; i > 0; i--) {
			SavedCall call = null;
			FileInputStream fis = null;
			try {
				fis = openFileInput("Call " + i);
				ObjectInputStream is = new ObjectInputStream(fis);
				call = (SavedCall) is.readObject();
				is.close();
				fis.close();
			} catch (Exception e) {
				try {
					if (fis != null)
						fis.close();
				} catch (IOException x) {
				}
			}
			if (call != null) {
				savedCalls.add(call);
				callIndexes.add(i);
			}
		}

		// IF THERE ARE SAVED CALLS, SHOW THEM
		if (savedCalls.size() > 0) {
			listView = (ListView) findViewById(R.id.mobile_list);
			SavedCallAdapter adapter = new SavedCallAdapter(this, R.layout.saved_calls_row, savedCalls);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> a, View v, int position, long id) {
					showAds();
					// The file number, not the list position, identifies the call to the screens
					// started below.
					final int callIndex = callIndexes.get(position);
					final SavedCall call = savedCalls.get(position);

					// SHOW CALL INFO
					String photo = "empty";
					String voice = "empty";
					String sound = "ON";
					String vibration = "ON";
					String saveLog = "ON";
					String time;
					// An empty photo or voice string means none was chosen.
					if (!call.getPhoto().equals(""))
						photo = "selected";
					if (!call.getVoice().equals(""))
						voice = "selected";
					if (!call.isSound())
						sound = "OFF";
					if (!call.isVibration())
						vibration = "OFF";
					if (!call.isSaveLog())
						saveLog = "OFF";

					// SHOW NEXT CALL TIME
					boolean timePassed = false;
					// The stored time has two meanings: values up to 600 are a delay in seconds,
					// and larger ones are an absolute time in epoch milliseconds, e.g. 30 is shown
					// as "30 sec." while a timestamp is shown as a date.
					if (call.getTime() < 601) {
						time = call.getTime() + " sec.";
					} else {
						Calendar c1 = Calendar.getInstance();
						c1.setTimeInMillis(call.getTime());
						time = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(c1.getTime());
						// Only absolute times can lie in the past; a passed call gets a details
						// dialog without the CALL AGAIN button.
						if (call.getTime() < System.currentTimeMillis()) {
							timePassed = true;
						}
					}

					// SHOW ALL
					if (!timePassed) {
						new AlertDialog.Builder(context).setTitle("CALL DETAILS").setMessage(
								"Name: " + call.getName() + "\nNumber: " + call.getNumber() + "\nPhoto: " + photo + "\nVoice: " + voice + "\nSound: " + sound + "\nVibration: " + vibration + "\nSave log: " + saveLog
										+ "\nTime delay: " + time).setPositiveButton("CALL AGAIN", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								long delay = call.getTime();
								// Zero delay opens the call screen at once with the file number.
								if (delay == 0L) {
									Intent i = new Intent(getApplicationContext(), CallingActivity.class);
									i.putExtra("call", callIndex);
									startActivity(i);
								} else if (delay < 601L) {
									// The home screen is brought to the front before the alarm is
									// set.
									Intent startMain = new Intent(Intent.ACTION_MAIN);
									startMain.addCategory(Intent.CATEGORY_HOME);
									startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(startMain);

									final Intent intent = new Intent(getApplicationContext(), ServiceRunningActivity.class);
									intent.putExtra("call", callIndex);
									// The same request code 0 is used for every call, so the one
									// pending intent is updated with this call's extras.
									PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
									AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
									Calendar cal = Calendar.getInstance();
									cal.setTimeInMillis(System.currentTimeMillis());
									// e.g. delay 30 sets the alarm 30 seconds from now; delay is
									// below 601 here, so the int cast keeps its value.
									cal.add(Calendar.SECOND, (int) delay);
									alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
								} else {
									Intent startMain = new Intent(Intent.ACTION_MAIN);
									startMain.addCategory(Intent.CATEGORY_HOME);
									startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(startMain);

									final Intent intent = new Intent(getApplicationContext(), ServiceRunningActivity.class);
									intent.putExtra("call", callIndex);
									PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
									AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
									// Here delay is already an epoch time in milliseconds, so it
									// goes to the alarm unchanged.
									alarmManager.set(AlarmManager.RTC_WAKEUP, delay, pendingIntent);
								}

							}
						}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								showAds();
							}
						}).setIcon(android.R.drawable.ic_dialog_alert).show();
					} else {
						new AlertDialog.Builder(context).setTitle("CALL DETAILS").setMessage(
								"Name: " + call.getName() + "\nNumber: " + call.getNumber() + "\nPhoto: " + photo + "\nVoice: " + voice + "\nSound: " + sound + "\nVibration: " + vibration + "\nSave log: " + saveLog
										+ "\nTime delay: " + time).setNegativeButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								showAds();
							}
						}).setIcon(android.R.drawable.ic_dialog_alert).show();
					}
				}
			});

			// IF NO SAVED CALLS
		} else {
			// With no calls, confirming shows an ad and opens the screen for creating a call.
			new AlertDialog.Builder(context).setTitle("NO CALLS").setMessage("Please make at least one call and save it").setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					showAds();
					startActivity(new Intent(getApplicationContext(), CustomCallActivity.class));
				}
			}).setIcon(android.R.drawable.ic_dialog_alert).show();
		}
	}

	/**
	 * Fills the name and number views of each saved_calls_row, inflating a row only when the list
	 * has none to reuse.
	 */
	class SavedCallAdapter extends ArrayAdapter<SavedCall> {
		private List<SavedCall> calls = null;

		public SavedCallAdapter(Context context, int resource, List<SavedCall> calls) {
			super(context, resource, calls);
			this.calls = calls;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				LayoutInflater inflater = LayoutInflater.from(getContext());
				view = inflater.inflate(R.layout.saved_calls_row, null);
			}

			SavedCall call = getItem(position);
			if (call != null) {
				TextView textName = (TextView) view.findViewById(R.id.textView1);
				TextView textNumber = (TextView) view.findViewById(R.id.textView2);
				if (textName != null) {
					String name = calls.get(position).getName();
					// Blank or whitespace-only names are shown as "Private number"; the number is
					// shown as stored.
					if (name == null || name.equals("") || name.trim().length() == 0) {
						name = "Private number";
					}
					textName.setText(name);
				}
				if (textNumber != null) {
					textNumber.setText(calls.get(position).getNumber());
				}
			}
			return view;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Same menu handling as the home screen: the store search falls back to an ad, the about
		// dialog shows one when confirmed, and other ids go to the superclass.
		boolean state = true;
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://search?q=pub:BelsaTia"));
				startActivity(intent);
			} catch (Exception e) {
				showAds();
			}
		} else {
			if (id == R.id.action_settings2) {
				new AlertDialog.Builder(context).setTitle("ABOUT").setMessage(
						"Do you want to leave a meeting but you don't know how? Set incoming fake call and pretend that someone is calling to you! Then you can simply leave any uncomfortable meetings:)").setPositiveButton(
						android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								showAds();
							}
						}).setIcon(android.R.drawable.ic_dialog_alert).show();
			} else {
				state = super.onOptionsItemSelected(item);
			}
		}
		return state;
	}

}
