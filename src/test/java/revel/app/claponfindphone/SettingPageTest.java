/*
 * Covers SettingPage along the user's path: the alarm-part check boxes, the start and end time
 * pickers, and the back button. Each is checked against the default SharedPreferences and against
 * whether a SoundAndShakeService instance exists. A created service stands for a running listener,
 * and each test destroys the instance it built so that isInstanceCreated goes back to false.
 */
package revel.app.claponfindphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingPageTest {

    @Test
    public void alarmPartBoxesStartOnAndSaveEachClick() {
        SettingPage page = AppFlow.settingPage().get();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(page);
        CheckBox clap = page.findViewById(R.id.clap_check);
        CheckBox flashlight = page.findViewById(R.id.flashlight_check);
        CheckBox siren = page.findViewById(R.id.siren_check);
        // The clap box is in the layout but invisible, yet a click on it still writes its
        // preference below.
        assertEquals(View.INVISIBLE, clap.getVisibility());
        // All three start checked while the preferences are empty.
        assertTrue(clap.isChecked() && flashlight.isChecked() && siren.isChecked());

        flashlight.performClick();
        // getBoolean falls back to true here, so reading false proves that the click stored false
        // at once.
        assertFalse(preferences.getBoolean("flash", true));
        siren.performClick();
        assertFalse(preferences.getBoolean("siren", true));
        clap.performClick();
        assertFalse(preferences.getBoolean("clap", true));
        siren.performClick();
        // The fallback is false this time, so reading true proves that the second click stored
        // true again.
        assertTrue(preferences.getBoolean("siren", false));

        // A new SettingPage, reached by the same path, reads the stored values back into its
        // boxes.
        SettingPage reopened = AppFlow.settingPage().get();
        assertFalse(((CheckBox) reopened.findViewById(R.id.flashlight_check)).isChecked());
        assertTrue(((CheckBox) reopened.findViewById(R.id.siren_check)).isChecked());
    }

    @Test
    public void timeFieldsOpenPickersThatSaveAndShowTheTimeUnlessTheListenerRuns() {
        SettingPage page = AppFlow.settingPage().get();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(page);
        EditText start = page.findViewById(R.id.starttime);
        EditText end = page.findViewById(R.id.endtime);
        // With nothing stored, the fields show the whole day, 00:00 to 23:59, in 12-hour form.
        assertEquals("12:00 AM", start.getText().toString());
        assertEquals("11:59 PM", end.getText().toString());

        start.performClick();
        pickTime(7, 5);
        // Hours and minutes are zero-padded in 12-hour form, so 7:05 shows as "07:05 AM" and 22:30
        // as "10:30 PM".
        assertEquals("07:05 AM", start.getText().toString());
        assertEquals(7, preferences.getInt("starthr", 0));
        assertEquals(5, preferences.getInt("startmin", 0));

        end.performClick();
        pickTime(22, 30);
        assertEquals("10:30 PM", end.getText().toString());
        // The fallbacks passed to getInt differ from the picked values, so a match proves that a
        // write happened.
        assertEquals(22, preferences.getInt("endhr", 23));
        assertEquals(30, preferences.getInt("endmin", 59));

        // Only create is called; an instance existing is enough for the page to treat the listener
        // as running.
        ServiceController<SoundAndShakeService> service = Robolectric.buildService(SoundAndShakeService.class).create();
        Dialog lastPicker = ShadowDialog.getLatestDialog();
        start.performClick();
        // The same latest dialog means no new picker opened; a toast saying the service is running
        // is shown instead.
        assertSame(lastPicker, ShadowDialog.getLatestDialog());
        assertEquals(page.getString(R.string.service_running), ShadowToast.getTextOfLatestToast());
        service.destroy();
    }

    private static void pickTime(int hourOfDay, int minute) {
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        // updateTime sets the picker, and the positive button passes the time to SettingPage's
        // listener.
        picker.updateTime(hourOfDay, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void backStartsTheListenerOnlyWhenItIsNotRunning() {
        SettingPage page = AppFlow.settingPage().get();
        page.onBackPressed();
        assertTrue(page.isFinishing());
        assertEquals(SoundAndShakeService.class.getName(),
                shadowOf(page).getNextStartedService().getComponent().getClassName());

        ServiceController<SoundAndShakeService> service = Robolectric.buildService(SoundAndShakeService.class).create();
        SettingPage again = AppFlow.settingPage().get();
        again.onBackPressed();
        // With an instance already existing, back starts no second listener.
        assertNull(shadowOf(again).getNextStartedService());
        service.destroy();
    }
}
