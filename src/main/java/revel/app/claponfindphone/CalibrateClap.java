/*
 * Samples the listener's SoundMeter from the moment the screen is created until it is destroyed,
 * keeping a running maximum that it shows as one decimal, and on save writes that maximum to the
 * default preferences and closes. The poll task and the meter are started in onCreate and torn
 * down together in onDestroy.
 */
package revel.app.claponfindphone;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

/**
 * Measures claps with the smoothed microphone level and stores the highest one heard as the clap
 * threshold "calib_clap", on SoundMeter's scale.
 */
public class CalibrateClap extends Activity {
    SoundAndShakeService.SoundMeter soundMeter;
    Handler levelHandler;
    Runnable levelRunnable;
    /**
     * Starts at 0 and only rises, so saving before any sound is heard stores 0.0.
     */
    double highestLevel = 0;
    TextView levelText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calibrate);
        levelText = findViewById(R.id.level_text);
        findViewById(R.id.save_button).setOnClickListener(new SaveClickListener());
        soundMeter = new SoundAndShakeService.SoundMeter();
        soundMeter.start();
        levelHandler = new Handler();
        levelRunnable = new LevelPollTask();
        // Calling run directly takes the first sample at once; after that the task reposts itself
        // every 100 ms.
        levelRunnable.run();
    }

    @Override
    protected void onDestroy() {
        // Without removeCallbacks the task would keep reposting itself and polling the stopped
        // meter after the screen is gone.
        levelHandler.removeCallbacks(levelRunnable);
        soundMeter.stop();
        super.onDestroy();
    }

    // Reads the smoothed level every 100 ms and keeps the highest.
    class LevelPollTask implements Runnable {

        public void run() {
            // For peaks that read 10.0, the smoothed level goes 6.0, then 8.4, then falls in
            // silence, so the maximum stays 8.4.
            highestLevel = Math.max(highestLevel, soundMeter.getAmplitudeEMA());
            levelText.setText(String.format("%.1f", highestLevel));
            levelHandler.postDelayed(this, 100);
        }
    }

    class SaveClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Stored as the raw long bits of a double, as SettingPage and the service read it.
            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(CalibrateClap.this).edit();
            edit.putLong("calib_clap", Double.doubleToRawLongBits(highestLevel));
            // commit writes synchronously, so the value is stored before finish returns control to
            // the settings screen.
            edit.commit();
            finish();
        }
    }
}
