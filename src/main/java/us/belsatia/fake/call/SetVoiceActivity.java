/*
 * Lists every .3gp recording found under the external storage Recordings folder and its
 * subfolders, followed by a final "NO VOICE" row. Tapping a recording plays it, and SELECT saves
 * the chosen file's URI, or an empty string, as "voice" in the package-named preferences before
 * closing. If the folder cannot be listed, the screen opens RecordingDialog instead and closes.
 * The menu opens a store search or an about dialog, and both can lead to interstitial ads.
 */
package us.belsatia.fake.call;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.appnext.ads.interstitial.Interstitial;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SetVoiceActivity extends Activity {

    private SharedPreferences preferences;
    private ListView recordingList;
    private ImageView recordButton;
    private ImageView selectButton;
    private MediaPlayer mediaPlayer = null;
    /**
     * A value of -1 means no row has been tapped yet, and the select handler treats it the same as
     * "NO VOICE".
     */
    private int selectedIndex = -1;
    private List<File> recordingFiles;
    private List<String> recordingNames;
    Interstitial interstitialAd;
    private StartAppAd startAppAd = new StartAppAd(this);

    Context context = this;

    /**
     * On API 14 and later this uses the interstitial created in onCreate, which exists only on
     * those levels. It shows the ad only if one is loaded and requests another either way. Older
     * devices use the other ad object instead.
     */
    private void showAd() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (interstitialAd.isAdLoaded()) {
                interstitialAd.showAd();
                interstitialAd.loadAd();

            } else
                interstitialAd.loadAd();
        } else {

            startAppAd.showAd(); // show the ad
            startAppAd.loadAd(); // load the next ad
        }
    }

    private int lastVoiceIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StartAppSDK.init(this, "STARTAPP_APP_ID", true);

        setContentView(R.layout.setvoice_activity);

        //initAppnext
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            interstitialAd = new Interstitial(this, "APPNEXT_PLACEMENT_ID");
            interstitialAd.loadAd();
        }


        Toast.makeText(getApplicationContext(), "Choose recording and click SELECT", Toast.LENGTH_LONG).show();
        preferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        lastVoiceIndex = preferences.getInt("lastvoice", 0);
        // findRecordings returns null only when this root directory cannot be listed, and that
        // case takes the else branch below.
        recordingFiles = findRecordings(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Recordings/"));

        if (recordingFiles != null) {
            recordingNames = new ArrayList<String>();
            for (int i = 0; i < recordingFiles.size(); i++) {
                recordingNames.add(recordingFiles.get(i).getName());
            }
            // The sentinel row is always last, so index size-1 means no voice; for example, with
            // two recordings it is position 2 of a list of size 3.
            recordingNames.add("NO VOICE");
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.recording_row, recordingNames);
            recordingList = (ListView) findViewById(R.id.mobile_list);
            recordingList.setAdapter(adapter);
            recordingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // selectButton is assigned further down in onCreate, before any row click can
                    // reach this handler.
                    selectButton.setEnabled(true);
                    selectedIndex = position;
                    // The "NO VOICE" row plays nothing.
                    if (position < recordingNames.size() - 1) {
                        // The previous player is released first, so only one recording plays at a
                        // time.
                        if (mediaPlayer != null) {
                            mediaPlayer.release();
                            mediaPlayer = null;
                        }
                        mediaPlayer = new MediaPlayer();
                        try {
                            mediaPlayer.setDataSource(recordingFiles.get(position).getPath());
                            mediaPlayer.prepare();
                            mediaPlayer.start();
                        } catch (IOException e) {
                        }
                    }
                    view.setSelected(true);
                }
            });
            recordButton = (ImageView) findViewById(R.id.button1);
            recordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(getApplicationContext(), RecordingDialog.class));
                    // The recording dialog replaces this screen rather than stacking on top of it.
                    finish();
                }
            });
            selectButton = (ImageView) findViewById(R.id.button3);
            // The button stays disabled until a row is tapped.
            selectButton.setEnabled(false);
            selectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // For example, with two recordings, index 2 (the sentinel) or -1 stores an
                        // empty string.
                        if (selectedIndex == recordingNames.size() - 1 || selectedIndex < 0) {
                            preferences.edit().putString("voice", "").commit();
                            Toast.makeText(getApplicationContext(), "No voice selected", Toast.LENGTH_SHORT).show();
                        } else {
                            preferences.edit().putString("voice", Uri.fromFile(recordingFiles.get(selectedIndex)).toString()).commit();
                        }
                    } catch (Exception x) {
                        // no saving :(
                    }
                    // The screen closes whether or not the save succeeded.
                    finish();
                }
            });
        } else {
            startActivity(new Intent(getApplicationContext(), RecordingDialog.class));
            finish();
        }
    }

    /**
     * Searches depth-first, collecting .3gp files in the order listFiles returns them. It returns
     * null only when the given directory cannot be listed, and unreadable subfolders are skipped
     * because null results are never added.
     */
    private List<File> findRecordings(File directory) {
        ArrayList<File> list = new ArrayList<File>();
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    List<File> found = findRecordings(file);
                    if (found != null)
                        list.addAll(found);
                } else if (file.getName().endsWith(".3gp")) {
                    list.add(file);
                }
            }
            return list;
        } else return null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releasing here stops playback when the screen leaves the foreground; the next tap
        // creates a fresh player.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both of this activity's own items count as handled; any other id is passed to the
        // superclass.
        boolean handled = true;
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://search?q=pub:SampleStudio"));
                startActivity(intent);
            } catch (Exception e) {
                // If no app can handle the market URI, startActivity throws and an ad is shown
                // instead.
                showAd();
            }
        } else if (id == R.id.action_settings2) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("ABOUT")
                    .setMessage("Do you want to leave a meeting but you don't know how? Set incoming fake call and pretend that someone is calling to you! Then you can simply leave any uncomfortable meetings:)")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Confirming the about dialog triggers an ad.
                            showAd();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert).show();
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
}
