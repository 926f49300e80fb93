/*
 * Picks when the fake call should ring and whether it vibrates, plays sound and is logged, then
 * saves the call and starts or schedules it. The time spinner and showCustomTimePicker write the
 * "time" preference. The start button reads it together with the name, number, photo and voice
 * stored by the first screen to build a SavedCall. Each call is serialized to its own private file
 * named with an increasing counter. That counter is passed as the "call" extra, either to
 * CallingActivity at once or through AlarmManager later.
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
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.appnext.ads.interstitial.Interstitial;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class CustomCallActivityNext extends Activity {

    private ImageView startCallButton;
    private ImageView moreAppsButton;
    private SharedPreferences prefs;
    /**
     * onItemSelected maps these positions to delays, so reordering the labels changes the stored
     * seconds.
     */
    private ArrayList<String> timeOptions=new ArrayList<String>();
    private Context context=this;
    private StartAppAd startAppAd =new StartAppAd(this);
    Interstitial interstitialAd;
    private Spinner timeSpinner;
    private CheckBox vibrationCheckBox;
    private CheckBox soundCheckBox;
    private CheckBox logCheckBox;

    /**
     * interstitialAd exists only above HONEYCOMB_MR2, matching the check in onCreate.
     */
    private void showAd(){
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.HONEYCOMB_MR2) {
            if(interstitialAd.isAdLoaded()) {
                interstitialAd.showAd();
                interstitialAd.loadAd();
            }else{
                interstitialAd.loadAd();
            }
        }else {
            startAppAd.showAd();
            startAppAd.loadAd();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", true);
        setContentView(R.layout.activity_customcall_next);
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.HONEYCOMB_MR2) {
            interstitialAd = new Interstitial(this, "YOUR_APPNEXT_PLACEMENT_ID");
            interstitialAd.loadAd();
        }
        prefs=getSharedPreferences(getPackageName() ,MODE_PRIVATE);
        // Resets the delay to immediate each time the screen opens, so a custom time from an
        // earlier visit is not reused.
        prefs.edit().putLong("time",0).commit();
        startCallButton=(ImageView)findViewById(R.id.imageView1);
        moreAppsButton=(ImageView)findViewById(R.id.imageView2);
        vibrationCheckBox=(CheckBox)findViewById(R.id.checkBox1);
        soundCheckBox=(CheckBox)findViewById(R.id.checkBox2);
        logCheckBox=(CheckBox)findViewById(R.id.checkBox3);
        timeSpinner=(Spinner)findViewById(R.id.spinner1);
        timeOptions.add("Call now!");
        timeOptions.add("10 sec. later");
        timeOptions.add("30 sec. later");
        timeOptions.add("1 min. later");
        timeOptions.add("5 min. later");
        timeOptions.add("10 min. later");
        timeOptions.add("Custom");

        ArrayAdapter<String> timeAdapter = new ArrayAdapter<String>
                (this,R.layout.spinner_item, timeOptions);
        timeSpinner.setAdapter(timeAdapter);
        timeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                SharedPreferences.Editor editor=prefs.edit();
                if(i==0){
                    editor.putLong("time", 0);
                } else if(i==1){
                    editor.putLong("time", 10);
                } else if(i==2){
                    editor.putLong("time", 30);
                } else if(i==3){
                    editor.putLong("time", 60);
                } else if(i==4){
                    editor.putLong("time", 300);
                } else if(i==5){
                    editor.putLong("time", 600);
                }
                else if(i==6){
                    showCustomTimePicker();
                }
                editor.commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        startCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check boxes are committed first because the SavedCall below reads them back
                // from prefs. The read defaults apply only to keys that were never written.
                SharedPreferences.Editor editor=prefs.edit();
                editor.putBoolean("vibration", vibrationCheckBox.isChecked());
                editor.putBoolean("sound", soundCheckBox.isChecked());
                editor.putBoolean("log", logCheckBox.isChecked());
                editor.commit();
                SavedCall savedCall=new SavedCall(prefs.getString("name", "Private number"),
                        prefs.getString("number",""),prefs.getString("photo","")
                        , prefs.getString("voice",""),prefs.getBoolean("sound",true),
                        prefs.getBoolean("vibration",true),prefs.getBoolean("log",true),
                        prefs.getLong("time", 0));
                // With "last" at 4 this call becomes file "Call 5" with extra 5, and the very
                // first call becomes "Call 1".
                int lastCallIndex=prefs.getInt("last", 0)+1;
                prefs.edit().putInt("last", lastCallIndex).commit();
                // A failed write is ignored, and the call is still started or scheduled with this
                // index.
                try {
                    FileOutputStream fos = context.openFileOutput("Call " + lastCallIndex,MODE_PRIVATE);
                    ObjectOutputStream os = new ObjectOutputStream(fos);
                    os.writeObject(savedCall);
                    os.close();
                    fos.close();
                }catch (Exception e){

                }
                // "time" is 0 for an immediate call, a delay in seconds up to 600, or else an absolute time in millis.
                long callTime=prefs.getLong("time", 0);
                if(callTime==0){
                    Intent callIntent=new Intent(getApplicationContext(),CallingActivity.class);
                    callIntent.putExtra("call",lastCallIndex);
                    startActivity(callIntent);
                }else if(callTime<601){
                    Intent callIntent=new Intent(getApplicationContext(),ServiceRunningActivity.class);
                    callIntent.putExtra("call",lastCallIndex);
                    // Request code 0 means a later schedule reuses the same PendingIntent and
                    // replaces the earlier alarm; FLAG_UPDATE_CURRENT gives it the new call index.
                    PendingIntent pendingIntent = PendingIntent.getService(context, 0, callIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(System.currentTimeMillis());
                    cal.add(Calendar.SECOND, (int)callTime);
                    alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
                    // After scheduling, the home screen is brought up so the app is out of view
                    // when the alarm fires.
                    Intent startMain = new Intent(Intent.ACTION_MAIN);
                    startMain.addCategory(Intent.CATEGORY_HOME);
                    startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(startMain);
                }else{
                    Intent callIntent=new Intent(getApplicationContext(),ServiceRunningActivity.class);
                    callIntent.putExtra("call",lastCallIndex);
                    PendingIntent pendingIntent = PendingIntent.getService(context, 0, callIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
                    // RTC_WAKEUP takes wall-clock millis, so the picked timestamp is passed
                    // unchanged and the alarm can wake the device.
                    alarmManager.set(AlarmManager.RTC_WAKEUP, callTime, pendingIntent);
                    Intent startMain = new Intent(Intent.ACTION_MAIN);
                    startMain.addCategory(Intent.CATEGORY_HOME);
                    startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(startMain);
                }
            }
        });

        // Opens the publisher search in the store; if no app handles the market URI, an ad is
        // shown instead.
        moreAppsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://search?q=pub:ExamplePublisher"));
                    startActivity(intent);
                }catch(Exception e){
                    showAd();
                }
            }
        });
    }

    /**
     * Shows an ad, then a dialog with date and time pickers. Confirming builds a GregorianCalendar
     * with seconds at zero; DatePicker months are zero-based like Calendar's, so they pass through
     * unchanged. A past time shows a warning and keeps the picker open, while a future one is
     * stored under "time" and closes it.
     */
    private void showCustomTimePicker(){
        showAd();
        final View dialogView = View.inflate(context, R.layout.date_time_picker, null);
        // The dialog is created before the confirm listener so that the listener can dismiss it.
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        final DatePicker datePicker = (DatePicker) dialogView.findViewById(R.id.date_picker);
        final TimePicker timePicker = (TimePicker) dialogView.findViewById(R.id.time_picker);
        // Affects display only; getCurrentHour still returns 0 to 23.
        timePicker.setIs24HourView(DateFormat.is24HourFormat(this));
        dialogView.findViewById(R.id.date_time_set).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                GregorianCalendar cal=new GregorianCalendar(datePicker.getYear()
                        ,datePicker.getMonth(),datePicker.getDayOfMonth()
                        ,timePicker.getCurrentHour(),timePicker.getCurrentMinute());
                long calTime=cal.getTimeInMillis();
                if(calTime<System.currentTimeMillis()) {
                    new AlertDialog.Builder(context)
                            .setTitle("WRONG TIME")
                            .setMessage("Please select time point in the future :)")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which) {
                                    showAd();
                                }

                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }else {
                    prefs.edit().putLong("time", calTime).commit();
                    alertDialog.dismiss();
                }
            }
        });
        alertDialog.setView(dialogView);
        alertDialog.show();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean done = false;
        // Same handling as the first screen: store search, About dialog, otherwise the superclass
        // result.
        if(item.getItemId()==R.id.action_settings) {
            done=true;
            try{
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://search?q=pub:ExamplePublisher"));
                startActivity(intent);
            }catch(Exception e){
                showAd();
            }
        }else if(item.getItemId()==R.id.action_settings2) {
            done=true;
            new AlertDialog.Builder(context)
                    .setTitle("ABOUT")
                    .setMessage("Do you want to leave a meeting but you don't know how? Set incoming fake call and pretend that someone is calling to you! Then you can simply leave any uncomfortable meetings:)")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which) {
                            showAd();
                        }

                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }

        if(!done){
            done=super.onOptionsItemSelected(item);
        }
        return done;
    }
}
