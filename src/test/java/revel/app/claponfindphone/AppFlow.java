/*
 * Test helpers that build activities and the service through Robolectric and drive them by clicks
 * and started intents, so a test reaches a screen by the path a user takes: splash, then
 * StartActivity, then settings or the listener. The Microphone shadow replaces MediaRecorder only
 * in tests that name it in @Config. Its peak queue and denied flag are static, so tests clear the
 * queue and reset the flag between runs. Time passes only through idleFor, which runs the
 * main-looper tasks that fall due within that span.
 */
package revel.app.claponfindphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;

/**
 * Walks the app from its launcher the way a user does, and feeds the microphone.
 */
class AppFlow {

    /**
     * The microphone is a device: each poll of getMaxAmplitude takes the next queued peak. While
     * denied, as without the permission, setting the source fails, and a recorder with no source
     * fails each poll.
     */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        /**
         * Static, so it is shared by every recorder and survives from one test to the next; that
         * is why tests clear it in setUp.
         */
        static final Deque<Integer> peaks = new ArrayDeque<>();
        static boolean denied;
        /**
         * Per recorder: a recorder whose setAudioSource threw never sets this, so all of its polls
         * throw.
         */
        boolean hasSource;

        static void hear(int peak, int times) {
            // For example, hear(27000, 2) queues two peaks of 27000, and each poll consumes one.
            peaks.addAll(Collections.nCopies(times, peak));
        }

        @Implementation
        protected void setAudioSource(int source) {
            if (denied)
                throw new RuntimeException("setAudioSource failed.");
            hasSource = true;
            super.setAudioSource(source);
        }

        @Implementation
        protected int getMaxAmplitude() {
            if (!hasSource)
                throw new IllegalStateException();
            Integer peak = peaks.poll();
            // An empty queue reads as silence (0), so polling can go on indefinitely after the
            // queued sound runs out.
            return peak == null ? 0 : peak;
        }
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        // setup runs the activity through create, start, resume and becoming visible, as launching
        // it would.
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Clicks a view and opens the activity that the click started. */
    static <T extends Activity> ActivityController<T> click(Activity from, int viewId, Class<T> type) {
        from.findViewById(viewId).performClick();
        // Takes the oldest started intent not yet consumed, so this must follow the click that
        // started the activity.
        Intent started = shadowOf(from).getNextStartedActivity();
        return open(type, started);
    }

    static ActivityController<StartActivity> startActivity() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // 3000 ms is when the splash hands over; SplashActivityTest shows that nothing has started
        // at 2900.
        idleFor(3000);
        return open(StartActivity.class, shadowOf(splash.get()).getNextStartedActivity());
    }

    static ActivityController<SettingPage> settingPage() {
        return click(startActivity().get(), R.id.settings_button, SettingPage.class);
    }

    /** Starts the listener with StartActivity's button, as the system would create it. */
    static ServiceController<SoundAndShakeService> startService() {
        StartActivity start = startActivity().get();
        start.findViewById(R.id.service_button).performClick();
        Intent started = shadowOf(start).getNextStartedService();
        // create runs onCreate, and startCommand then delivers the start intent with flags 0 and
        // start id 1.
        return Robolectric.buildService(SoundAndShakeService.class, started).create().startCommand(0, 1);
    }
}
