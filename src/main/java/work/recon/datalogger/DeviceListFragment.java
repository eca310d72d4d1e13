/*
 * Shows Bluetooth LE scan results in a list and passes the tapped device to the host, which must
 * implement UIListener. The adapter is static, so the scan callback can add rows through
 * addScanResult without a fragment reference. The view and adapter are built on the first
 * onCreateView and reused after that. The rescan menu item clears the list and asks the host to
 * scan again.
 */
package work.recon.datalogger;

import android.app.ListFragment;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

/**
 * Controls the list fragment
 */

public class DeviceListFragment extends ListFragment {

	/**
	 * Shared by the static addScanResult and this instance, and replaced when a new instance
	 * builds its view.
	 */
	private static DeviceListAdapter deviceAdapter;
	private View rootView;
	private UIListener uiListener;

	@Override
	public void onAttach(Context c) {
		super.onAttach(c);
		if (!(c instanceof UIListener)) {
			Toast.makeText(getActivity().getApplicationContext(), "Error initializing device list", Toast.LENGTH_SHORT).show();
			throw new RuntimeException(c.toString() + " must implement UIListener");
		} else { uiListener = (UIListener) c; }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
		// A kept rootView is returned as is, so the adapter and menu setup run only once per
		// instance.
		if (rootView == null) {
			setHasOptionsMenu(true);
			rootView = inflater.inflate(R.layout.fragment_device_list, parent, false);
			deviceAdapter = new DeviceListAdapter( getActivity() );
			setListAdapter( deviceAdapter );
		}
		return rootView;
	}

	public static void addScanResult(ScanResult result) {
		// The device's RSSI, advertise flags and TX power level come from the scan record of each
		// result.
		deviceAdapter.addDevice( result.getDevice(), result.getRssi(), result.getScanRecord().getAdvertiseFlags(), result.getScanRecord().getTxPowerLevel() );
		deviceAdapter.notifyDataSetChanged();
	}

	@Override
	public void onListItemClick(ListView list, View view, int position, long id) {
		super.onListItemClick(list, view, position, id);
		// The list position indexes the same adapter rows that addScanResult filled.
		uiListener.connectDevice( deviceAdapter.getDevice(position) );
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case R.id.action_rescan: {
				// Old rows are cleared before scanning so only devices seen in the new scan are
				// listed.
				deviceAdapter.clear();
				deviceAdapter.notifyDataSetChanged();
				uiListener.startScan();
				break;
			}
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// show rescan only if the app is neither scanning nor connected
		if (!uiListener.isScanning() && !uiListener.isConnected()) {
			menu.findItem(R.id.action_rescan).setVisible(true);
		}
	}

}
