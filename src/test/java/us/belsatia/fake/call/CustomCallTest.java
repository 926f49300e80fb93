/*
 * Checks CustomCallActivity, where the caller's name, number and photo are chosen, and the dialogs
 * shown when it opens. A PromoServer on port 80 runs for the whole class. open makes AsyncTasks
 * run on the calling thread and then idles the main looper, so any dialog an opening shows exists
 * once it returns. Openings are counted through the shared preferences, so the first, second and
 * third open within one test show different dialogs. Contacts answers the contacts queries and is
 * registered only by the test that picks a contact.
 */
package us.belsatia.fake.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static us.belsatia.fake.call.MainActivityTest.nextStarted;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import example.promo.PromoServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CustomCallTest {

	private static HttpServer promoServer;
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);

	@BeforeClass
	public static void startPromoServer() throws Exception {
		promoServer = PromoServer.start(80);
	}

	@AfterClass
	public static void stopPromoServer() {
		promoServer.stop(0);
	}

	/** The device's contacts provider: one contact, "Ben Contact", whose first phone is 555 0199. */
	public static class Contacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Phone rows are returned only when the selection is exactly the contact_id = 7
			// clause; any other selection gets an empty cursor.
			if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
				MatrixCursor phones = new MatrixCursor(new String[] { "data1" });
				if ((ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = 7").equals(selection)) {
					// Two numbers are given so the test can show that the screen takes the first
					// one.
					phones.addRow(new Object[] { "555 0199" });
					phones.addRow(new Object[] { "555 0200" });
				}
				return phones;
			}
			// Every other URI returns one contact whose id is the URI's last segment, marked as
			// having a phone number.
			MatrixCursor contact = new MatrixCursor(new String[] { ContactsContract.Contacts._ID,
					ContactsContract.Contacts.HAS_PHONE_NUMBER, ContactsContract.Contacts.DISPLAY_NAME });
			contact.addRow(new Object[] { uri.getLastPathSegment(), "1", "Ben Contact" });
			return contact;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Activity open() {
		// Runs AsyncTask work inline on the calling thread, so its result is posted before the
		// idle below.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Activity screen = Robolectric.buildActivity(CustomCallActivity.class).setup().get();
		idle();
		return screen;
	}

	private static String text(Activity screen, int id) {
		return ((EditText) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void privateNumberLocksTheFieldsAndUnlocksThem() {
		Activity screen = open();
		CheckBox privateNumber = (CheckBox) screen.findViewById(R.id.checkBox1);
		// Ticking checkBox1 sets the name to Private number, clears the number and disables the
		// name field and the contact picker; unticking enables them again.
		privateNumber.performClick();
		assertEquals("Private number", text(screen, R.id.editText1));
		assertEquals("", text(screen, R.id.editText2));
		assertFalse(screen.findViewById(R.id.editText1).isEnabled());
		assertFalse(screen.findViewById(R.id.imageView1).isEnabled());
		privateNumber.performClick();
		assertTrue(screen.findViewById(R.id.editText2).isEnabled());
		assertTrue(screen.findViewById(R.id.imageView1).isEnabled());
	}

	@Test
	public void pickedContactFillsNameAndFirstPhone() {
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		Activity screen = open();
		screen.findViewById(R.id.imageView1).performClick();
		Intent pick = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri contact = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7");
		// The contact URI ends in 7, so the phone query matches and yields 555 0199 first.
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
		assertEquals("Ben Contact", text(screen, R.id.editText1));
		assertEquals("555 0199", text(screen, R.id.editText2));
	}

	@Test
	public void pickedPhotoIsShownAndSavedUntilDefaultPhotoIsTicked() throws Exception {
		File file = new File(app.getFilesDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A 1200 by 1100 photo is expected to be shown 600 pixels wide.
			Bitmap.createBitmap(1200, 1100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Activity screen = open();
		((EditText) screen.findViewById(R.id.editText1)).setText("Anna");
		((EditText) screen.findViewById(R.id.editText2)).setText("555 0100");
		screen.findViewById(R.id.imageView2).performClick();
		Intent pick = shadowOf(screen).getNextStartedActivity();
		assertEquals("image/*", pick.getType());
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		ImageView photo = (ImageView) screen.findViewById(R.id.imageView2);
		assertEquals(600, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
		CheckBox defaultPhoto = (CheckBox) screen.findViewById(R.id.checkBox2);
		assertFalse(defaultPhoto.isChecked());

		// imageView4 stores name, number and the photo URI in the preferences and opens
		// CustomCallActivityNext; imageView3 opens SetVoiceActivity.
		screen.findViewById(R.id.imageView4).performClick();
		assertEquals(CustomCallActivityNext.class.getName(), nextStarted(screen));
		assertEquals("Anna", prefs.getString("name", null));
		assertEquals("555 0100", prefs.getString("number", null));
		assertEquals(Uri.fromFile(file).toString(), prefs.getString("photo", null));
		screen.findViewById(R.id.imageView3).performClick();
		assertEquals(SetVoiceActivity.class.getName(), nextStarted(screen));

		// Once default photo is ticked, the photo stored on the next press is the empty string.
		defaultPhoto.performClick();
		screen.findViewById(R.id.imageView4).performClick();
		assertEquals("", prefs.getString("photo", null));
	}

	@Test
	public void opensGoFirstOpenThenRatingThenPromo() {
		Activity screen = open();
		// The first open shows no dialog at all.
		assertNull(ShadowDialog.getLatestDialog());

		screen = open();
		AlertDialog rating = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Kindly request", shadowOf(rating).getTitle().toString());
		// The positive button opens this app's market page and stores false under showRatingsAsk?.
		rating.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("market://details?id=us.belsatia.fake.call", nextStarted(screen));
		assertFalse(prefs.getBoolean("showRatingsAsk?", true));

		screen = open();
		// The third open shows an AdDialog with a 160-pixel-wide image; a tap opens the promoted
		// package's market page and closes the dialog.
		Dialog promo = ShadowDialog.getLatestDialog();
		assertTrue(promo instanceof AdDialog);
		ImageView image = (ImageView) ((ViewGroup) promo.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(160, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		image.performClick();
		assertEquals("market://details?id=us.belsatia.airconditioning.remote", nextStarted(screen));
		assertFalse(promo.isShowing());
	}

	@Test
	public void ratingAsksAgainAfterNotNowButNotAfterNever() {
		int[] answers = { DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL };
		// a is set once and b again before each open; after the negative button the rating is
		// asked again, after the neutral one it is not.
		prefs.edit().putBoolean("a", true).commit();
		for (int answer : answers) {
			prefs.edit().putBoolean("b", true).commit();
			// reset clears the latest dialog, so each check sees only what that open showed.
			ShadowDialog.reset();
			open();
			AlertDialog rating = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Kindly request", shadowOf(rating).getTitle().toString());
			rating.getButton(answer).performClick();
			idle();
		}
		prefs.edit().putBoolean("b", true).commit();
		ShadowDialog.reset();
		open();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void noPromoForAnInstalledPackage() {
		PackageInfo installed = new PackageInfo();
		installed.packageName = "us.belsatia.airconditioning.remote";
		// With the promoted package installed, the promo is skipped and b is left true.
		shadowOf(app.getPackageManager()).installPackage(installed);
		prefs.edit().putBoolean("a", true).commit();
		open();
		assertNull(ShadowDialog.getLatestDialog());
		assertTrue(prefs.getBoolean("b", false));
	}
}
