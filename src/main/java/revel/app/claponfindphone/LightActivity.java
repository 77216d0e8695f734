package revel.app.claponfindphone;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

/**
 * The bright screen shown while an alarm runs. SoundAndShakeService reads {@link #a} and sends
 * the broadcast "xyz" to close it when it ends the alarm.
 */
public class LightActivity extends Activity {
    /**
     * True while this screen is up.
     */
    public static boolean a = false;
    BroadcastReceiver closeReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_light);
        a = true;
        closeReceiver = new CloseReceiver();
        registerReceiver(closeReceiver, new IntentFilter("xyz"));
        findViewById(R.id.stop_button).setOnClickListener(new StopClickListener());
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(closeReceiver);
        a = false;
        super.onDestroy();
    }

    class CloseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    }

    /**
     * Stopping the listener ends the alarm in its onDestroy, whose "xyz" broadcast closes this
     * screen.
     */
    class StopClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            stopService(new Intent(LightActivity.this, SoundAndShakeService.class));
        }
    }
}
