/*
 * Drives the fake-call flow end to end: a call set up on CustomCallActivityNext, launched at once
 * or by an alarm through ServiceRunningActivity, rung in CallingActivity, answered or ended there,
 * logged, and listed again by SavedCallActivity. Each test begins with setUp's name Anna and
 * number 555 0100 and a default ringtone that the shadow player can play. The helpers chain:
 * startCall presses Start and returns that screen, ring builds CallingActivity from the intent it
 * started, and press taps the bar at a chosen x. The call screen's threads post to the paused main
 * looper, so idle, runNextPosted and idleFor decide how much of that work runs before each
 * assertion.
 */
package us.belsatia.fake.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.CallLog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallFlowTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The same preferences file the screens read and write, so tests can seed values and read back
	 * what a screen stored, such as last and time.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
	/**
	 * Filled by the create listener in creation order, so get(0) is the first player the call
	 * screen made, the ringtone.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	@Before
	public void setUp() {
		// Robolectric resets shadow state between tests, so the listener is registered again
		// before each one.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// Declares the default ringtone as a 60000 ms clip with no preparation delay, so the
		// player the call screen creates for it can be prepared and started.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		// commit writes synchronously, so the values are stored before any activity is built.
		prefs.edit().putString("name", "Anna").putString("number", "555 0100").commit();
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
	}

	/**
	 * Runs only the tasks already due on the main looper; delayed posts wait for idleFor.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks a delay on CustomCallActivityNext and presses Start; returns the screen. */
	private Activity startCall(int delayPosition, boolean log) {
		// Tests pass delay position 0 for an immediate call, 2 for a call 30 seconds later and 6
		// for the date-time picker, as their assertions show.
		Activity next = Robolectric.buildActivity(CustomCallActivityNext.class).setup().visible().get();
		((Spinner) next.findViewById(R.id.spinner1)).setSelection(delayPosition);
		// The spinner delivers its selection through the looper; without idle, Start would read
		// the old delay.
		idle();
		// One click on checkBox3 turns call logging off, which
		// endingUnansweredLogsAMissedCallUnlessLogIsOff relies on.
		if (!log) {
			next.findViewById(R.id.checkBox3).performClick();
		}
		next.findViewById(R.id.imageView1).performClick();
		return next;
	}

	/** Waits for the call screens' threads to post their next step, and runs that step alone. */
	private static void runNextPosted() throws InterruptedException {
		// Sleeps in 10 ms steps while nothing is queued, at most 300 times, so a background thread
		// has up to about 3 seconds to post.
		for (int i = 0; i < 300 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(10);
		}
		// Running a single task lets a test observe each step, such as one timer tick or one frame
		// change; if nothing arrived in time it runs nothing.
		shadowOf(Looper.getMainLooper()).runOneTask();
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	private static void assertWentHome(Activity activity) {
		// getNextStartedActivity consumes the intent it returns, so a later call sees the next
		// one; with nothing started this throws a NullPointerException.
		assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}

	private static Activity ring(Intent call) {
		// setup without visible is enough for the call screen to start ringing and take touches.
		return Robolectric.buildActivity(CallingActivity.class, call).setup().get();
	}

	/**
	 * Sends a down and an up at the same x and y 10; the tests use x 10 to answer and x 300 to end
	 * or decline.
	 */
	static void press(Activity calling, float x) {
		View bar = calling.findViewById(R.id.down);
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 10, 0));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private List<ContentValues> callLog() {
		List<ContentValues> entries = new ArrayList<ContentValues>();
		// Keeps only inserts into the call log, in the order they were made, ignoring any other
		// provider writes.
		for (ShadowContentResolver.InsertStatement insert : shadowOf(app.getContentResolver()).getInsertStatements()) {
			if (insert.getUri().equals(CallLog.Calls.CONTENT_URI)) {
				entries.add(insert.getContentValues());
			}
		}
		return entries;
	}

	@Test
	public void callNowRingsTheSavedCallAtOnce() {
		Activity next = startCall(0, true);
		Intent call = shadowOf(next).getNextStartedActivity();
		assertEquals(CallingActivity.class.getName(), call.getComponent().getClassName());
		// Calls are numbered from 1, and last records the newest number, so the first call saved
		// in a fresh test is 1.
		assertEquals(1, call.getIntExtra("call", 0));
		assertEquals(1, prefs.getInt("last", 0));

		// Changing the preference after saving shows that the call screen reads the saved call,
		// not the current preferences.
		prefs.edit().putString("name", "Changed since").commit();
		Activity calling = ring(call);
		assertEquals("Anna", text(calling, R.id.name));
		assertEquals("555 0100", text(calling, R.id.number));
		assertTrue(shadowOf(players.get(0)).isReallyPlaying());
		assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		// Ending the call stops the ringtone and vibration before the test closes.
		press(calling, 300);
	}

	@Test
	public void aDelaySetsAnAlarmThatRingsTheCall() {
		// The first call takes number 1, so the checked alarm belongs to call 2.
		startCall(2, true);
		Activity next = startCall(2, true);
		assertWentHome(next);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// The trigger must be 30000 ms after now, with 2000 ms of slack for the time the setup
		// takes.
		assertEquals(System.currentTimeMillis() + 30000, alarm.getTriggerAtMs(), 2000);

		alarms().fireAlarm(alarm);
		Intent service = shadowOf(app).getNextStartedService();
		// Running the service through create, startCommand and destroy must leave the latest wake
		// lock released.
		Robolectric.buildService(ServiceRunningActivity.class, service).create().startCommand(0, 1).destroy();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(CallingActivity.class.getName(), call.getComponent().getClassName());
		assertEquals(2, call.getIntExtra("call", 0));
		// The test expects NEW_TASK, which Android requires when an activity is started from a
		// non-activity context such as a service.
		assertTrue((call.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		press(ring(call), 300);
	}

	@Test
	public void customTimeRefusesThePastAndSchedulesTheFuture() {
		Activity next = Robolectric.buildActivity(CustomCallActivityNext.class).setup().visible().get();
		((Spinner) next.findViewById(R.id.spinner1)).setSelection(6);
		idle();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		DatePicker date = (DatePicker) picker.findViewById(R.id.date_picker);
		Calendar today = Calendar.getInstance();
		date.updateDate(today.get(Calendar.YEAR) - 1, today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
		picker.findViewById(R.id.date_time_set).performClick();
		// A date one year back brings up a WRONG TIME dialog while the picker stays open.
		assertEquals("WRONG TIME", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertTrue(picker.isShowing());

		date.updateDate(today.get(Calendar.YEAR) + 1, today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
		picker.findViewById(R.id.date_time_set).performClick();
		assertFalse(picker.isShowing());
		long time = prefs.getLong("time", 0);
		// The L makes the product long: 300 days is 25,920,000,000 ms, beyond the int limit of
		// 2,147,483,647.
		assertTrue(time > System.currentTimeMillis() + 300L * 24 * 3600 * 1000);

		next.findViewById(R.id.imageView1).performClick();
		// The stored absolute time is used unchanged as the alarm trigger.
		assertEquals(time, alarms().getNextScheduledAlarm().getTriggerAtMs());
		assertWentHome(next);
	}

	@Test
	public void answeringLogsAnIncomingCallWithItsDuration() throws Exception {
		Activity calling = ring(shadowOf(startCall(0, true)).getNextStartedActivity());
		press(calling, 10);
		// Answering releases the ringtone player to END and stops vibration.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
		assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		// Each pass waits up to 3 seconds for one posted tick; ten passes bound the wait for the
		// timer to read 00:00.
		for (int i = 0; i < 10 && !text(calling, R.id.info).equals("00:00"); i++) {
			runNextPosted();
		}
		assertEquals("00:00", text(calling, R.id.info));
		press(calling, 10);
		assertEquals("Call ended", text(calling, R.id.info));
		ContentValues entry = callLog().get(0);
		assertEquals(CallLog.Calls.INCOMING_TYPE, (int) entry.getAsInteger(CallLog.Calls.TYPE));
		// The logged duration is 1 although the timer still read 00:00 when the call was ended.
		assertEquals(1, (int) entry.getAsInteger(CallLog.Calls.DURATION));
		assertEquals("555 0100", entry.getAsString(CallLog.Calls.NUMBER));

		// idleFor advances the looper clock, so posts delayed by up to 2 seconds run; after that
		// the screen has gone home and is finishing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertWentHome(calling);
		assertTrue(calling.isFinishing());
		// Four more seconds bring MainActivity's start, which follows the home intent.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(MainActivity.class.getName(), shadowOf(calling).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void endingUnansweredLogsAMissedCallUnlessLogIsOff() {
		Activity calling = ring(shadowOf(startCall(0, true)).getNextStartedActivity());
		// Three presses on a call that was never answered still yield one log entry, a missed call
		// with duration 0.
		press(calling, 300);
		press(calling, 300);
		press(calling, 10);
		assertEquals(1, callLog().size());
		ContentValues entry = callLog().get(0);
		assertEquals(CallLog.Calls.MISSED_TYPE, (int) entry.getAsInteger(CallLog.Calls.TYPE));
		assertEquals(0, (int) entry.getAsInteger(CallLog.Calls.DURATION));

		// A second call with logging turned off leaves the count at one.
		press(ring(shadowOf(startCall(0, false)).getNextStartedActivity()), 300);
		assertEquals(1, callLog().size());
	}

	@Test
	public void withoutASavedCallThePreferencesAreUsed() {
		prefs.edit().putBoolean("sound", false).putBoolean("vibration", false).putBoolean("log", false).commit();
		// A call number with no saved file makes the screen fall back to the preferences: the name
		// still shows, and with sound, vibration and log off no player starts, nothing vibrates
		// and nothing is logged.
		Activity calling = ring(new Intent(app, CallingActivity.class).putExtra("call", 7));
		assertEquals("Anna", text(calling, R.id.name));
		assertTrue(players.isEmpty());
		assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		press(calling, 300);
		assertTrue(callLog().isEmpty());
	}

	@Test
	public void theCallerImageIsThePhotoOrRotatesAllFourFrames() throws Exception {
		File photo = new File(app.getFilesDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			// A 1000 by 800 photo is expected to be shown 500 pixels wide, at half size.
			Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		prefs.edit().putString("photo", Uri.fromFile(photo).toString()).commit();
		Activity calling = ring(shadowOf(startCall(0, true)).getNextStartedActivity());
		ImageView caller = (ImageView) calling.findViewById(R.id.caller);
		assertEquals(500, ((BitmapDrawable) caller.getDrawable()).getBitmap().getWidth());
		press(calling, 300);

		// An empty photo preference selects the animated default caller image.
		prefs.edit().putString("photo", "").commit();
		ActivityController<CallingActivity> screen = Robolectric.buildActivity(CallingActivity.class,
				shadowOf(startCall(0, true)).getNextStartedActivity()).setup();
		caller = (ImageView) screen.get().findViewById(R.id.caller);
		List<Integer> frames = new ArrayList<Integer>();
		// Collects frames until eight changes are recorded; each runNextPosted may wait up to 3
		// seconds.
		while (frames.size() < 8) {
			runNextPosted();
			int frame = pixel(caller.getDrawable());
			// A frame is recorded only when it differs from the last one, so ticks that leave the
			// same image don't count.
			if (frames.isEmpty() || frames.get(frames.size() - 1) != frame) {
				frames.add(frame);
			}
		}
		// The first four frames are all different and the next four repeat them in the same order,
		// so the animation cycles through exactly four frames.
		assertEquals(4, new HashSet<Integer>(frames.subList(0, 4)).size());
		assertEquals(frames.subList(0, 4), frames.subList(4, 8));
		screen.pause().stop().destroy();
		int still = pixel(app.getDrawable(R.drawable.caller));
		// After the screen is destroyed, waits up to 30 times 100 ms for the image to settle on
		// the still caller drawable, running posted work each time.
		for (int i = 0; i < 30 && pixel(caller.getDrawable()) != still; i++) {
			Thread.sleep(100);
			idle();
		}
		assertEquals("frames go on after the screen closed", still, pixel(caller.getDrawable()));
	}

	private static int pixel(Drawable drawable) {
		// The top-left pixel stands for the whole frame; any drawable other than a BitmapDrawable
		// throws ClassCastException here.
		return ((BitmapDrawable) drawable).getBitmap().getPixel(0, 0);
	}

	private ListView savedCalls(Activity list) {
		// The list is filled through posted work, so idle runs before it is read.
		idle();
		return (ListView) list.findViewById(R.id.mobile_list);
	}

	/** Presses a dialog button; the dialog hands the press on through the main looper. */
	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	private static AlertDialog details(ListView list, int position) {
		// Clicks a row and expects the CALL DETAILS dialog it opens.
		shadowOf(list).performItemClick(position);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("CALL DETAILS", shadowOf(dialog).getTitle().toString());
		return dialog;
	}

	@Test
	public void savedCallsListNewestFirstAndCallAgain() {
		startCall(0, true);
		// A blank name is saved with the second call, which the list shows as Private number.
		prefs.edit().putString("name", " ").commit();
		startCall(2, true);
		// Consumes the alarm for call 2 and clears started activities, so the later checks see
		// only what calling again produces.
		alarms().getNextScheduledAlarm();
		shadowOf(app).clearNextStartedActivities();

		Activity screen = Robolectric.buildActivity(SavedCallActivity.class).setup().visible().get();
		ListView list = savedCalls(screen);
		// Position 0 holds the newest call, number 2, and position 1 the older one.
		assertEquals(2, list.getAdapter().getCount());
		View newest = list.getAdapter().getView(0, null, list);
		assertEquals("Private number", ((TextView) newest.findViewById(R.id.textView1)).getText().toString());
		assertEquals("Anna", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.textView1)).getText().toString());

		// Calling an immediate saved call again starts the call screen for that same number, 1.
		click(details(list, 1), DialogInterface.BUTTON_POSITIVE);
		Intent call = shadowOf(screen).getNextStartedActivity();
		assertEquals(CallingActivity.class.getName(), call.getComponent().getClassName());
		assertEquals(1, call.getIntExtra("call", 0));

		// Calling a delayed saved call again goes home and schedules a new alarm 30 seconds from
		// now for call 2.
		click(details(list, 0), DialogInterface.BUTTON_POSITIVE);
		assertWentHome(screen);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		assertEquals(System.currentTimeMillis() + 30000, alarm.getTriggerAtMs(), 2000);
		assertEquals(2, shadowOf(alarm.operation).getSavedIntent().getIntExtra("call", 0));
	}

	@Test
	public void aSavedCallAtAnAbsoluteTimeRingsThenOrOffersOkOnceItPassed() throws Exception {
		startCall(2, true);
		long future = System.currentTimeMillis() + 3600000;
		for (int i = 1; i <= 2; i++) {
			// One minute in the past for call 1, one hour ahead for call 2; both exceed 600, so
			// they are taken as absolute times, not delays.
			long time = i == 2 ? future : System.currentTimeMillis() - 60000;
			try (ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput("Call " + i, Context.MODE_PRIVATE))) {
				out.writeObject(new SavedCall("Anna", "555", "", "", true, true, true, time));
			}
		}
		// last is set to 2 so the list covers both written files.
		prefs.edit().putInt("last", 2).commit();
		Activity screen = Robolectric.buildActivity(SavedCallActivity.class).setup().visible().get();
		ListView list = savedCalls(screen);

		AlertDialog passed = details(list, 1);
		// For a time already past, the details dialog hides the positive button and offers only
		// OK.
		assertEquals(View.GONE, passed.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
		assertEquals("OK", passed.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

		click(details(list, 0), DialogInterface.BUTTON_POSITIVE);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		// A future absolute time is scheduled exactly, with no rounding or offset.
		assertEquals(future, alarm.getTriggerAtMs());
		assertEquals(2, shadowOf(alarm.operation).getSavedIntent().getIntExtra("call", 0));
	}

	@Test
	public void noSavedCallsLeadsToCustomCall() {
		Activity screen = Robolectric.buildActivity(SavedCallActivity.class).setup().get();
		// With no saved calls the screen opens a NO CALLS dialog whose positive button leads to
		// CustomCallActivity.
		AlertDialog none = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("NO CALLS", shadowOf(none).getTitle().toString());
		click(none, DialogInterface.BUTTON_POSITIVE);
		assertEquals(CustomCallActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}
}
