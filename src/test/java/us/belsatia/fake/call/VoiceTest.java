/*
 * Robolectric tests of the voice feature: recording a take in the recording dialog, picking a file
 * or no voice from the list screen, falling back to the dialog when the folder cannot be listed,
 * and playing the chosen voice once a call is answered. A create listener puts every media player
 * made during a test into a shared list, so assertions can reach players by creation order. Takes
 * are empty files registered with the shadow player as one-second media, so the main looper's
 * clock drives playback and its completion.
 */
package us.belsatia.fake.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
	/**
	 * Recordings folder under external storage; the take helper creates it, and the
	 * unlistable-folder test removes it first.
	 */
	private final File recordings = new File(Environment.getExternalStorageDirectory(), "Recordings");
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	@Before
	public void setUp() {
		// Registering before each test makes players.get(0) the first player an activity created
		// and the last element the newest.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	/** A take that the device's recorder left in Recordings/, known to the device's player. */
	private File take(String name) throws Exception {
		File file = new File(recordings, name);
		file.getParentFile().mkdirs();
		file.createNewFile();
		// Both the plain path and the file URI form are registered, because the code under test
		// may hand the player either one. MediaInfo(1000, 0) means one second of duration and no
		// preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(file)), new ShadowMediaPlayer.MediaInfo(1000, 0));
		return file;
	}

	private static Activity open(Class<? extends Activity> screen) {
		return Robolectric.buildActivity(screen).setup().get();
	}

	@Test
	public void aRecordingIsSavedAndListed() throws Exception {
		// Seeding lastvoice with 2 means the dialog should record to recording2.3gp and raise the
		// counter to 3 on save, as asserted below.
		prefs.edit().putInt("lastvoice", 2).commit();
		Activity dialog = open(RecordingDialog.class);
		View record = dialog.findViewById(R.id.button1), play = dialog.findViewById(R.id.button2), save = dialog.findViewById(R.id.button3);
		assertFalse(play.isEnabled() || save.isEnabled());
		record.performClick();
		assertFalse(play.isEnabled() || save.isEnabled());
		// The test creates the file the recorder would have written between the two record clicks,
		// so play and save enable only once a take exists.
		File file = take("recording2.3gp");
		record.performClick();
		assertTrue(play.isEnabled() && save.isEnabled());

		play.performClick();
		assertTrue(shadowOf(players.get(0)).isReallyPlaying());
		assertFalse(record.isEnabled());
		// Advancing one second, the take's length, lets playback complete, which re-enables the
		// record button.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(record.isEnabled());

		save.performClick();
		assertEquals(file.getPath(), prefs.getString("voice", null));
		assertEquals(3, prefs.getInt("lastvoice", 0));
		assertEquals("SAVED!", ShadowToast.getTextOfLatestToast());
		Intent next = shadowOf(dialog).getNextStartedActivity();
		assertEquals(SetVoiceActivity.class.getName(), next.getComponent().getClassName());

		Activity list = Robolectric.buildActivity(SetVoiceActivity.class, next).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.mobile_list);
		assertEquals("recording2.3gp", rows.getAdapter().getItem(0));
		assertEquals("NO VOICE", rows.getAdapter().getItem(1));
	}

	@Test
	public void selectStoresTheTappedFileOrNoVoice() throws Exception {
		File nested = take("sub/nested.3gp");
		// notes.txt should be left out and the nested take found, so the list holds that take plus
		// the NO VOICE row, giving 2 items.
		new File(recordings, "notes.txt").createNewFile();
		Activity screen = open(SetVoiceActivity.class);
		ListView rows = (ListView) screen.findViewById(R.id.mobile_list);
		assertEquals(2, rows.getAdapter().getCount());
		shadowOf(rows).performItemClick(0);
		assertTrue(shadowOf(players.get(0)).isReallyPlaying());
		screen.findViewById(R.id.button3).performClick();
		assertEquals(Uri.fromFile(nested).toString(), prefs.getString("voice", null));
		assertTrue(screen.isFinishing());

		screen = open(SetVoiceActivity.class);
		rows = (ListView) screen.findViewById(R.id.mobile_list);
		shadowOf(rows).performItemClick(1);
		screen.findViewById(R.id.button3).performClick();
		// Row 1 is NO VOICE, which stores an empty string rather than removing the key.
		assertEquals("", prefs.getString("voice", null));
	}

	@Test
	public void aFolderThatCannotBeListedOpensRecording() {
		recordings.delete();
		Activity screen = open(SetVoiceActivity.class);
		assertEquals(RecordingDialog.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void theChosenVoicePlaysWhenTheCallIsAnswered() throws Exception {
		File file = take("recording0.3gp");
		// Both stored forms, a plain path and a file URI, should reach the player as the same URI
		// data source.
		for (String voice : new String[] { file.getPath(), Uri.fromFile(file).toString() }) {
			prefs.edit().putString("voice", voice).putBoolean("sound", false).commit();
			Activity next = open(CustomCallActivityNext.class);
			next.findViewById(R.id.checkBox2).performClick();
			next.findViewById(R.id.imageView1).performClick();
			Activity calling = Robolectric.buildActivity(CallingActivity.class, shadowOf(next).getNextStartedActivity()).setup().get();
			CallFlowTest.press(calling, 10);
			// The voice player is the newest one, created after the answer press.
			MediaPlayer voicePlayer = players.get(players.size() - 1);
			assertEquals(DataSource.toDataSource(app, Uri.parse(voice)), shadowOf(voicePlayer).getDataSource());
			assertTrue(shadowOf(voicePlayer).isReallyPlaying());
			CallFlowTest.press(calling, 10);
		}
	}
}
