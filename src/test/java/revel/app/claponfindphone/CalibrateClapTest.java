/*
 * Enters calibration through settings and checks the full round trip. That covers the seek bar's
 * value before calibration, touching the bar to open CalibrateClap, the level shown after two loud
 * peaks, the preference written on save, and the bar's value once settings resumes.
 */
package revel.app.claponfindphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppFlow.Microphone.class)
public class CalibrateClapTest {

    @Before
    public void setUp() {
        // The peak queue is static and outlives earlier tests, so it is emptied first.
        AppFlow.Microphone.peaks.clear();
    }

    @Test
    public void calibrationStoresTheHighestSmoothedLevelAndTheSettingsBarShowsIt() {
        ActivityController<SettingPage> settings = AppFlow.settingPage();
        SeekBar bar = settings.get().findViewById(R.id.clap_seekBar);
        // 10 is the bar's position with nothing stored under calib_clap, because each Robolectric
        // test starts with empty preferences.
        assertEquals(10, bar.getProgress());

        // Touching the bar opens calibration too, and the bar stays at the stored value.
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (1, 1) is enough to start calibration; the bar itself must not
        // move.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(CalibrateClap.class.getName(),
                shadowOf(settings.get()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(10, bar.getProgress());

        // Peaks of 27000 are 10.0 on SoundMeter's scale: smoothed, 6.0 then 8.4, then falling.
        AppFlow.Microphone.hear(27000, 2);
        ActivityController<CalibrateClap> calibrate = AppFlow.click(settings.get(), R.id.calib_clap, CalibrateClap.class);
        // 500 ms gives five polls after the first: the first two hear 27000 and the rest read 0
        // from the empty queue.
        AppFlow.idleFor(500);
        // The second smoothed value, written out with weight 0.6 on the new sample and 0.4 on the
        // last: 6.0 + 0.4 × 6.0 = 8.4, shown as "8.4".
        double highest = 0.6 * 10.0 + 0.4 * (0.6 * 10.0);
        assertEquals(String.format("%.1f", highest), ((TextView) calibrate.get().findViewById(R.id.level_text)).getText().toString());

        calibrate.get().findViewById(R.id.save_button).performClick();
        assertTrue(calibrate.get().isFinishing());
        // Destroying stops the poll task and the meter before the stored value is read.
        calibrate.pause().stop().destroy();
        long stored = PreferenceManager.getDefaultSharedPreferences(settings.get()).getLong("calib_clap", 0);
        assertEquals(highest, Double.longBitsToDouble(stored), 1e-9);

        // Resuming makes SettingPage read the stored level again; the bar shows 8.4 as 8.
        settings.pause().resume();
        assertEquals(8, bar.getProgress());
    }
}
