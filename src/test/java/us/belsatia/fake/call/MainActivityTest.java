/*
 * Checks MainActivity's tiles, promo icons and menu, the About and more-apps menu shared by six
 * screens, and VoiceWallpaper's registration as a wallpaper service. open builds a screen through
 * setup. nextStarted, also used by CustomCallTest, consumes the next started intent and names it
 * by its component's class, or by its data string when it has no component, such as a market link.
 */
package us.belsatia.fake.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.service.wallpaper.WallpaperService;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static Activity open(Class<? extends Activity> screen) {
		return Robolectric.buildActivity(screen).setup().get();
	}

	static String nextStarted(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// With neither a component nor data this returns null, which the callers' comparisons then
		// fail on.
		return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getDataString();
	}

	@Test
	public void tilesOpenSavedCallsAndCustomCall() {
		Activity main = open(MainActivity.class);
		main.findViewById(R.id.imageView2).performClick();
		assertEquals(SavedCallActivity.class.getName(), nextStarted(main));
		main.findViewById(R.id.imageView3).performClick();
		assertEquals(CustomCallActivity.class.getName(), nextStarted(main));
	}

	@Test
	public void promoIconOpensItsMarketPageOrAnAdWithoutAStore() {
		Activity main = open(MainActivity.class);
		LinearLayout ads = (LinearLayout) main.findViewById(R.id.ads);
		// The ads row has four children; child 1 opens the promoted package's market page.
		assertEquals(4, ads.getChildCount());
		ads.getChildAt(1).performClick();
		assertEquals("market://details?id=us.belsatia.airconditioning.remote", nextStarted(main));

		// checkActivities(true) makes starting an intent that nothing resolves throw, as on a
		// device without a store; the test then expects an Ad toast instead.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ads.getChildAt(3).performClick();
		assertEquals("Ad", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void adTileShowsAnAdAndLoadsTheNext() {
		Activity main = open(MainActivity.class);
		main.findViewById(R.id.imageView1).performClick();
		// Each tap on the ad tile adds exactly one toast, so the second tap brings the count to 2.
		assertEquals(1, ShadowToast.shownToastCount());
		main.findViewById(R.id.imageView1).performClick();
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void everyScreensMenuShowsAboutAndMoreApps() {
		for (Class<? extends Activity> screen : List.of(MainActivity.class, CustomCallActivity.class,
				CustomCallActivityNext.class, SavedCallActivity.class, SetVoiceActivity.class, CallingActivity.class)) {
			Activity activity = open(screen);
			shadowOf(activity).clickMenuItem(R.id.action_settings2);
			AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("ABOUT", shadowOf(about).getTitle().toString());
			shadowOf(activity).clickMenuItem(R.id.action_settings);
			assertTrue(nextStarted(activity).startsWith("market://search?q=pub:"));
			// Each screen is finished before the next one is opened.
			activity.finish();
		}
	}

	@Test
	public void moreAppsWithoutAStoreShowsAnAd() {
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Activity main = open(MainActivity.class);
		shadowOf(main).clickMenuItem(R.id.action_settings);
		assertEquals("Ad", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void wallpaperServiceIsRegisteredAndGivesAnEngine() {
		List<ResolveInfo> services = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentServices(new Intent(WallpaperService.SERVICE_INTERFACE), 0);
		// The first service answering the wallpaper interface must be VoiceWallpaper, and it must
		// give a non-null engine.
		assertEquals(VoiceWallpaper.class.getName(), services.get(0).serviceInfo.name);
		assertNotNull(Robolectric.setupService(VoiceWallpaper.class).onCreateEngine());
	}
}
