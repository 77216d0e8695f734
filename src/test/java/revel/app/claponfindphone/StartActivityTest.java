/*
 * Checks both buttons of StartActivity. The service button starts the listener when no instance
 * exists and stops it when one does, and the settings button opens SettingPage.
 */
package revel.app.claponfindphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void serviceButtonStartsOrStopsTheListenerAndSettingsButtonOpensSettings() {
        StartActivity start = AppFlow.startActivity().get();

        start.findViewById(R.id.service_button).performClick();
        Intent started = shadowOf(start).getNextStartedService();
        assertEquals(SoundAndShakeService.class.getName(), started.getComponent().getClassName());

        // Only create is called, because the click merely records the intent; the created instance
        // makes isInstanceCreated true, so the next click stops the listener.
        ServiceController<SoundAndShakeService> service = Robolectric.buildService(SoundAndShakeService.class, started).create();
        start.findViewById(R.id.service_button).performClick();
        // Null shows that the second click started nothing before it asked for the stop.
        assertNull(shadowOf(start).getNextStartedService());
        assertEquals(SoundAndShakeService.class.getName(),
                shadowOf(start).getNextStoppedService().getComponent().getClassName());
        // Destroyed so that no instance lingers for the settings click or for later tests.
        service.destroy();

        start.findViewById(R.id.settings_button).performClick();
        assertEquals(SettingPage.class.getName(),
                shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }
}
