package work.recon.datalogger;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.database.Cursor;

/**
 * Host callbacks used by the fragments. SettingsFragment needs its host activity to implement
 * this.
 */
public interface UIListener {
    void disconnect();
    void reset();
    void setRefreshRate(int rr);
    Cursor queryData(String req);
    String[] getColumnNames();
    void setColumnLabels(String[] columns);
    int getSetting(int setting);
    void setIntSetting(String set, int value);
    void setPlotSetting(String set, Object value);
    void setEnabledState(boolean enabled);
    boolean isConnected();
    boolean isRecording();
    int getStatus();
    void setLogInterval(int interval);
    void setIntParam(int command, int value);
    void setIntValue(int key, int value);
    void setAlertParam(int item, Object value);
    /**
     * These are the item ids for setAlertParam. SettingsFragment passes a Boolean for ALERT_ENABLE
     * and an Integer for the others.
     */
    static final int ALERT_ENABLE = 1;
    static final int ALERT_TYPE = 2;
    static final int ALERT_DELAY = 3;
    static final int ALERT_RANGE = 4;
    static final int ALERT_SPEED = 5;
    static final int ALERT_LOCATION = 6;

    Context getAppContext();
    void showError(String err);
    void showMessage(String msg);
    void setMode(int mode);
    boolean tableExists(String name);
    void writeTable(String name, String[] columns, Object[][] values);
    void sendPacket(int len, byte[] buffer);
    /**
     * SettingsFragment uses command 9 when it creates a control and 0 when a setting changes.
     */
    void sendCommand(int command, byte[] data);
    boolean isCommandSupported(int command);
    void connectDevice(BluetoothDevice device);
}
