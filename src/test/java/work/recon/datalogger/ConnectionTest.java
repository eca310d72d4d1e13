/*
 * Robolectric tests that drive the app through a Session, which holds the activity and a test
 * Bluetooth device, and advance time with Session.idle so scan timeouts, connection steps and
 * stream intervals can elapse. They cover scanning and rescanning, loading device settings on
 * connect and decoding the streamed records. They also cover recovery from a rejected
 * characteristic write and from a bad configuration reply, plotting of flat channels, and
 * disconnecting.
 */
package work.recon.datalogger;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothStatusCodes;
import android.preference.ListPreference;
import android.preference.PreferenceCategory;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

import work.recon.datalogger.stubs.StandInDevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    private Session session;

    @Before
    public void start() {
        // A fresh Session for each test, closed in end, keeps activity and device state from
        // carrying over between tests.
        session = new Session();
    }

    @After
    public void end() {
        session.close();
    }

    @Test
    public void scanListsEachDeviceOnceAndRescanScansAgain() {
        ListView list = session.deviceList();
        // The session device advertises once and Other twice. A count of 2 shows that the second
        // advertisement updated Other's row rather than adding another one.
        session.device.advertise();
        StandInDevice other = new StandInDevice("66:77:88:99:AA:BB", "Other");
        other.advertise();
        other.advertise();
        assertEquals(2, list.getAdapter().getCount());

        // The scan stops after 30 s; Rescan empties the list and scans again.
        Session.idle(31000);
        assertFalse(session.activity.isScanning());
        shadowOf(session.activity).clickMenuItem(R.id.action_rescan);
        assertTrue(session.activity.isScanning());
        // After Rescan one row remains, the session's DataLogger device, so Other's earlier row
        // was cleared and Other was not listed again.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("DataLogger", ((android.bluetooth.BluetoothDevice) list.getAdapter().getItem(0)).getName());
    }

    @Test
    public void connectLoadsSettingsThenStreamsDecodedRecords() {
        // Clicking the first row connects to the device shown there.
        shadowOf(session.deviceList()).performItemClick(0);
        Session.idle(700);
        // At 700 ms the progress dialog is up. After 3000 ms in all, the settings load has
        // finished, the dialog is gone and the Live screen is shown.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Session.idle(2300);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Live", session.activity.getSupportActionBar().getTitle().toString());

        PreferenceCategory category = (PreferenceCategory) session.settings().findPreference("pref_cat_dev");
        assertEquals("DEVICE SETTINGS", category.getTitle().toString());
        // The device-settings category holds one preference for each setting key the device
        // reported, and the alert target list offers the device's field names as its entries.
        assertEquals(StandInDevice.SETTING_KEYS.length, category.getPreferenceCount());
        ListPreference target = (ListPreference) session.settings().findPreference("pref_alert_target");
        assertEquals(Arrays.asList(StandInDevice.FIELD_NAMES), Arrays.asList(target.getEntries()));

        // The stream started: records arrive each interval, decoded to what the device sent.
        Session.idle(5 * session.device.interval());
        // The last command the device received is SS1. The newest record the device built must
        // then match the live values exactly, with a delta of 0.
        assertEquals("SS1", session.device.received.get(session.device.received.size() - 1));
        assertArrayEquals(session.device.lastRecord(), session.liveValues(), 0f);
        // Every plotted coordinate must be finite, so no NaN or infinity from scaling reaches the
        // chart.
        for (float[] line : (float[][]) ReflectionHelpers.getField(session.activity.findViewById(R.id.live_chart), "lineCoords"))
            for (float point : line) assertTrue("a finite point", Float.isFinite(point));
        // Seven seconds later the device's record has a negative first field, which checks that
        // signed fields decode below zero.
        Session.idle(7000);
        float[] values = session.device.lastRecord();
        assertTrue("a negative signed value", values[0] < 0);
        assertArrayEquals(values, session.liveValues(), 0f);
    }

    @Test
    public void aRejectedWriteLetsTheQueueAndTheStreamGoOn() {
        session.connect();
        // The GATT object is read from a private static field of BluetoothController so that its
        // write result can be forced.
        ShadowBluetoothGatt gatt = shadowOf((BluetoothGatt) ReflectionHelpers.getStaticField(BluetoothController.class, "gatt"));
        // While writes return ERROR_UNKNOWN, sending LE1 must raise the failure toast.
        gatt.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN);
        session.activity.sendCommand(0, "LE1".getBytes());
        Session.idle(100);
        assertEquals("Sending to the device failed", ShadowToast.getTextOfLatestToast());
        // Once writes succeed again, LE1 still reaches the device within three intervals and
        // records keep matching, so the failed write stalled neither the command queue nor the
        // stream.
        gatt.setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        Session.idle(3 * session.device.interval());
        assertTrue(session.device.received.contains("LE1"));
        assertArrayEquals(session.device.lastRecord(), session.liveValues(), 0f);
    }

    @Test
    public void flatChannelsWithOneMaximumAreBothPlotted() {
        ScrollingLineGraph chart = (ScrollingLineGraph) session.activity.findViewById(R.id.live_chart);
        // Two channels with zero scale bytes and all-zero samples give both channels the same flat
        // value, and the coordinates must still be finite.
        chart.setChannels(new byte[2], new String[]{"a", "b"});
        chart.addSamples(new float[]{0, 0});
        for (float[] line : (float[][]) ReflectionHelpers.getField(chart, "lineCoords"))
            for (float point : line) assertTrue("a finite point", Float.isFinite(point));
    }

    @Test
    public void errorReplyIsShownAndBadHeaderRestartsTheLoad() {
        // The first configuration reply is replaced by these bytes. SS0 and GC then each arrive
        // twice, so the load ran a second time and still finished with the settings category
        // present.
        session.device.nextConfigReply = new byte[]{1, 7, 3};
        session.connect();
        assertEquals(2, Collections.frequency(session.device.received, "SS0"));
        assertEquals(2, Collections.frequency(session.device.received, "GC"));
        assertTrue(session.settings().findPreference("pref_cat_dev") != null);

        // An unknown command draws an error reply, which the activity shows as a toast.
        session.activity.sendCommand(0, "XY".getBytes());
        Session.idle(100);
        assertEquals("ERROR: 1 : 88", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void disconnectRemovesDeviceSettingsAndReturnsToDevices() {
        session.connect();
        // After the disconnect item and one second, the device category is gone, the app is
        // disconnected, the Devices fragment is back and a new scan is running. Another 30 s ends
        // that scan.
        shadowOf(session.activity).clickMenuItem(R.id.action_disconnect);
        Session.idle(1000);
        assertNull(session.settings().findPreference("pref_cat_dev"));
        assertFalse(session.activity.isConnected());
        assertTrue(session.activity.getFragmentManager().findFragmentByTag("Devices").isVisible());
        assertFalse("scanning again", shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
        Session.idle(30000);
        assertTrue("the scan stopped", shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
    }
}
