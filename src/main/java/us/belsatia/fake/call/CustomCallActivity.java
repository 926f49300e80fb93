/*
 * Collects the name, number and photo for a fake incoming call, stores them in the package-named
 * SharedPreferences, and then opens CustomCallActivityNext. onCreate wires the inputs. The contact
 * and image pickers return through onActivityResult, which either fills the text fields or loads a
 * downscaled preview with loadScaledBitmap. The save button writes the current values. Ads go
 * through showAd, which picks one of two ad libraries by API level. On each launch, preference
 * flags choose between a rating prompt and AdLoadTask, which downloads a promo description and
 * image in the background and shows them in a dialog.
 */
package us.belsatia.fake.call;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import com.appnext.ads.interstitial.Interstitial;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

public class CustomCallActivity extends Activity {


    private EditText nameInput;
    private EditText numberInput;
    private ImageView contactButton;
    private ImageView photoView;
    private ImageView voiceButton;
    private ImageView saveButton;
    private CheckBox privateNumberCheckBox;
    private CheckBox defaultPhotoCheckBox;
    private SharedPreferences prefs;
    private Context context=this;
    private StartAppAd startAppAd =new StartAppAd(this);
    /**
     * Created only in onCreate when the API level is above HONEYCOMB_MR2; on older devices it
     * stays null and showAd uses startAppAd instead.
     */
    Interstitial interstitialAd;
    /**
     * onActivityResult compares against these two request codes to tell a contact pick from a
     * photo pick, so the two values must differ.
     */
    private int contactRequestCode=11;
    private int photoRequestCode=12;
    /**
     * Photo URI picked in onActivityResult. Null means the default caller image, and in that case
     * the save button stores an empty string.
     */
    private Uri selectedPhotoUri=null;

    /**
     * The API check matches the one in onCreate, so interstitialAd is non-null in the first branch
     * once onCreate has run. If no interstitial has finished loading yet, this call only starts a
     * load and nothing is shown.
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

    private void showRatingDialog(){
        // Uses the same file as prefs. "showRatingsAsk?" defaults to true, so the prompt keeps
        // appearing until the user taps Rate or Never.
        final SharedPreferences ratingPrefs=getSharedPreferences(getPackageName(), MODE_PRIVATE);
        if(ratingPrefs.getBoolean("showRatingsAsk?",true)) {
            new AlertDialog.Builder(context)
                    .setTitle("Kindly request")
                    .setMessage("Can you help us in development and rate our app?")
                    .setPositiveButton("Rate", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which) {
                            // The flag is cleared before the store is opened, so the prompt stops
                            // even when no app can handle the market URI; in that case an ad is
                            // shown instead.
                            ratingPrefs.edit().putBoolean("showRatingsAsk?",false).commit();
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("market://details?id=" +context.getPackageName()));
                                startActivity(intent);
                            }catch(Exception e){
                                showAd();
                            }
                        }

                    })
                    .setNeutralButton("Never", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which) {
                            ratingPrefs.edit().putBoolean("showRatingsAsk?",false).commit();

                        }

                    })
                    .setNegativeButton("Not now", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which) {
                            // Not now leaves the flag set, so the prompt returns on a later
                            // launch; half the time an ad follows.
                            if(new Random().nextBoolean())
                                showAd();
                        }


                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        } else if(new Random().nextBoolean()){
            // Once the prompt has been turned off, each call shows an ad with a one-in-two chance.
            showAd();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", true);
        setContentView(R.layout.activity_customcall);
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.HONEYCOMB_MR2) {
            interstitialAd = new Interstitial(this, "YOUR_APPNEXT_PLACEMENT_ID");
            interstitialAd.loadAd();
        }
        prefs=getSharedPreferences(getPackageName() ,MODE_PRIVATE);
        // Clears photo and voice left from an earlier session, so a call saved from this screen
        // carries neither unless one is picked again.
        prefs.edit().putString("photo","").commit();
        prefs.edit().putString("voice","").commit();
        nameInput=(EditText)findViewById(R.id.editText1);
        numberInput=(EditText)findViewById(R.id.editText2);
        contactButton=(ImageView)findViewById(R.id.imageView1);
        photoView=(ImageView)findViewById(R.id.imageView2);
        voiceButton=(ImageView)findViewById(R.id.imageView3);
        saveButton=(ImageView)findViewById(R.id.imageView4);
        privateNumberCheckBox=(CheckBox)findViewById(R.id.checkBox1);
        defaultPhotoCheckBox=(CheckBox)findViewById(R.id.checkBox2);
        // Checking restores the default image and drops the picked photo. Unchecking, whether by
        // the user or by onActivityResult after a photo pick, only shows an ad.
        defaultPhotoCheckBox.setOnCheckedChangeListener(
                new CheckBox.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        if (isChecked){
                            selectedPhotoUri =null;
                            photoView.setImageResource(R.drawable.defaultcallermini);
                        }else{
                            showAd();
                        }
                    }
                });
        // Checking fixes the name to "Private number", empties the number and disables the contact
        // picker. Unchecking re-enables the fields but leaves the "Private number" text for the
        // user to edit.
        privateNumberCheckBox.setOnCheckedChangeListener(
                new CheckBox.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        if (isChecked){
                            nameInput.setText("Private number");
                            numberInput.setText("");
                            nameInput.setEnabled(false);
                            numberInput.setEnabled(false);
                            contactButton.setEnabled(false);
                            numberInput.setHint("");
                        }else{
                            nameInput.setEnabled(true);
                            numberInput.setEnabled(true);
                            contactButton.setEnabled(true);
                            numberInput.setHint("E.g. 123456789");
                        }
                    }
                });
        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                    // The picked contact comes back to onActivityResult under contactRequestCode;
                    // if no activity handles the pick, an ad is shown instead.
                    startActivityForResult(intent, contactRequestCode);
                } catch (Exception e) {
                    showAd();
                }
            }
        });
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                photoPickerIntent.setType("image/*");
                startActivityForResult(photoPickerIntent, photoRequestCode);
            }
        });
        voiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(),SetVoiceActivity.class));
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes name, number and the photo URI string, which CustomCallActivityNext reads
                // when it builds the saved call. An empty photo string stands for the default
                // image.
                SharedPreferences.Editor editor=prefs.edit();
                editor.putString("name", nameInput.getText().toString());
                editor.putString("number", numberInput.getText().toString());
                if(selectedPhotoUri !=null) {
                    editor.putString("photo", selectedPhotoUri.toString()).commit();
                }else{
                    editor.putString("photo", "").commit();
                }
                editor.commit();
                startActivity(new Intent(getApplicationContext(),CustomCallActivityNext.class));
            }
        });
        // The first launch only sets the flag; later launches alternate between the rating dialog and the promo download.
        if(prefs.getBoolean("a",false)) {
            // "b" is flipped after this check on every launch, including the first. Launch two
            // therefore sees true and shows the rating dialog, launch three runs the promo task,
            // and so on.
            if(prefs.getBoolean("b",false)){
                showRatingDialog();
            }else{
                try {
                    // The first URL yields the promoted package name and the second the image. Any
                    // exception on start is ignored so the screen still opens.
                    new AdLoadTask(this).execute("http://promo.example/ads.html",
                            "http://promo.example/ads.png");
                } catch (Exception e){
                }
            }
        }else {
            prefs.edit().putBoolean("a", true).commit();
        }

        prefs.edit().putBoolean("b", !prefs.getBoolean("b",false)).commit();
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        // Any exception in either branch, such as a null result Intent or an empty phone cursor,
        // is swallowed and leaves the fields as they were.
        try {
            // Reads the contact's id and phone flag, then takes the first number from the phone
            // table for that id. A contact without a phone leaves numberStr empty.
            if (reqCode==contactRequestCode&&resultCode == Activity.RESULT_OK) {
                Uri contactData = data.getData();
                Cursor cursor = managedQuery(contactData, null, null, null, null);
                String nameStr = "";
                String numberStr = "";
                if (cursor.moveToFirst()) {
                    String contactId = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                    String hasPhone = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                    if (hasPhone.equalsIgnoreCase("1")) {
                        Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null);
                        phones.moveToFirst();
                        numberStr = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        phones.close();
                    }
                    nameStr = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                }

                // Empty results keep whatever the user already typed.
                if (!numberStr.equals("")) {
                    numberInput.setText(numberStr);
                }
                if (!nameStr.equals("")){
                    nameInput.setText(nameStr);
                }
                showAd();
            }else
            if (reqCode==photoRequestCode&&resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // The bitmap is decoded before the URI is stored, so if decoding throws,
                    // neither selectedPhotoUri nor the checkbox changes.
                    photoView.setImageBitmap(loadScaledBitmap(data.getData()));
                    selectedPhotoUri = data.getData();
                    defaultPhotoCheckBox.setChecked(false);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Decodes twice: first bounds only, then pixels at a power-of-two sample size that keeps both
     * sides at least 500. For 4000x3000 the loop halves to 2000x1500 (size 2), then to 1000x750
     * (size 4), and stops there because 375 is below 500. Images under 1000 on either side decode
     * at full size.
     */
    private Bitmap loadScaledBitmap(Uri fileUri)
            throws IOException {
        BitmapFactory.Options bfo = new BitmapFactory.Options();
        bfo.inJustDecodeBounds = true;
        InputStream boundsStream = getContentResolver().openInputStream(fileUri);
        BitmapFactory.decodeStream(boundsStream, null, bfo);
        boundsStream.close();
        int origWidth = bfo.outWidth;
        int origHeight = bfo.outHeight;

        int targetWidth=500;
        int targetHeight=500;
        int sampleSize = 1;

        while ((origWidth / 2) >= targetWidth
                && (origHeight / 2) >= targetHeight) {
            origWidth /= 2;
            origHeight /= 2;
            sampleSize *= 2;
        }

        BitmapFactory.Options bfoOptions = new BitmapFactory.Options();
        bfoOptions.inSampleSize = sampleSize;
        // A second stream is opened because the bounds pass has already consumed the first.
        InputStream pixelStream = getContentResolver().openInputStream(fileUri);
        Bitmap scaledBitmap = BitmapFactory.decodeStream(pixelStream, null, bfoOptions);
        pixelStream.close();
        return scaledBitmap;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean done = false;
        // The first item opens the publisher search in the store and falls back to an ad; the
        // second shows an About dialog. Other items return the superclass result.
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

    /**
     * loadAdData runs off the UI thread and fills adImage and adPackageName. onPostExecute then
     * reads them on the UI thread in showAdDialog. The context must be an Activity because
     * showAdDialog casts it.
     */
    private class AdLoadTask extends AsyncTask<String, Void, Boolean> {

        Bitmap adImage=null;
        String adPackageName="";
        Context context;
        @Override
        protected Boolean doInBackground(String... args) {
            return loadAdData(args);
        }

        @Override
        protected void onPostExecute(Boolean showAd) {
            showAdDialog(showAd);
        }

        public AdLoadTask(Context context) {
            this.context = context;
        }
        /**
         * The package name is the second '='-separated field of the text before the first space,
         * so "id=pkg.name extra" gives "pkg.name". A reply without '=' throws and returns false.
         * The result is true only when the package is not installed and the image request
         * completed; decodeStream may still yield null, which showAdDialog rejects.
         */
        protected Boolean loadAdData(String... args) {
            Boolean done=false;
            try {
                String adIdData=downloadText(args[0]);
                adPackageName=adIdData.split(" ")[0].split("=")[1];
                if (!isPackageInstalled(adPackageName,context)) {
                    URL url = new URL(args[1]);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream imageStream = connection.getInputStream();
                    adImage = BitmapFactory.decodeStream(imageStream);
                    imageStream.close();
                    done = true;
                }
            } catch (Exception e) {
            }
            return done;
        }

        //check if App is already installed
        private boolean isPackageInstalled(String packagename, Context context) {
            PackageManager pm = context.getPackageManager();
            // getPackageInfo throws NameNotFoundException for a package that is not installed, so
            // reaching the return means it exists.
            try {
                pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        protected void showAdDialog(Boolean showAd){
            try {
                if(showAd){
                    // The download can outlast the screen, so no dialog is shown once the Activity
                    // is finishing.
                    if(((Activity)context).isFinishing())
                    {
                        return;
                    }else if(adImage!=null&&!(adPackageName.equals(""))) {
                        final AdDialog dialog = new AdDialog(CustomCallActivity.this,
                                adPackageName,adImage);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                                android.graphics.Color.TRANSPARENT));
                        dialog.show();
                    }
                }
            }catch(Exception e){
            }
        }

        private String downloadText(String fileName) throws IOException {
            InputStream is = null;
            try {
                URL url = new URL(fileName);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Limits the background task to 15 s to connect and 10 s per read; a timeout
                // throws, and loadAdData returns false.
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                // Starts the query
                conn.connect();
                is = conn.getInputStream();
                // Convert the InputStream into a string
                return readStream(is, 900);

                // Makes sure that the InputStream is closed after the app is
                // finished using it.
            }finally {
                if (is != null) {
                    is.close();
                }
            }
        }

        /**
         * Makes a single read call of at most maxReadSize characters and returns the characters
         * that it read.
         */
        public String readStream(InputStream stream, int maxReadSize)
                throws IOException, UnsupportedEncodingException {
            Reader reader = new InputStreamReader(stream, "UTF-8");
            char[] rawBuffer = new char[maxReadSize];
            int count = reader.read(rawBuffer);
            // A single read may return fewer characters than are available. At end of stream read
            // returns -1, which Math.max turns into an empty string.
            return new String(rawBuffer, 0, Math.max(count, 0));
        }
    }
}
