/*
 * Launches the app as the launcher does, by resolving the package's launch intent and opening
 * whichever activity it names. It then checks that this activity is SplashActivity and that it
 * hands over to StartActivity at three seconds and not before.
 */
package revel.app.claponfindphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void launcherShowsSplashThenOpensStartActivityAfterThreeSeconds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The class comes from the manifest's launcher entry, so a wrong launcher activity fails
        // the test instead of being bypassed.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = AppFlow.open(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).get();
        assertTrue(splash instanceof SplashActivity);

        // 2900 ms is just short of the handover: nothing has started and the splash is not
        // finishing.
        AppFlow.idleFor(2900);
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());

        // Another 100 ms reaches 3000, when StartActivity is started and the splash finishes.
        AppFlow.idleFor(100);
        Intent home = shadowOf(splash).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
