/*
 * Asks SoundAndShakeService.isInstanceCreated on each click, so one button both starts and stops
 * the listener. The settings button only opens SettingPage and leaves the listener as it is.
 */
package revel.app.claponfindphone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Home screen: starts or stops the clap listener and opens the settings.
 */
public class StartActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        findViewById(R.id.service_button).setOnClickListener(new ServiceClickListener());
        findViewById(R.id.settings_button).setOnClickListener(new SettingsClickListener());
    }

    class ServiceClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            Intent serviceIntent = new Intent(StartActivity.this, SoundAndShakeService.class);
            // The state comes from the service's static flag rather than from this screen, so the
            // button still does the right thing after the listener was stopped elsewhere, for
            // example by LightActivity's stop button.
            if (SoundAndShakeService.isInstanceCreated())
                stopService(serviceIntent);
            else
                startService(serviceIntent);
        }
    }

    class SettingsClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            startActivity(new Intent(StartActivity.this, SettingPage.class));
        }
    }
}
