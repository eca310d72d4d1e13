/*
 * Contract that the host activity fulfils for its fragments, covering scanning and connecting to a
 * Bluetooth device, sending commands and receiving packets. It also covers querying and writing
 * recorded data, plot and alert settings, and fragment navigation. SettingsFragment depends on it
 * through sendCommand, setPlotSetting, setAlertParam, setRefreshRate, showMessage and
 * getAppContext.
 */
package work.recon.datalogger;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.database.Cursor;

public interface UIListener {
    void startStream();
    void startScan();
    void setRefreshRate(int rr);
    Cursor queryData(String limit);
    String[] getColumnNames();
    void setColumnLabels(String[] columns);
    int getColumnType(int column);
    void removeRecording(String name, int itemId);
    void setPlotSetting(String set, Object value);
    void setEnabledState(boolean enabled);
    boolean isScanning();
    boolean isConnected();
    int getRecordCount();
    void setNotificationText(int text);
    void setFragmentTitle(int fragmentTag, int title);
    void showFragment(int which, int itemId);
    /**
     * item is one of the ALERT_ constants below, and value is boxed to match. SettingsFragment
     * passes a Boolean for ALERT_ENABLE and an Integer for every other item.
     */
    void setAlertParam(int item, Object value);
    static final int ALERT_ENABLE = 1;
    static final int ALERT_TYPE = 2;
    static final int ALERT_DELAY = 3;
    static final int ALERT_DIRECTION = 4;
    static final int ALERT_THRESHOLD = 5;
    static final int ALERT_CHANNEL = 6;

    Context getAppContext();
    void createRecording(String name);
    void showMessage(String msg);
    void showMessage(int resId);
    boolean tableExists(String name);
    void writeTable(String name, String[] columns, Object[][] values);
    void receivePacket(int dest, byte[] packet);
    /**
     * SettingsFragment calls this with command 0 for live changes and button clicks, and with 9
     * when replaying stored values as controls are built.
     */
    void sendCommand(int command, byte[] data);
    boolean hasPermission(int request);
    void connectDevice(BluetoothDevice device);
}
