/*
 * Shows a simulated incoming-call screen and takes it through ringing, answered and ended states.
 * onCreate fills the screen from a serialized SavedCall file named in the launch intent, or else
 * from shared preferences. It then starts the ringtone, vibration, and either a frame animation or
 * a scaled photo. The animation and call-timer threads loop on the shared flags ringing and
 * timerRunning and send every view change through one Handler to the main thread. endCall stops
 * all media, may write an incoming or missed call-log row, and after delays sends the user to the
 * home screen and then reopens MainActivity.
 */
package us.belsatia.fake.call;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

public class CallingActivity extends Activity
{
	private ImageView upButton;
	private ImageView bottomButton;
	private Context context = this;
	private TextView nameText;
	private TextView numberText;
	private TextView infoText;
	private ImageView callerImage;
	/**
	 * Holds a default until onCreate measures the display; loadBitmap also uses it as the target
	 * size for both image dimensions.
	 */
	private int screenWidth = 1080;
	private MediaPlayer ringtonePlayer, voicePlayer;
	private int seconds = 0, minutes = 0;
	/**
	 * ringing and timerRunning are the loop conditions of the two worker threads, and clearing
	 * them is the only way those threads stop; answered decides which call-log type endCall
	 * writes.
	 */
	private boolean leftTouched, ringing = true, timerRunning = true, usingAnimatedPhoto = false, answered = false;
	/**
	 * Played in this order and repeated; frameIndex points at the next frame and wraps back to 0
	 * after the last one.
	 */
	private int[] animationFrames = {R.drawable.call_zero, R.drawable.call_one, R.drawable.call_two, R.drawable.call_three};
	private int frameIndex = 0;
	private Handler handler = new Handler();
	private SharedPreferences prefs;
	private Vibrator vibrator;
	private SavedCall callRecord;
	/**
	 * Set only after a SavedCall was read and applied; while it is true, the record's voice and
	 * log settings take precedence over preferences in answerCall and endCall.
	 */
	private boolean fromRecord = false;
	private StartAppAd ad = new StartAppAd(context) ;

	/**
	 * Shows the ad that is already loaded, then starts loading the next one for a later call.
	 */
	private void refreshAd()
	{
		ad.showAd();
		ad.loadAd();
	}
	
	@SuppressLint("InlinedApi")
	@Override
	public void onAttachedToWindow()
	{
		// Passing the same three flags as both value and mask sets those bits and leaves all other
		// window flags unchanged.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |  WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON, WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |  WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// do not lock screen
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		StartAppSDK.init(this, "YOUR_APP_ID", true);
		setContentView(R.layout.activity_calling);
		prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		
		// get ScreenWidth
		WindowManager wm = getWindowManager();
		// Display.getSize is available only from API 13; older devices fall back to the deprecated
		// getWidth.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			Display display = wm.getDefaultDisplay();
			Point outSize = new Point();
			display.getSize(outSize);
			screenWidth = outSize.x;
		}else
			screenWidth = wm.getDefaultDisplay().getWidth();
		
		callerImage = (ImageView)findViewById(R.id.caller);
		nameText = (TextView)findViewById(R.id.name);
		infoText = (TextView)findViewById(R.id.info);
		numberText = (TextView)findViewById(R.id.number);
		bottomButton = (ImageView)findViewById(R.id.down);
		upButton = (ImageView)findViewById(R.id.up);
		
		// Preference values are shown first, and a successfully read record overwrites them below.
		nameText.setText(prefs.getString("name", "Private number"));
		numberText.setText(prefs.getString("number", ""));
		Bundle extras = getIntent().getExtras();
        if(extras != null)
        {
			FileInputStream fis = null;
			try
			{
				// A missing "call" extra reads as 0, which opens the file "Call 0". Any failure
				// while reading is caught, closes the file and leaves fromRecord false, so the
				// preference settings are used instead.
				fis = openFileInput("Call " + extras.getInt("call"));
	            ObjectInputStream is = new ObjectInputStream(fis);
	            callRecord = (SavedCall) is.readObject();
	            is.close();
	            fis.close();
	            if(callRecord != null)
	            {
        			nameText.setText(callRecord.getName());
        			numberText.setText(callRecord.getNumber());
        			// An empty photo string selects the animated placeholder; if a photo URI fails
        			// to decode, the layout's own image stays in place.
        			if(callRecord.getPhoto().equals(""))
        				startCallerAnimation(); //start animation
        			else
        			{
        				Uri uri = Uri.parse(callRecord.getPhoto());
        				try
        				{
        					Bitmap bitmap = loadBitmap(uri);
        					callerImage.setImageBitmap(bitmap);
        				}catch(IOException e){}
        			}
        			
            		if(callRecord.isSound())
               		 	startRingtone();
            		if(callRecord.isVibration())
               		{
               			vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
               			// The pattern starts at once, vibrates 300 ms, pauses 300 ms, and repeat
               			// index 0 loops the whole pattern until cancelVibration.
               			long[] pattern = {0, 300, 300};
           				vibrator.vibrate(pattern, 0);
               		}
            		fromRecord = true;
	            }
			}catch(Exception e)
			{
				try
				{
					if(fis != null)
						fis.close();
				}catch(IOException x){}
			}
        }
		
        // Also reached when there are no extras or when the record could not be read.
        if(!fromRecord)
        {
    		// start ringtone
    		if(prefs.getBoolean("sound", true))
      		 	startRingtone();
    		// start vibrator
      		if(prefs.getBoolean("vibration", true))
           	{
      			vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
      			long[] pattern = {0, 300, 300};
      			vibrator.vibrate(pattern, 0);
           	}
      		// start animation or show the chosen photo
      		String photoUri = prefs.getString("photo", "");
      		if(photoUri.equals(""))
      			startCallerAnimation();
      		else
      		{
      			Uri uri = Uri.parse(photoUri);
				try
				{
					Bitmap bitmap = loadBitmap(uri);
					callerImage.setImageBitmap(bitmap);
				}catch(IOException e){}
      		}
        }
		
		bottomButton.setOnTouchListener(new View.OnTouchListener()
		{
			
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					// ACTION_DOWN records which half the touch began in, comparing the x position
					// within the button against half the screen width; ACTION_UP then acts on that
					// choice wherever the finger lifts. With a width of 1080, a touch at x=400
					// answers and one at x=700 ends the call.
					if(event.getX() < screenWidth / 2)
						leftTouched = true;
					else
						leftTouched = false;
				} else if(event.getAction() == MotionEvent.ACTION_UP)
				{
					if(leftTouched)
						answerCall();
					else
						endCall();				
				}
				// Consuming the event is what keeps the following ACTION_UP coming to this
				// listener.
				return true;
			}
		});
		
	}
	
	// method that start ringtone
	private void startRingtone()
	{
		//make sure that volume isn't mute!
		AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Reads the ring stream's current volume and applies it to the music stream;
		// FLAG_REMOVE_SOUND_AND_VIBRATE suppresses the feedback sound the change would otherwise
		// make.
		int maxVolume = manager.getStreamVolume(AudioManager.STREAM_RING);
		manager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		
		try
		{
			Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			// start ringtone playing
			ringtonePlayer = new MediaPlayer();
			ringtonePlayer.setDataSource(this, ringtone);
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// With ring volume at 0, the player gets a data source but is never started;
			// releaseRingtone still frees it later.
			if(audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0)
			{
				ringtonePlayer.setAudioStreamType(AudioManager.STREAM_RING);
				ringtonePlayer.setLooping(true);
				ringtonePlayer.prepare();
				ringtonePlayer.start();
			}
		}catch(Exception e){}
	}
	
	// animate photo if the user didn't choose another photo
	private void startCallerAnimation()
	{
		// Lets answerCall know it has to replace the animation with the still caller image.
		usingAnimatedPhoto = true;
		// create animation thread
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				while(ringing)
				{
					try
					{
						// The thread only sleeps; each ImageView change is posted, because views
						// may only be touched on the main thread.
						handler.post(new Runnable()
						{
							
							@Override
							public void run()
							{
								// A frame posted just before ringing was cleared is dropped, so it
								// cannot overwrite the still image shown after answering or
								// ending.
								if(!ringing)
									return;
								callerImage.setImageResource(animationFrames[frameIndex]);
								// rotate frames
								frameIndex++;
								if(frameIndex == animationFrames.length)
									frameIndex = 0;
							}
						});
						// change animation frame every 300 miliseconds
						Thread.sleep(300);
						// Once ringing stops, the loop has the main thread show the still caller
						// image and then exits.
						if(!ringing)
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									callerImage.setImageResource(R.drawable.caller);
								}
							});
					}catch(Exception e){}
				}
			}
		}).start();		
	}
	
	// method that is calling when you answer call
	private void answerCall()
	{
		answered = true;
		// Clearing ringing stops the animation thread within about one 300 ms frame.
		ringing = false;
		releaseRingtone();
		cancelVibration();
		bottomButton.setImageResource(R.drawable.call_bottom_answer);
		upButton.setImageResource(R.drawable.call_up_answered);
		
		// wait for press "end call"
		bottomButton.setOnTouchListener(new View.OnTouchListener()
		{
			
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if(event.getAction() == MotionEvent.ACTION_UP)
					endCall();
				return true;
			}
		});
		
		// get voice uri
		String voiceUri;
		// The voice clip comes from the record only when the record was actually applied;
		// otherwise it comes from the "voice" preference, and an empty string means no clip.
		if(callRecord != null && fromRecord)
			voiceUri = callRecord.getVoice();
		else
			voiceUri = prefs.getString("voice", "");

		if(!voiceUri.equals(""))
		{
			//start playing voice
			voicePlayer = new MediaPlayer();
			// Plays the clip on the voice-call stream, like the other side of a real call.
			voicePlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
			Uri uri = Uri.parse(voiceUri);
			try
			{
				voicePlayer.setDataSource(this.context, uri);
				voicePlayer.prepare();
				voicePlayer.start();
			}catch(Exception e){e.printStackTrace();}
		}
		
		// create call timer thread
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				while(timerRunning)
				{
					try
					{
						// Each tick shows the count before incrementing it, so the first display
						// is 00:00; when seconds reaches 60 it resets and minutes grows, so 00:59
						// is followed by 01:00.
						handler.post(new Runnable()
						{
							
							@Override
							public void run()
							{
								String minutesString = minutes < 10 ? "0" + minutes : minutes + "";
								String secondsString = seconds < 10 ? "0" + seconds : seconds + "";
								// values below 10 get a leading 0
								infoText.setText(minutesString + ":" + secondsString);
								// count elapsed time
								seconds++;
								if(seconds == 60)
								{
									seconds = 0;
									minutes++;
								}
							}
						});
						// update the timer every second
						Thread.sleep(1000);
					}catch(Exception e){}
				}
			}
		}).start();
		
		// The animation thread also posts the still image once it exits, but this sets it right
		// away.
		if(usingAnimatedPhoto)
			callerImage.setImageResource(R.drawable.caller);
	}
	
	private void endCall()
	{
		releaseRingtone();
		cancelVibration();
		releaseVoicePlayer();
		ringing = false;
		// With the listener removed, further touches on the ended screen do nothing.
		bottomButton.setOnTouchListener(null);
		bottomButton.setImageResource(R.drawable.call_bottom_ended);
		upButton.setImageResource(R.drawable.call_up_ended);
		infoText.setText("Call ended");
		// The timer thread exits after its current sleep; the duration logged below is the count
		// reached so far.
		timerRunning = false;
		
		// After 2 seconds an ad is shown, the home screen is brought up, and this activity
		// finishes.
		handler.postDelayed(new Runnable()
		{			
			@Override
			public void run()
			{
				refreshAd();
				Intent startMain = new Intent(Intent.ACTION_MAIN);
				startMain.addCategory(Intent.CATEGORY_HOME);
				startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(startMain);
				finish();
			}
		}, 2000);
		
		// Runs 4 seconds after the home-screen step and starts MainActivity from this activity's
		// context.
		handler.postDelayed(new Runnable()
		{			
			@Override
			public void run()
			{
				Intent main = new Intent(context, MainActivity.class);
				startActivity(main);
			}
		}, 6000);
		
		// if needed, make missed/incoming call log
		if((fromRecord && callRecord != null)? callRecord.isSaveLog() : prefs.getBoolean("log", true))
		{
			try
			{
				if(answered)
					logIncomingCall(getContentResolver(), numberText.getText().toString(), (minutes * 60) + seconds);
				else
					logMissedCall(getContentResolver(), numberText.getText().toString(), (minutes * 60) + seconds);
			}catch(Exception e){}
		}
	}
	
	// method that make incoming call log
	private static void logIncomingCall(ContentResolver r, String number, int duration)
	{
		// NEW=1 marks the row as unseen, and the cached name is always "Private number", whatever
		// name the screen showed.
		ContentValues values = new ContentValues();
		values.put(android.provider.CallLog.Calls.NUMBER, number);
		values.put(android.provider.CallLog.Calls.DATE, System.currentTimeMillis());
		values.put(android.provider.CallLog.Calls.DURATION, duration);
		values.put(android.provider.CallLog.Calls.TYPE, android.provider.CallLog.Calls.INCOMING_TYPE);
		values.put(android.provider.CallLog.Calls.NEW, 1);
		values.put(android.provider.CallLog.Calls.CACHED_NAME, "Private number");
		values.put(android.provider.CallLog.Calls.CACHED_NUMBER_TYPE, 0);
		values.put(android.provider.CallLog.Calls.CACHED_NUMBER_LABEL, "");
		r.insert(android.provider.CallLog.Calls.CONTENT_URI, values);
	}
	
	// method that make missed call log
	private static void logMissedCall(ContentResolver r, String number, int duration)
	{
		// Builds the same row as logIncomingCall, differing only in MISSED_TYPE.
		ContentValues values = new ContentValues();
		values.put(android.provider.CallLog.Calls.NUMBER, number);
		values.put(android.provider.CallLog.Calls.DATE, System.currentTimeMillis());
		values.put(android.provider.CallLog.Calls.DURATION, duration);
		values.put(android.provider.CallLog.Calls.TYPE, android.provider.CallLog.Calls.MISSED_TYPE);
		values.put(android.provider.CallLog.Calls.NEW, 1);
		values.put(android.provider.CallLog.Calls.CACHED_NAME, "Private number");
		values.put(android.provider.CallLog.Calls.CACHED_NUMBER_TYPE, 0);
		values.put(android.provider.CallLog.Calls.CACHED_NUMBER_LABEL, "");
		r.insert(android.provider.CallLog.Calls.CONTENT_URI, values);
	}
	
	// stop ringtone
	private void releaseRingtone()
	{
		if(ringtonePlayer != null)
		{
			try
			{
				ringtonePlayer.release();
				// Nulling the field makes any later call do nothing, since both endCall and
				// onPause call this.
				ringtonePlayer = null;
			}catch(Exception e){}
		}
	}
	
	// release voice player
	private void releaseVoicePlayer()
	{
		if(voicePlayer != null)
		{
			try
			{
				voicePlayer.release();
			}catch(Exception e){}
		}
	}
	
	// stop vibration
	private void cancelVibration()
	{
		if(vibrator != null)
			vibrator.cancel();
	}
	
	@Override
	protected void onPause()
	{
		// Leaving the screen stops the timer and silences the call; the ringing flag and animation
		// keep running until onDestroy.
		timerRunning = false;
		releaseRingtone();
		cancelVibration();
		releaseVoicePlayer();
		super.onPause();
	}
	
	@Override
	protected void onDestroy()
	{
		// A screen closed while ringing ends its animation thread too.
		ringing = false;
		super.onDestroy();
	}
	
	//method for resize and load photo from uri
	private Bitmap loadBitmap(Uri uri) throws IOException
	{
		// The first pass decodes only the dimensions, and the stream is reopened for the second
		// pass because the first one consumed it.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream boundsStream = getContentResolver().openInputStream(uri);
		BitmapFactory.decodeStream(boundsStream, null, options);
		boundsStream.close();
		int scale = 1;
		// calculate scaling factor
		int imageWidth = options.outWidth;
		int imageHeight = options.outHeight;
		while(true)
		{
			// The image is halved while both halves would still be at least screenWidth. For a
			// 4000x3000 image on a 1080-wide screen, 2000 and 1500 pass, so scale becomes 2; 1000
			// and 750 fail, so decoding gives about 2000x1500.
			if(imageWidth / 2 < screenWidth || imageHeight / 2 < screenWidth)
				break;
			imageWidth /= 2;
			imageHeight /= 2;
			scale *= 2;
		}
		
		BitmapFactory.Options options2 = new BitmapFactory.Options();
		options2.inSampleSize = scale;
		InputStream pixelStream = getContentResolver().openInputStream(uri);
		Bitmap bitmap = BitmapFactory.decodeStream(pixelStream, null, options2);
		pixelStream.close();
		return bitmap;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handled items return true; any other item uses the superclass result.
		boolean returnValue = true;
		// Handle item selection
		switch(item.getItemId())
		{
			case R.id.action_settings:
				try
				{
					Intent rateApp = new Intent(Intent.ACTION_VIEW);
					rateApp.setData(Uri.parse("market://search?q=pub:ExamplePublisher"));
					startActivity(rateApp);
				}catch(Exception e){refreshAd();}
				break;
			case R.id.action_settings2:
				// build about menu
			    new AlertDialog.Builder(context).setTitle("ABOUT")
					.setMessage("Do you want to leave a meeting but you don't know how? Set incoming fake call and pretend that someone is calling to you! Then you can simply leave any uncomfortable meetings:)")
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
					{
					    // Pressing the positive button also shows an ad when the dialog closes.
					    public void onClick(DialogInterface dialog, int which)
					    {
					    	refreshAd();
					    }
					})
					.setIcon(android.R.drawable.ic_dialog_alert)
					.show();
				break;
			default:
				returnValue = super.onOptionsItemSelected(item);
				break;
		}
		return returnValue;
	}
}
