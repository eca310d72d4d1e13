/*
 * Keeps Bluetooth scan results for a list view. addDevice appends a new device or refreshes the
 * signal strength of one already listed, and getView renders each position as a two-line row. Two
 * parallel lists hold the devices and their signal strengths at matching indexes, so every change
 * touches both lists and clear empties both.
 */
package work.recon.datalogger;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/** Lists scanned devices, one row per device: its name, then its address and signal strength. */
public class DeviceListAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final ArrayList<BluetoothDevice> devices = new ArrayList<>();
    /**
     * Shares its indexes with devices. addDevice and clear keep the two lists the same size, which
     * getView relies on when it reads both at one position.
     */
    private final ArrayList<Integer> rssis = new ArrayList<>();

    public DeviceListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /** A device already listed keeps its row and gets the new signal strength. */
    public void addDevice(BluetoothDevice device, int rssi, int flags, int txPower) {
        // indexOf matches through BluetoothDevice.equals, which compares addresses, so repeated
        // advertisements from one device update a single row.
        int index = devices.indexOf(device);
        if (index < 0) {
            devices.add(device);
            rssis.add(rssi);
        } else {
            rssis.set(index, rssi);
        }
    }

    public BluetoothDevice getDevice(int position) {
        return devices.get(position);
    }

    public void clear() {
        devices.clear();
        rssis.clear();
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled row is reused, and only a null view inflates the platform's two-line layout,
        // so text1 and text2 always exist.
        if (view == null) view = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        BluetoothDevice device = devices.get(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(device.getName());
        ((TextView) view.findViewById(android.R.id.text2)).setText(device.getAddress() + "   " + rssis.get(position) + " dBm");
        return view;
    }
}
