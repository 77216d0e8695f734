/*
 * Drives SoundAndShakeService with the Microphone shadow's queued peaks and a main-looper clock
 * that moves only through idleFor, then inspects the service's static fields idle, camera,
 * sirenPlayer and keyguardLock. The tests check that two claps inside the active hours raise the
 * alarm, and that leaving the hours, LightActivity's stop button or stopping the listener ends it.
 * Hours are set relative to the current time, so the tests hold at any hour. tearDown destroys any
 * service or light screen a test left and resets denied, since both outlive the test.
 */
package revel.app.claponfindphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppFlow.Microphone.class)
public class SoundAndShakeServiceTest {
    /**
     * 32767 is the largest value a signed 16-bit peak can take.
     */
    static final int CLAP = 32767;
    Application app;
    AudioManager audioManager;
    ServiceController<SoundAndShakeService> service;
    ActivityController<LightActivity> light;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        audioManager = (AudioManager) app.getSystemService(Application.AUDIO_SERVICE);
        AppFlow.Microphone.peaks.clear();
        // Registers the siren resource with ShadowMediaPlayer as 1000 ms long and ready with no
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.siren1),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Makes the device report FEATURE_CAMERA_FLASH.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
    }

    @After
    public void tearDown() {
        // Skipped when a test has already destroyed the service, which would otherwise be
        // destroyed twice.
        if (SoundAndShakeService.isInstanceCreated())
            service.destroy();
        if (light != null)
            light.destroy();
        AppFlow.Microphone.denied = false;
    }

    /** Active hours from minutesFrom to minutesTo after now, wrapping round midnight. */
    void setHours(int minutesFrom, int minutesTo) {
        Calendar c = Calendar.getInstance();
        int now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        // floorMod keeps the result in 0..1439: at 10:00 (600), setHours(-60, 60) gives 09:00 to
        // 11:00, and setHours(60, 30) gives 11:00 to 10:30, which wraps midnight and contains
        // 10:00. At 00:20, an offset of -60 gives 1400, which is 23:20.
        int start = Math.floorMod(now + minutesFrom, 1440), end = Math.floorMod(now + minutesTo, 1440);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("starthr", start / 60).putInt("startmin", start % 60)
                .putInt("endhr", end / 60).putInt("endmin", end % 60).commit();
    }

    /** Two claps, the first heard as the listener starts, the second 100 ms later. */
    void clapTwice() {
        AppFlow.Microphone.hear(CLAP, 2);
        service = AppFlow.startService();
        AppFlow.idleFor(100);
    }

    boolean alarmRaised() {
        Intent started = shadowOf(app).getNextStartedActivity();
        // Consumes the started intent, so each raise can be seen only once.
        return started != null && started.getComponent().getClassName().equals(LightActivity.class.getName());
    }

    boolean lockScreenEnabled() {
        // Enabled means the lock screen is back in force; the alarm disables it.
        return Shadow.<ShadowKeyguardManager.ShadowKeyguardLock>extract(SoundAndShakeService.keyguardLock).isEnabled();
    }

    void showLight() {
        light = AppFlow.open(LightActivity.class, new Intent(app, LightActivity.class));
    }

    @Test
    public void twoClapsInsideTheHoursRaiseTorchRisingSirenWakeLockAndLightActivity() {
        setHours(-60, 60);
        // Volume starts at 7, so the drop to 1 when the alarm starts, and the restore at its end,
        // can be seen.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        clapTwice();

        assertTrue(alarmRaised());
        assertFalse(SoundAndShakeService.idle);
        assertTrue(shadowOf(SoundAndShakeService.camera).isPreviewing());
        assertEquals("torch", SoundAndShakeService.camera.getParameters().getFlashMode());
        assertTrue(SoundAndShakeService.sirenPlayer.isPlaying());
        assertTrue(SoundAndShakeService.sirenPlayer.isLooping());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertFalse(lockScreenEnabled());
        // The siren starts at volume 1 and has risen to 2 after another 2000 ms.
        assertEquals(1, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        AppFlow.idleFor(2000);
        assertEquals(2, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void alarmRespectsSirenOffLoneClapResetAndOvernightHours() {
        // A lone clap is dropped by the next reset, so one more clap after it raises nothing.
        AppFlow.Microphone.hear(CLAP, 1);
        // Ten silent polls put 1000 ms between the two claps, and idling for 1100 ms covers all
        // twelve samples.
        AppFlow.Microphone.hear(0, 10);
        AppFlow.Microphone.hear(CLAP, 1);
        service = AppFlow.startService();
        AppFlow.idleFor(1100);
        assertFalse(alarmRaised());
        assertTrue(SoundAndShakeService.idle);
        service.destroy();

        // Hours that run past midnight and hold now in their part after midnight; siren off.
        setHours(60, 30);
        // With the siren off, the alarm is still raised but the player does not play.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("siren", false).commit();
        clapTwice();
        assertTrue(alarmRaised());
        assertFalse(SoundAndShakeService.sirenPlayer.isPlaying());
    }

    @Test
    public void loudSampleOutsideTheHoursEndsTheAlarmAndClosesLightActivity() {
        setHours(-60, 60);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        clapTwice();
        showLight();

        // Moves the hours to one to two hours ahead, so the next loud sample falls outside them.
        setHours(60, 120);
        AppFlow.Microphone.hear(CLAP, 1);
        AppFlow.idleFor(100);

        assertTrue(SoundAndShakeService.idle);
        assertNull(SoundAndShakeService.camera);
        assertNull(SoundAndShakeService.sirenPlayer);
        // The music volume is back at 7, the value it had before the alarm.
        assertEquals(7, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(lockScreenEnabled());
        // The screen is finishing because the close broadcast sent as the alarm ended reached it.
        assertTrue(light.get().isFinishing());
    }

    @Test
    public void lightActivityStopButtonStopsTheListenerWhichEndsTheAlarm() {
        setHours(-60, 60);
        clapTwice();
        showLight();
        assertTrue(LightActivity.isShowing);

        light.get().findViewById(R.id.stop_button).performClick();
        // Clicking only records the stop intent, so the test then destroys the service by hand, as
        // the system would.
        Intent stopped = shadowOf(light.get()).getNextStoppedService();
        assertEquals(SoundAndShakeService.class.getName(), stopped.getComponent().getClassName());
        service.destroy();
        // idleFor(0) runs what is already queued on the main looper, letting the close broadcast
        // reach the screen before the checks.
        AppFlow.idleFor(0);

        assertTrue(SoundAndShakeService.idle);
        assertTrue(light.get().isFinishing());
        light.destroy();
        // isShowing clears on destroy, not on finish.
        assertFalse(LightActivity.isShowing);
        light = null;
    }

    @Test
    public void stoppingTheListenerStopsTheMicrophoneAndEndsTheAlarm() {
        setHours(-60, 60);
        clapTwice();
        // Kept because the static field is cleared when the alarm ends, and the released camera is
        // checked afterwards.
        android.hardware.Camera torch = SoundAndShakeService.camera;
        assertNotNull(torch);

        SoundAndShakeService listener = service.get();
        service.destroy();

        AppFlow.Microphone.hear(CLAP, 1);
        // A peak queued after destroy still reads 0, so the stopped meter no longer reads the
        // recorder.
        assertEquals(0.0, listener.soundMeter.getAmplitude(), 0.0);
        assertFalse(SoundAndShakeService.isInstanceCreated());
        assertTrue(SoundAndShakeService.idle);
        assertTrue(shadowOf(torch).isReleased());
        assertNull(SoundAndShakeService.sirenPlayer);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(lockScreenEnabled());
    }

    @Test
    public void listenerWithoutTheMicrophoneKeepsRunningAndHearsNothing() {
        // With denied set, setAudioSource throws; the listener must survive that, and its polls
        // never raise an alarm.
        AppFlow.Microphone.denied = true;
        AppFlow.Microphone.hear(CLAP, 2);
        service = AppFlow.startService();
        AppFlow.idleFor(1000);

        assertTrue(SoundAndShakeService.isInstanceCreated());
        assertFalse(alarmRaised());
        assertTrue(SoundAndShakeService.idle);
    }
}
