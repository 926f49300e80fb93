/*
 * Records a microphone clip to a numbered 3GP file on external storage, lets the user play it
 * back, and on save stores its path as the chosen voice. The counter read from preferences picks
 * the file name, so each saved take gets a new file while unsaved takes overwrite the same one.
 * Button enablement keeps recording and playback apart: play and save stay off until a recording
 * stops, and record is off while playback runs. onPause releases any open recorder or player.
 */
package us.belsatia.fake.call;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class RecordingDialog extends Activity {

	/**
	 * Static, but rebuilt in every onCreate from the counter, e.g. index 3 gives <external
	 * storage>/Recordings/recording3.3gp.
	 */
	private static String recordingPath = null;
	private MediaRecorder recorder = null;
	private MediaPlayer player = null;
	private boolean recording = false;
	private boolean playing = false;
	private Button recordButton, playButton, saveButton;
	private SharedPreferences preferences;
	/**
	 * Mirrors the "lastvoice" preference; it names the file to record into and is incremented only
	 * on save.
	 */
	private int lastVoiceIndex;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.recording_dialog);

		// GET INFO ABOUT LAST VOICE
		preferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		lastVoiceIndex = preferences.getInt("lastvoice", 0);

		// PREPARE FILES
		recordingPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		recordingPath += "/Recordings/recording" + lastVoiceIndex + ".3gp";
		(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Recordings/")).mkdirs();

		// RECORDING
		recordButton = (Button) findViewById(R.id.button1);
		playButton = (Button) findViewById(R.id.button2);
		saveButton = (Button) findViewById(R.id.button3);

		// Nothing has been recorded yet, so play and save start disabled with their greyed
		// drawables.
		playButton.setEnabled(false);
		saveButton.setEnabled(false);
		playButton.setBackgroundResource(R.drawable.play2);
		saveButton.setBackgroundResource(R.drawable.save2);

		recordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// State and drawables change only after startRecording returns, so a failure
				// leaves them untouched before the screen finishes.
				if (recording) {
					stopRecording();
					recording = false;
					playButton.setEnabled(true);
					saveButton.setEnabled(true);
					playButton.setBackgroundResource(R.drawable.play);
					saveButton.setBackgroundResource(R.drawable.save);
					recordButton.setBackgroundResource(R.drawable.record);
				} else {
					try {
						startRecording();
						recording = true;
						playButton.setEnabled(false);
						saveButton.setEnabled(false);
						playButton.setBackgroundResource(R.drawable.play2);
						saveButton.setBackgroundResource(R.drawable.save2);
						recordButton.setBackgroundResource(R.drawable.recording);
					} catch (Exception e) {
						// Runs when the recorder cannot be set up, prepared or started; the
						// recorder is released as the screen pauses.
						finish();
					}
				}
			}
		});

		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (playing) {
					stopPlayback();
				} else {
					// Record stays disabled during playback until stopPlayback turns it back on.
					recordButton.setEnabled(false);
					startPlayback();
					playing = true;
				}
			}
		});

		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The path is stored as the voice before the counter moves, so the saved voice
				// keeps pointing at this file and the next recording goes to a new one.
				preferences.edit().putString("voice", recordingPath).commit();

				lastVoiceIndex++;
				preferences.edit().putInt("lastvoice", lastVoiceIndex).commit();
				Toast.makeText(getApplicationContext(), "SAVED!", Toast.LENGTH_SHORT).show();
				startActivity(new Intent(getApplicationContext(), SetVoiceActivity.class));
				finish();
			}
		});
	}

	private void stopPlayback() {
		releasePlayer();
		playing = false;
		recordButton.setEnabled(true);
	}

	/**
	 * If setDataSource or prepare throws IOException, the player is still kept and the caller sets
	 * playing, so the next press releases it through stopPlayback.
	 */
	private void startPlayback() {
		player = new MediaPlayer();
		try {
			player.setDataSource(recordingPath);
			player.prepare();
			player.start();
		} catch (IOException e) {
		}

		// When the clip ends, the play state resets and record comes back without a second press.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				stopPlayback();
			}
		});
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
		}

		player = null;
	}

	/**
	 * MediaRecorder needs this order: audio source, output format, output file and encoder, then
	 * prepare and start; any failure propagates to the record button handler.
	 */
	private void startRecording() throws IOException {
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		recorder.setOutputFile(recordingPath);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

		recorder.prepare();
		recorder.start();
	}

	private void stopRecording() {
		try {
			recorder.stop();
		} catch (Exception e) {
			// A stop that fails, as on a very short take, still frees the recorder below.
		}
		recorder.release();
		recorder = null;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Leaving the screen mid-take drops the recorder and resets the flag and icon, so coming
		// back starts a fresh take.
		if (recorder != null) {
			recorder.release();
			recorder = null;
			recording = false;
			recordButton.setBackgroundResource(R.drawable.record);
		}

		if (player != null) {
			player.release();
			player = null;
		}
	}

}
