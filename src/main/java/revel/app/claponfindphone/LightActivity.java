/*
 * Keeps the static isShowing flag true for exactly the span between onCreate and onDestroy, and
 * listens for the close broadcast over that same span. The screen closes only through that
 * broadcast; its stop button stops the listener service rather than finishing the screen itself.
 */
package revel.app.claponfindphone;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

/**
 * The bright screen shown while an alarm runs. SoundAndShakeService reads {@link #isShowing} and
 * sends the broadcast "revel.app.claponfindphone.CLOSE_LIGHT" to close it when it ends the alarm.
 */
public class LightActivity extends Activity {
    /**
     * True while this screen is up.
     */
    public static boolean isShowing = false;
    /**
     * Kept in a field so onDestroy unregisters the same instance that onCreate registered.
     */
    BroadcastReceiver closeReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_light);
        // Set here and cleared only in onDestroy, so a screen that is finishing but not yet
        // destroyed still counts as showing.
        isShowing = true;
        closeReceiver = new CloseReceiver();
        registerReceiver(closeReceiver, new IntentFilter("revel.app.claponfindphone.CLOSE_LIGHT"));
        findViewById(R.id.stop_button).setOnClickListener(new StopClickListener());
    }

    @Override
    protected void onDestroy() {
        // Unregistered before the activity goes away, since a receiver left registered past
        // onDestroy is reported by Android as leaked.
        unregisterReceiver(closeReceiver);
        isShowing = false;
        super.onDestroy();
    }

    class CloseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only finishes; isShowing stays true until onDestroy runs.
            finish();
        }
    }

    /**
     * Stopping the listener ends the alarm in its onDestroy, whose close broadcast closes this
     * screen.
     */
    class StopClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            stopService(new Intent(LightActivity.this, SoundAndShakeService.class));
        }
    }
}
