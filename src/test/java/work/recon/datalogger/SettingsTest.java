/*
 * Checks that preferences take effect. Plot settings written to the default shared preferences
 * reach the live and records charts. An alert toast appears once a field has stayed past its
 * threshold for the delay. Device controls built from the device's own description send commands
 * and are replayed on the next connect. Seekbar preferences snap to their step and save only on
 * OK. Each test runs on a fresh Session.
 */
package work.recon.datalogger;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Session session;
    private SharedPreferences prefs;

    @Before
    public void start() {
        session = new Session();
        prefs = PreferenceManager.getDefaultSharedPreferences(session.activity);
    }

    @After
    public void end() {
        session.close();
    }

    /**
     * Values come back boxed, so the expected literal must have the field's type: 7f for a float
     * field, since Integer 7 never equals Float 7.
     */
    private Object live(String field) {
        return ReflectionHelpers.getField(session.activity.findViewById(R.id.live_chart), field);
    }

    private Object records(String field) {
        return ReflectionHelpers.getField(session.activity.findViewById(R.id.rec_chart), field);
    }

    @Test
    public void plotPreferencesReachBothCharts() {
        // The checks follow the commit with no idle, so the charts must take the values up while
        // the write itself runs.
        prefs.edit().putBoolean("pref_show_axis", false).putString("pref_back_col", "-16777216")
                .putInt("pref_points", 400).putInt("pref_stroke_wid", 7).commit();
        assertEquals(false, live("drawAxis"));
        assertEquals(false, records("drawAxis"));
        assertEquals(-16777216, live("backgroundColor"));
        assertEquals(-16777216, records("backgroundColor"));
        assertEquals(400, live("hrzResolution"));
        assertEquals(7f, live("strokeWidth"));
        assertEquals(7f, records("strokeWidth"));
    }

    @Test
    public void alertFiresOnceTheFieldStaysPastTheLineForTheDelay() {
        session.connect();
        prefs.edit().putString("pref_alert_type", "2").putInt("pref_alert_delay", 2000)
                .putString("pref_alert_range", "1").putInt("pref_alert_value", 100)
                .putString("pref_alert_target", "1").commit();
        // Enabling comes in a separate commit, after the alert's parameters are in place.
        prefs.edit().putBoolean("pref_alert_enable", true).commit();
        // With a 2000 ms delay no alert may show in the first two seconds; two more must bring it.
        Session.idle(2000);
        assertFalse(ShadowToast.showedToast("ALERT"));
        Session.idle(2000);
        assertTrue(ShadowToast.showedToast("ALERT"));
        // At 100 % the line is the top edge, so the level fires from below it.
        ListPreference range = (ListPreference) session.settings().findPreference("pref_alert_range");
        assertEquals("Below the threshold", range.getEntries()[range.findIndexOfValue("1")].toString());
    }

    private Preference control(String key) {
        // Keys are pref, a number, the device name and the command. The number matches the first
        // byte of the device's GP reply for that control: 4 for the SR seekbar, 2 for the LE
        // switch, 1 for the ZR button.
        return session.settings().findPreference("pref" + key);
    }

    @Test
    public void deviceControlsSendTheirCommandsAndSavedOnesAreReplayed() {
        session.connect();
        List<String> received = session.device.received;

        ((SwitchPreference) control("2#DataLogger#LE")).setChecked(true);
        control("1#DataLogger#ZR").performClick(session.settings().getPreferenceScreen());
        SeekBarPreference rate = (SeekBarPreference) control("4#DataLogger#SR");
        rate.performClick(session.settings().getPreferenceScreen());
        AlertDialog dialog = (AlertDialog) rate.getDialog();
        ((SeekBar) dialog.findViewById(R.id.seek_bar)).setProgress(250);
        // Progress counts from the minimum and snaps down to the step: 250 becomes 200, and with
        // the 100 minimum added that gives 300.
        assertEquals("300", ((TextView) dialog.findViewById(R.id.current_value)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Each command is answered after the device's link delay, so 500 ms covers all three.
        Session.idle(500);
        assertTrue(received.containsAll(Arrays.asList("LE1", "ZR", "SR300")));
        assertTrue(session.device.led());
        assertEquals(300, session.device.interval());
        // The accepted rate also becomes the live chart's refreshRate.
        assertEquals(300, live("refreshRate"));

        // A list control that the device describes opens its dialog.
        session.settings().addPreference("DataLogger", "pref_cat_dev", "MD", "Mode", new byte[]{3});
        // The description is the single byte 3, the number that now leads the key, and a click
        // must still open a list dialog.
        control("3#DataLogger#MD").performClick(session.settings().getPreferenceScreen());
        assertTrue(((ListPreference) control("3#DataLogger#MD")).getDialog().isShowing());

        // The next load replays the saved switch and seekbar and keeps the saved rate.
        shadowOf(session.activity).clickMenuItem(R.id.action_disconnect);
        Session.idle(1000);
        received.clear();
        session.connect();
        assertTrue(received.containsAll(Arrays.asList("LE1", "SR300")));
        assertEquals(300, live("refreshRate"));
    }

    @Test
    public void seekBarSnapsDownFromTheMinimumAndCancelKeepsTheValue() {
        // pref_points runs from 50 to 3000 in steps of 50.
        SeekBarPreference points = (SeekBarPreference) session.settings().findPreference("pref_points");
        points.performClick(session.settings().getPreferenceScreen());
        AlertDialog dialog = (AlertDialog) points.getDialog();
        SeekBar bar = (SeekBar) dialog.findViewById(R.id.seek_bar);
        // 175 is no multiple of the 50 step, so the bar keeps 150 and shows the 50 minimum plus
        // 150.
        bar.setProgress(175);
        assertEquals(150, bar.getProgress());
        assertEquals("200", ((TextView) dialog.findViewById(R.id.current_value)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Session.idle(100);
        // Cancel saves nothing, so the key stays absent.
        assertFalse(prefs.contains("pref_points"));

        points.performClick(session.settings().getPreferenceScreen());
        dialog = (AlertDialog) points.getDialog();
        ((SeekBar) dialog.findViewById(R.id.seek_bar)).setProgress(175);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Session.idle(100);
        // OK saves the shown 200, not the raw 175, and the live chart takes it as its resolution.
        assertEquals(200, prefs.getInt("pref_points", 0));
        assertEquals(200, live("hrzResolution"));
    }
}
