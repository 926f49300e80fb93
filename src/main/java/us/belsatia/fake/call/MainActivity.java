/*
 * Home screen of the fake-call app. It starts the ad SDK and its splash, then builds a row of icon
 * buttons that open store pages for other apps. It also wires three fixed image views to an ad,
 * the saved-calls list and the custom-call screen. Which ad is shown depends on API level: from
 * Ice Cream Sandwich on, an interstitial created in onCreate is shown and reloaded, and below it
 * the StartApp ad object is used. Store links and the options menu fall back to showAds when the
 * store intent cannot be started.
 */
package us.belsatia.fake.call;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.appnext.ads.interstitial.Interstitial;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;
import com.startapp.android.publish.splash.SplashConfig;

public class MainActivity extends Activity {

	/**
	 * Parallel arrays: the icon at index i belongs to the package at index i, so both must keep
	 * the same length, because the loop in onCreate walks appPackages.length and indexes appIcons
	 * with the same i.
	 */
	public static final String[] appPackages = { "us.belsatia.voice.changer", "us.belsatia.airconditioning.remote", "us.belsatia.voice.changer", "us.belsatia.fake.caller.localizator" };
	public static final int[] appIcons = { R.drawable.voicechanger, R.drawable.acremote, R.drawable.voicechanger, R.drawable.locator };
	/**
	 * Assigned only on Ice Cream Sandwich and later; on older levels it stays null and showAds
	 * takes the other branch.
	 */
	Interstitial interstitialAd;
	LinearLayout adsLayout;
	private ImageView adImage, savedCallsImage, customCallImage;
	/**
	 * Held so the anonymous listeners and the dialog builder can refer to this activity.
	 */
	private Context context = this;
	private StartAppAd startAppAd = new StartAppAd(this);

	/**
	 * On Ice Cream Sandwich and later, a ready interstitial is shown and a new load is requested
	 * either way, so a later call can find one loaded; when none is ready yet, this call only
	 * starts a load and shows nothing.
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

		// Initialisation runs before showSplash, which is itself an SDK call.
		StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", true);
		StartAppAd.showSplash(this, savedInstanceState, new SplashConfig().setTheme(SplashConfig.Theme.BLAZE));

		setContentView(R.layout.activity_main);

		adsLayout = (LinearLayout) findViewById(R.id.ads);
		for (int i = 0; i < appPackages.length; i++) {
			// A final copy of i lets the anonymous listener capture it, so each icon opens the
			// package at its own index.
			final int position = i;
			ImageView adsImage = new ImageView(this);
			adsImage.setImageResource(appIcons[i]);
			// Every icon gets weight 1.0, so free space in the ads layout is split evenly among
			// them, with 10 px margins on each side.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			params.setMargins(10, 10, 10, 10);
			adsImage.setLayoutParams(params);
			adsImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://details?id=" + appPackages[position]));
						startActivity(intent);
					} catch (Exception e) {
						showAds();
					}
				}
			});
			adsLayout.addView(adsImage);
		}

		// Created in onCreate, before any click can be delivered, so on these API levels showAds
		// finds it set.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			interstitialAd = new Interstitial(MainActivity.this, "YOUR_APPNEXT_PLACEMENT_ID");
			interstitialAd.loadAd();
		}

		adImage = (ImageView) findViewById(R.id.imageView1);
		savedCallsImage = (ImageView) findViewById(R.id.imageView2);
		customCallImage = (ImageView) findViewById(R.id.imageView3);

		adImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAds();
			}
		});

		savedCallsImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), SavedCallActivity.class));
			}
		});

		customCallImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), CustomCallActivity.class));
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Defaults to handled; only ids other than the two menu items go to the superclass, whose
		// result is returned.
		boolean state = true;
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Same fallback as the icons: an ad is shown if no app takes the store search URI.
				intent.setData(Uri.parse("market://search?q=pub:BelsaTia"));
				startActivity(intent);
			} catch (Exception e) {
				showAds();
			}
		} else {
			if (id == R.id.action_settings2) {
				// The about dialog shows an ad when its positive button is pressed.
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
