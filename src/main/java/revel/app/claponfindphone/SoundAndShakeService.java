/*
 * Listens to the microphone in the background and, when two loud readings come close together
 * inside a time-of-day window, raises an alarm: the torch turns on, a looping siren plays with its
 * volume ramping up, a screen wake lock is taken with the keyguard disabled, and LightActivity
 * opens. onCreate starts the SoundMeter and two Handler tasks that re-post themselves.
 * ClapCheckTask polls every 100 ms, and ClapResetTask clears the pending-clap flag every second.
 * The static idle flag tracks whether an alarm is active. A loud reading outside the window, or
 * onDestroy, tears the alarm down and restores the saved music volume.
 */
package revel.app.claponfindphone;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SoundAndShakeService extends Service {
    /**
     * Set by the first loud poll and used up by the second. ClapResetTask clears it every second,
     * so a single loud poll never raises the alarm.
     */
    Boolean clapPending = false;
    Handler clapHandler, resetHandler;
    Runnable clapRunnable, resetRunnable;
    SoundMeter soundMeter;
    SharedPreferences prefs;
    /**
     * Static, so it outlives the service instance: true while no alarm runs, false from the moment
     * an alarm is raised until a stop path sets it back.
     */
    static Boolean idle = true;
    static Camera camera;
    /**
     * Music-stream volume to restore when an alarm stops. It is captured in onCreate and again
     * just before each siren ramp.
     */
    static int savedVolume = 0;
    static MediaPlayer sirenPlayer;
    static Handler volumeHandler;
    /**
     * volumeDelay is the number of milliseconds between ramp steps and is computed in volume();
     * maxVolume is the music stream's highest index.
     */
    int volumeDelay = 1, maxVolume;
    /**
     * Next volume index that VolumeRampTask applies. It is reset to 1 before each alarm so the
     * siren starts quietly.
     */
    int volumeStep = 1;
    AudioManager audioManager;
    static Runnable volumeRunnable;
    static PowerManager.WakeLock wakeLock;
    static KeyguardManager.KeyguardLock keyguardLock;

    /**
     * True from onCreate until the end of onDestroy.
     */
    public static boolean isInstanceCreated() {
        return _instance != null;
    }

    private static SoundAndShakeService _instance = null;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused, so the service only runs when started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        _instance = this;
        soundMeter = new SoundMeter();

        try {

            soundMeter.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

        audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        // Created up front. An alarm releases it and makes a fresh looping player, and onDestroy
        // releases whichever player is held.
        sirenPlayer = MediaPlayer.create(getApplicationContext(), R.raw.siren1);

        resetHandler = new Handler();
        resetRunnable = new ClapResetTask();
        // Calling run directly does the first pass now. Each run then re-posts itself on the
        // main-thread handler, so the loop keeps going until onDestroy removes the callback.
        resetRunnable.run();

        clapHandler = new Handler();
        clapRunnable = new ClapCheckTask();
        // Started the same way, giving a poll every 100 ms.
        clapRunnable.run();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both handlers run on the main thread, as onDestroy does, so neither task is mid-run when
        // its callbacks are removed here.
        clapHandler.removeCallbacks(clapRunnable);
        resetHandler.removeCallbacks(resetRunnable);
        soundMeter.stop();



        // An alarm is still active, so each effect it applied is undone in the same order as the
        // stop branch in ClapCheckTask.
        if (!idle) {
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
            if (prefs.getBoolean("flash",true)) {
                if (getPackageManager().hasSystemFeature(
                        PackageManager.FEATURE_CAMERA_FLASH)) {
                    try {
                        // If the torch never opened, camera is null and the exception is caught
                        // and logged.
                        camera.stopPreview();
                        camera.release();
                        camera = null;

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }


            prefs = PreferenceManager.getDefaultSharedPreferences(this);
            if (prefs.getBoolean("siren",true)) {
                try {
                    if (sirenPlayer != null) {

                        // Restores the volume from before the alarm and removes the ramp task,
                        // which would otherwise keep re-posting itself.
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);

                        volumeHandler.removeCallbacks(volumeRunnable);


                        sirenPlayer.stop();
                        sirenPlayer.release();
                        sirenPlayer = null;
                    }


                }
                catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }



            try {
                // If either lock was never created, the exception is caught, and a wake-lock
                // failure also skips re-enabling the keyguard.
                wakeLock.release();
                keyguardLock.reenableKeyguard();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // LightActivity is asked to close by broadcast only while its static flag says it
                // is on screen.
                if (LightActivity.isShowing) {

                    Intent broadcastIntent = new Intent("revel.app.claponfindphone.CLOSE_LIGHT");
                    this.sendBroadcast(broadcastIntent);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }




            // idle is static, so resetting it lets a later service instance start with no alarm
            // recorded.
            idle = true;

        }
        // The player made in onCreate is still held when no siren played.
        if (sirenPlayer != null) {
            sirenPlayer.release();
            sirenPlayer = null;
        }
        _instance = null;


    }

    // Processes clap detection every 100ms.
    class ClapCheckTask implements Runnable {

        /**
         * Does work only when the latest amplitude beats the threshold, and re-posts itself at the
         * end in every case, including after a ParseException.
         */
        public void run() {


            // The threshold is stored as the raw long bits of a double, with a default of 5.0.
            // Because getAmplitude divides by 2700, the default fires when the peak since the last
            // poll exceeds 13500.
            prefs = PreferenceManager.getDefaultSharedPreferences(SoundAndShakeService.this);
            // If amplitude is greater than the calibrated clap threshold
            if ((soundMeter.getAmplitude()) > Double.longBitsToDouble((prefs.getLong("calib_clap", Double.doubleToRawLongBits(5))))) {

                try {
                    Calendar c = Calendar.getInstance();
                    int hour = c.get(Calendar.HOUR_OF_DAY);
                    int minute = c.get(Calendar.MINUTE);
                    // Start, end and now are all parsed from "H:m" text, so they share one day and
                    // compareTo orders them by time of day alone. Unpadded text such as 9:5 still
                    // parses.
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                    prefs = PreferenceManager.getDefaultSharedPreferences(SoundAndShakeService.this);

                    Date start_time = sdf.parse(prefs.getInt("starthr", 0) + ":" + prefs.getInt("startmin", 0));
                    // The defaults give a window from 0:00 to 23:59, which is the whole day except
                    // its last minute.
                    Date end_time = sdf.parse(prefs.getInt("endhr", 23) + ":" + prefs.getInt("endmin", 59));
                    Date now_time = sdf.parse(hour + ":" + minute);


                    int startVsEnd = start_time.compareTo(end_time);


                    int nowVsStart = now_time.compareTo(start_time);


                    int nowVsEnd = now_time.compareTo(end_time);


                    // Plain window with start <= now < end; for example, 8:00 to 22:00 at 13:15
                    // lands here.
                    if (nowVsStart >= 0 && nowVsEnd < 0) {


                        // A second loud poll within the same reset period tries to raise the
                        // alarm.
                        if (clapPending) {


                            prefs = PreferenceManager.getDefaultSharedPreferences(SoundAndShakeService.this);

                            // The alarm is not raised while music is already playing or while an
                            // alarm is active; clapPending is still cleared below either way.
                            if ((prefs.getBoolean("clap", true)) && (!audioManager.isMusicActive()) && idle) {

                                prefs = PreferenceManager.getDefaultSharedPreferences(SoundAndShakeService.this);
                                if (prefs.getBoolean("flash",true)) {
                                    if (getPackageManager().hasSystemFeature(
                                            PackageManager.FEATURE_CAMERA_FLASH)) {
                                        try {
                                            // The torch is lit by setting torch flash mode and
                                            // starting the preview. The camera stays in the static
                                            // field until a stop path releases it.
                                            camera = Camera.open();

                                            Camera.Parameters camParams = camera.getParameters();

                                            camParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                                            camera.setParameters(camParams);
                                            camera.startPreview();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }


                                prefs = PreferenceManager.getDefaultSharedPreferences(SoundAndShakeService.this);
                                if (prefs.getBoolean("siren",true)) {
                                    try {
                                        // The current volume is saved before the ramp overwrites
                                        // it. The player from onCreate or a previous alarm is then
                                        // released before a new looping one starts.
                                        volumeStep = 1;
                                        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                        volume();
                                        if (sirenPlayer != null) sirenPlayer.release();
                                        sirenPlayer = MediaPlayer.create(getApplicationContext(), R.raw.siren1);
                                        sirenPlayer.setLooping(true);

                                        sirenPlayer.start();



                                    } catch (IllegalStateException e) {
                                        e.printStackTrace();
                                    }
                                }

                                try {
                                    PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
                                    // ACQUIRE_CAUSES_WAKEUP turns the screen on, and disabling the
                                    // keyguard lets LightActivity appear over the lock screen. Both
                                    // are undone when the alarm ends.
                                    wakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK, "TAG");
                                    wakeLock.acquire();
                                    KeyguardManager keyguardManager = (KeyguardManager) getApplicationContext().getSystemService(KEYGUARD_SERVICE);
                                    keyguardLock = keyguardManager.newKeyguardLock("TAG");
                                    keyguardLock.disableKeyguard();
                                    Intent lightIntent = new Intent(SoundAndShakeService.this, LightActivity.class);
                                    lightIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(lightIntent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Set even if a step above failed, so the next loud poll outside
                                // the window runs the stop branch.
                                idle = false;
                            }
                            clapPending = false;
                        }
                        else {
                            // A first loud poll only arms the detector.
                            clapPending = true;
                        }


                    }

                    else if ((nowVsStart >= 0 || nowVsEnd < 0) && startVsEnd >= 0) {

                        if (clapPending) {


                            prefs = PreferenceManager.getDefaultSharedPreferences(SoundAndShakeService.this);

                            // Same alarm sequence as the first branch.
                            if ((prefs.getBoolean("clap", true)) && (idle)) {

                                prefs = PreferenceManager.getDefaultSharedPreferences(SoundAndShakeService.this);
                                if (prefs.getBoolean("flash",true)) {
                                    if (getPackageManager().hasSystemFeature(
                                            PackageManager.FEATURE_CAMERA_FLASH)) {
                                        try {
                                            camera = Camera.open();

                                            Camera.Parameters camParams = camera.getParameters();

                                            camParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                                            camera.setParameters(camParams);
                                            camera.startPreview();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }


                                prefs = PreferenceManager.getDefaultSharedPreferences(SoundAndShakeService.this);
                                if (prefs.getBoolean("siren",true)) {
                                    try {
                                        volumeStep = 1;
                                        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                        volume();

                                        if (sirenPlayer != null) sirenPlayer.release();
                                        sirenPlayer = MediaPlayer.create(getApplicationContext(), R.raw.siren1);
                                        sirenPlayer.setLooping(true);

                                        sirenPlayer.start();

                                    } catch (IllegalStateException e) {
                                        e.printStackTrace();
                                    }
                                }

                                try {
                                    PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
                                    wakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK, "TAG");
                                    wakeLock.acquire();
                                    KeyguardManager keyguardManager = (KeyguardManager) getApplicationContext().getSystemService(KEYGUARD_SERVICE);
                                    keyguardLock = keyguardManager.newKeyguardLock("TAG");
                                    keyguardLock.disableKeyguard();
                                    Intent lightIntent = new Intent(SoundAndShakeService.this, LightActivity.class);
                                    lightIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(lightIntent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                idle = false;
                            }
                            clapPending = false;
                        }
                        else {
                            clapPending = true;
                        }

                    }

                    else {
                        // Reached only on a loud poll outside the window, which with the default
                        // window means during 23:59. An active alarm is torn down here the same
                        // way as in onDestroy.
                        if (!idle) {


                            prefs = PreferenceManager.getDefaultSharedPreferences(SoundAndShakeService.this);
                            if (prefs.getBoolean("flash",true)) {
                                if (getPackageManager().hasSystemFeature(
                                        PackageManager.FEATURE_CAMERA_FLASH)) {
                                    try {
                                        camera.stopPreview();
                                        camera.release();

                                        camera = null;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                            }

                            prefs = PreferenceManager.getDefaultSharedPreferences(SoundAndShakeService.this);
                            if (prefs.getBoolean("siren",true)) {
                                try {
                                    if (sirenPlayer != null) {

                                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
                                        volumeHandler.removeCallbacks(volumeRunnable);

                                        sirenPlayer.stop();
                                        sirenPlayer.release();
                                        sirenPlayer = null;
                                    }

                                } catch (IllegalStateException e) {
                                    e.printStackTrace();
                                }
                            }
                            try {
                                wakeLock.release();
                                keyguardLock.reenableKeyguard();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                if (LightActivity.isShowing) {

                                    Intent broadcastIntent = new Intent("revel.app.claponfindphone.CLOSE_LIGHT");


                                    SoundAndShakeService.this.sendBroadcast(broadcastIntent);
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            idle = true;
                        }
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            // Re-posted on every run, whether the poll was loud or quiet.
            clapHandler.postDelayed(this, 100);
        }
    }
// Discards a pending clap every second.
class ClapResetTask implements Runnable {

    /**
     * Clears the flag on a fixed one-second beat that has nothing to do with when a clap came. The
     * gap allowed between two loud polls can therefore be anything from 100 ms up to about one
     * second.
     */
    public void run() {
        clapPending = false;
        resetHandler.postDelayed(this, 1000);
    }
}


/**
 * Makes a new ramp handler and task on each call. The step delay is 30000 / maxVolume ms,
 * truncated: a maximum of 15 gives 2000 ms, so the volume goes from index 1 to 15 in about 28 s.
 */
public void volume() {
    maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    Log.e("Max Volume", "MV:" + maxVolume);
    volumeDelay = (int) (1000 / ((float) maxVolume / 30));
    volumeHandler = new Handler();
    volumeRunnable = new VolumeRampTask();
    volumeRunnable.run();


}

class VolumeRampTask implements Runnable {

    /**
     * Applies the current step, then increments only while the step is at most maxVolume, so the
     * step stops rising just past the top. The task keeps re-posting until a stop path removes it.
     */
    public void run() {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeStep, 0);

        if (volumeStep <= maxVolume) {
            volumeStep = volumeStep + 1;
        }

        volumeHandler.postDelayed(this, volumeDelay);
    }
}

/**
 * Shows a long toast for any intent delivered to it without reading the intent.
 */
public class MyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Toast.makeText(context, "Intent Detected.", Toast.LENGTH_LONG).show();
    }
}

/**
 * Wraps a MediaRecorder that records the microphone to /dev/null only so its peak amplitude can be
 * read; nothing is stored.
 */
public static class SoundMeter {

    private MediaRecorder mRecorder = null;
    /**
     * Weight of the newest reading in getAmplitudeEMA; the older average keeps the remaining 0.4.
     */
    private static final double EMA_FILTER = 0.6;

    private double mEMA = 0.0;

    public void start() {
        // Does nothing if a recorder already exists. A configuration failure, such as a missing
        // microphone or permission, drops the recorder, so getAmplitude reads 0. Prepare and start
        // failures are only logged, so the recorder may exist without recording.
        if (mRecorder == null) {
            try {
                mRecorder = new MediaRecorder();
                mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                mRecorder.setOutputFile("/dev/null");
            } catch (RuntimeException e) {
                e.printStackTrace();
                mRecorder.release();
                mRecorder = null;
                return;
            }

            try {
                mRecorder.prepare();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }

            try {
                mRecorder.start();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }

            // Smoothing starts again from zero for a new recorder.
            mEMA = 0.0;
        }

    }

    /**
     * An exception from stop skips release and leaves the field set.
     */
    public void stop() {
        try {
            if (mRecorder != null) {
                mRecorder.stop();
                mRecorder.release();
                mRecorder = null;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        }


    }

    public double getAmplitude() {

        // getMaxAmplitude returns the peak since the previous call, from 0 to 32767, so this
        // yields about 0 to 12.1 and each poll measures only the sound since the last one.
        if (mRecorder != null)
            return (mRecorder.getMaxAmplitude() / 2700.0);
        else
            return 0;
    }

    /**
     * Example: from a zero start, readings of 10 and then 0 give 6.0 and then 2.4.
     */
    public double getAmplitudeEMA() {
        double amp = getAmplitude();
        mEMA = EMA_FILTER * amp + (1.0 - EMA_FILTER) * mEMA;
        return mEMA;
    }
}
}
