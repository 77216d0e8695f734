/*
 * Shows and edits the detector settings kept in the app's default SharedPreferences: three on/off
 * switches under "clap", "flash" and "siren", a start and end time stored as hour and minute ints,
 * and a clap calibration level read from "calib_clap". onCreate binds the views, loads the stored
 * values and attaches the inner listener classes, and each listener writes its change back with
 * commit. Time and calibration edits are refused with a toast while SoundAndShakeService reports
 * an instance, and leaving with back starts that service if it has none. Some taps also try to
 * show a Facebook or AdMob interstitial, each reloaded after it is dismissed.
 */
package revel.app.claponfindphone;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SettingPage extends Activity{
	CheckBox clapCheck,flashlightCheck,sirenCheck;
	SharedPreferences preferences;
	EditText startTimeEdit,endTimeEdit;
	TextView calibrateClapText,setTimeText,startTimeText,endTimeText,clapText,flashlightText,sirenText,flashlightStatusText;
	Typeface typeface;
	SeekBar clapSeekBar;
    /**
     * These listeners are passed to the TimePickerDialogs built in onCreateDialog; each formats
     * the picked time into its edit field and stores the hour and minute.
     */
    private TimePickerDialog.OnTimeSetListener endTimePickerListener =
            new EndTimeSetListener();
    private TimePickerDialog.OnTimeSetListener startTimePickerListener =
            new StartTimeSetListener();
	/**
	 * Both ad objects are created in onCreate before the click listeners that show them are
	 * attached.
	 */
	private InterstitialAd interstitialFb;
    private com.google.android.gms.ads.InterstitialAd admobInterstitialAd;
	 
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.activity_setting);
		 initAdmobInterstitial(this);
         loadAdmobInterstitial();
		 initFbinterstitial();
		 clapText=findViewById(R.id.clap_text);
		 flashlightText=findViewById(R.id.flashlight_text);
		 sirenText=findViewById(R.id.siren_text);
		 clapCheck=findViewById(R.id.clap_check);
		 // The clap switch is hidden, though its stored value is still loaded below and its
		 // listener is still attached.
		 clapCheck.setVisibility(View.INVISIBLE);
		 flashlightCheck=findViewById(R.id.flashlight_check);
		 sirenCheck=findViewById(R.id.siren_check);
		 calibrateClapText=findViewById(R.id.calib_clap);
		 setTimeText=findViewById(R.id.settime);
		 flashlightStatusText=findViewById(R.id.fls_text);
		 startTimeText=findViewById(R.id.starttime_text);
		 endTimeText=findViewById(R.id.endtime_text);
		 startTimeEdit=findViewById(R.id.starttime);
		 endTimeEdit=findViewById(R.id.endtime);
		 clapSeekBar=findViewById(R.id.clap_seekBar);
		 typeface=Typeface.createFromAsset(getAssets(), "timeburner_regular.ttf");
		
		 clapText.setTypeface(typeface);
		 flashlightText.setTypeface(typeface);
		 sirenText.setTypeface(typeface);
		 calibrateClapText.setTypeface(typeface);
		 setTimeText.setTypeface(typeface);
		 flashlightStatusText.setTypeface(typeface);
		 startTimeEdit.setTypeface(typeface);
		 endTimeEdit.setTypeface(typeface);
		 startTimeText.setTypeface(typeface);
		 endTimeText.setTypeface(typeface);
		 
		 preferences=PreferenceManager.getDefaultSharedPreferences(this);
		 
		 // Each switch defaults to true when its key has never been written, so all three start
		 // checked on a fresh install.
		 clapCheck.setChecked(preferences.getBoolean("clap", true));
		 flashlightCheck.setChecked(preferences.getBoolean("flash", true));
		 sirenCheck.setChecked(preferences.getBoolean("siren", true));
         // "calib_clap" holds a double as its raw long bits, so it is decoded with
         // longBitsToDouble and truncated to an int for the bar; for example, a stored 37.8 gives
         // progress 37, and a missing key falls back to 10.0, giving 10.
         clapSeekBar.setProgress((int)Double.longBitsToDouble(preferences.getLong("calib_clap",Double.doubleToRawLongBits(10))));
		
		 try
	      {
	            // The stored ints are joined as "H:m" with no padding, for example 7 and 5 give
	            // "7:5", which HH:mm still parses as 07:05 and hh:mm a prints as "07:05 AM"; the
	            // defaults 0:0 and 23:59 show as 12:00 AM and 11:59 PM, with the marker text
	            // following the default locale.
	            SimpleDateFormat inSDF24h = new SimpleDateFormat("HH:mm");
	            SimpleDateFormat outSDF12h  = new SimpleDateFormat("hh:mm a");
	            Date date1 = inSDF24h.parse(preferences.getInt("starthr", 0)+":"+preferences.getInt("startmin", 0));
	            String startSTR12h = outSDF12h.format(date1);
	            startTimeEdit.setText(startSTR12h);
	            Date date2=inSDF24h.parse(preferences.getInt("endhr", 23)+":"+preferences.getInt("endmin", 59));
	            String endSTR12h = outSDF12h.format(date2);
	            endTimeEdit.setText(endSTR12h);
	      }
	      catch ( ParseException e )
	      {
	           e.printStackTrace();
	      }
		 
		 clapCheck.setOnClickListener(new ClapCheckListener());
		 flashlightCheck.setOnClickListener(new FlashlightCheckListener());
		 sirenCheck.setOnClickListener(new SirenCheckListener());
		 calibrateClapText.setOnClickListener(new CalibrateClapClickListener());
         clapSeekBar.setOnSeekBarChangeListener(new CalibrationSeekBarListener());
		 startTimeEdit.setOnClickListener(new StartTimeClickListener());
		 endTimeEdit.setOnClickListener(new EndTimeClickListener());
		 
	 }
	 @Override
	 protected void onResume() {
	     super.onResume();
         // Re-reads the calibration each time the screen returns to the front, so a value written
         // while another activity was showing appears here.
         clapSeekBar.setProgress((int)Double.longBitsToDouble(preferences.getLong("calib_clap",Double.doubleToRawLongBits(10))));
	 }
	 @Override
	 public void onBackPressed() {
	     // super finishes the activity first; the service is then started only when it reports no
	     // running instance.
	     super.onBackPressed();
	     //Running the service
	     if(!SoundAndShakeService.isInstanceCreated())
	    	 startService(new Intent(this,SoundAndShakeService.class));
	 }
	 class ClapCheckListener implements View.OnClickListener
	 {
		 @Override
		public void onClick(View arg0) {
			 // The click has already toggled the box, so its current state is what gets stored;
			 // commit writes synchronously before returning.
			 if(clapCheck.isChecked())
			 {
				 Editor edit=preferences.edit();
				 edit.putBoolean("clap", true);
				 edit.commit();
			 }
			 else
			 {
				 Editor edit=preferences.edit();
				 edit.putBoolean("clap", false);
				 edit.commit();
			 }		
		}
		 
	 }
	 class FlashlightCheckListener implements View.OnClickListener
	 {

		@Override
		public void onClick(View arg0) {
			// An AdMob ad is shown only if one has finished loading; the setting is saved either
			// way.
			showAdmobInterstitial();
			if(flashlightCheck.isChecked())
			 {
				 Editor edit=preferences.edit();
				 edit.putBoolean("flash", true);
				 edit.commit();
			 }
			 else
			 {
				 Editor edit=preferences.edit();
				 edit.putBoolean("flash", false);
				 edit.commit();
			 }		
		}
		 
	 }
	 class SirenCheckListener implements View.OnClickListener
	 {

		@Override
		public void onClick(View arg0) {
			showAdmobInterstitial();
			if(sirenCheck.isChecked())
			 {
				 Editor edit=preferences.edit();
				 edit.putBoolean("siren", true);
				 edit.commit();
			 }
			 else
			 {
				 Editor edit=preferences.edit();
				 edit.putBoolean("siren", false);
				 edit.commit();
			 }			
		}
		 
	 }
	 class CalibrateClapClickListener implements View.OnClickListener
	 {
		@Override
		public void onClick(View arg0) {
			// The Facebook ad is tried first; the calibration screen opens only while the service
			// is not running, otherwise only the toast is shown.
			showFbinterstitialAd();
			if(SoundAndShakeService.isInstanceCreated())
	    	 	Toast.makeText(getApplicationContext(), getResources().getString(R.string.service_running), Toast.LENGTH_SHORT).show();
	   	   	else
	   	   		startActivity(new Intent(SettingPage.this,CalibrateClap.class));
		}
		 
	 }
    /**
     * The bar only displays the stored level: every callback resets the progress to the stored
     * value, so dragging cannot change it. Setting the same value again fires no further change,
     * so the reset in onProgressChanged does not loop. Touching the bar acts like tapping the
     * calibrate text, minus the ad.
     */
    class CalibrationSeekBarListener implements SeekBar.OnSeekBarChangeListener
    {

        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            clapSeekBar.setProgress((int)Double.longBitsToDouble(preferences.getLong("calib_clap",Double.doubleToRawLongBits(10))));
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
            clapSeekBar.setProgress((int)Double.longBitsToDouble(preferences.getLong("calib_clap",Double.doubleToRawLongBits(10))));
            if(SoundAndShakeService.isInstanceCreated())
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.service_running),Toast.LENGTH_SHORT).show();
            else
                startActivity(new Intent(SettingPage.this, CalibrateClap.class));
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
            clapSeekBar.setProgress((int)Double.longBitsToDouble(preferences.getLong("calib_clap",Double.doubleToRawLongBits(10))));
        }

    }
	
	 class StartTimeClickListener implements View.OnClickListener
	 {

		@Override
		public void onClick(View arg0) {
			// The ids 1111 and 1112 are matched in onCreateDialog.
			if(SoundAndShakeService.isInstanceCreated())
		    	 Toast.makeText(getApplicationContext(), getResources().getString(R.string.service_running), Toast.LENGTH_SHORT).show();
		   	else
		   		showDialog(1111);
			
		}
		 
	 }
	 class EndTimeClickListener implements View.OnClickListener
	 {

		@Override
		public void onClick(View arg0) {
			if(SoundAndShakeService.isInstanceCreated())
		    	 Toast.makeText(getApplicationContext(), getResources().getString(R.string.service_running), Toast.LENGTH_SHORT).show();
		   	else
		   		showDialog(1112);				
		}
		 
	 }

	 /**
	  * showDialog calls this only the first time an id is shown and then reuses the returned
	  * dialog, so the stored hour and minute seed the picker only on first creation; later
	  * openings show the dialog's own last state. The false flag gives a 12-hour picker, and any
	  * other id yields null.
	  */
	 @Override
     protected Dialog onCreateDialog(int id) {
         switch(id) {
             case 1111:  return new TimePickerDialog(SettingPage.this,startTimePickerListener, preferences.getInt("starthr", 0), preferences.getInt("startmin", 0), false);
             case 1112:  return new TimePickerDialog(SettingPage.this,endTimePickerListener, preferences.getInt("endhr", 23), preferences.getInt("endmin", 59), false);
         }
         return null;
     }
    class EndTimeSetListener implements TimePickerDialog.OnTimeSetListener {
        @Override
        public void onTimeSet(TimePicker tp, int hourOfDay, int minute) {


            try {
                // Same 24-hour to 12-hour conversion as in onCreate, for example 18 and 30 become
                // "06:30 PM"; the values are stored after the try block, so they are saved even if
                // formatting fails.
                SimpleDateFormat inSDF24h = new SimpleDateFormat("HH:mm");
                SimpleDateFormat outSDF12h  = new SimpleDateFormat("hh:mm a");
                Date date = inSDF24h.parse(hourOfDay+":"+minute);
                String outSTR12h = outSDF12h.format(date);
                endTimeEdit.setText(outSTR12h);
            }catch(Exception e){
                e.printStackTrace();
            }
            Editor edit=preferences.edit();
            edit.putInt("endhr", hourOfDay);
            edit.putInt("endmin", minute);
            edit.commit();


        }
    }
    class StartTimeSetListener implements TimePickerDialog.OnTimeSetListener {
        @Override
        public void onTimeSet(TimePicker tp, int hourOfDay, int minute) {
            try {
                SimpleDateFormat inSDF24h = new SimpleDateFormat("HH:mm");
                SimpleDateFormat outSDF12h  = new SimpleDateFormat("hh:mm a");
                Date date = inSDF24h.parse(hourOfDay+":"+minute);
                String outSTR12h = outSDF12h.format(date);
                startTimeEdit.setText(outSTR12h);
            }catch(Exception e){
                e.printStackTrace();
            }
            Editor edit=preferences.edit();
            edit.putInt("starthr", hourOfDay);
            edit.putInt("startmin", minute);
            edit.commit();


        }
    }
	
    
    /**
     * Loads one ad at once; dismissal triggers loading the next, while load errors are only
     * logged, with no retry from here.
     */
    private void initFbinterstitial(){
        // Instantiate an InterstitialAd object.
        interstitialFb = new InterstitialAd(this, getResources().getString(R.string.fb_inter));
        InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Interstitial ad displayed callback
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Load the next ad once this one is dismissed
                interstitialFb.loadAd();
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad error callback
                Log.e("FB Ad TAG", "Interstitial ad failed to load: " + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Interstitial ad is loaded and ready to be displayed
                Log.e("FB Ad TAG", "Interstitial ad is loaded and ready to be displayed!");
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
            }
        };

        interstitialFb.setAdListener(interstitialAdListener);

        interstitialFb.loadAd();
    }

    /**
     * Never waits for an ad: if none has loaded, the tap just logs and continues.
     */
    private void showFbinterstitialAd(){
        // Show the ad
        if (interstitialFb.isAdLoaded()) {
            interstitialFb.show();
        } else {
            // Ad was not loaded yet
            Log.e("FB Ad TAG", "The interstitial wasn't loaded yet.");
        }
    }
    @Override
    protected void onDestroy() {
        if (interstitialFb != null) {
            interstitialFb.destroy();
        }
        System.gc();
        super.onDestroy();
    }


    /**
     * Builds the AdMob interstitial with its ad unit id but does not load it; onCreate calls
     * loadAdmobInterstitial right after this. The overrides other than onAdClosed only pass
     * through to the base class.
     */
    private void initAdmobInterstitial(final Context context){
        admobInterstitialAd=new com.google.android.gms.ads.InterstitialAd(context);
        admobInterstitialAd.setAdUnitId(getResources().getString(R.string.admob_inter));
        admobInterstitialAd.setAdListener(new AdListener() {
            // Reload after each close so showAdmobInterstitial has a ready ad next time.
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                loadAdmobInterstitial();
            }

            @Override
            public void onAdFailedToLoad(int error) {
                super.onAdFailedToLoad(error);
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }
        });
    }

    private void loadAdmobInterstitial(){
        // Skips the request when initAdmobInterstitial has not created the ad yet.
        if(admobInterstitialAd!=null) {
            AdRequest interstitialRequest = new AdRequest.Builder().build();
            admobInterstitialAd.loadAd(interstitialRequest);
        }
    }

    private void showAdmobInterstitial(){
        // Shows only an ad that has already loaded; no load is started here, so a tap before
        // loading completes shows nothing.
        if(admobInterstitialAd!=null){
            if(admobInterstitialAd.isLoaded())
                admobInterstitialAd.show();
        }
    }
}
