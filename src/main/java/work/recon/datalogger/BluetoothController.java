/*
 * Drives a Bluetooth LE link: it scans for devices, connects to the chosen one, picks a writable
 * characteristic and turns on its notifications, then sends queued packets one at a time and hands
 * each notified reply to the UI listener. All state is static and shared between the public
 * controls and the GATT callbacks. That state is a bit field of flags plus the adapter, the GATT
 * connection, the chosen characteristic and the write queue. Each GATT callback only stores its
 * status and posts a cached Runnable to a handler on the main looper, where the real work runs.
 * checkBluetooth must run before startScan so the adapter is set, and release cancels the posted
 * runnables before tearing down the scan, notifications and connection.
 */
package work.recon.datalogger;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BluetoothController {

	/**
	 * Bit field built from the flag constants below. For example, scanning and connected gives 1 |
	 * 2 = 3, and isConnected tests (3 & 2) == 2.
	 */
	private static int state;
	private static BluetoothAdapter adapter;
	private static BluetoothGatt gatt;
	private static Handler handler; // handler for scheduled tasks
	/**
	 * Each flag is a distinct power of two, so each one owns a single bit of state.
	 */
	private static int flagScanning = 1; // state bit field, is device scanning
	private static int flagConnected = 2; // is device connected
	private static int flagServicesFound = 4; // indicates services were discovered
	private static int flagNotifying = 8; // indicates CCC is set and chars are listened for
	private static int flagWriting = 16; // indicates writing characteristic
	private static UIListener uiListener;
	private static BluetoothGattCharacteristic characteristic;
	private static BluetoothLeScanner scanner;
	/**
	 * Key of the packet whose write was last accepted. Notified replies are reported under this
	 * key, and it is reset to 0 once the queue is found empty.
	 */
	private static int pendingKey = 0; // the currently sent item
	private static int writeStatus; // status of the latest characteristic write
	private static int discoveryStatus; // status of the latest service discovery
	/**
	 * Packets keyed by caller id. Queuing the same id again replaces a packet that is still
	 * waiting.
	 */
	private static HashMap<Integer, byte[]> pendingWrites = new HashMap<>();
	/**
	 * Runnables cached by name, so release can pass the same instances to removeCallbacks and
	 * cancel them.
	 */
	private static HashMap<String, Runnable> callbacks = new HashMap<>();

	// bluetooth scanning callback
	private ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanFailed(int errorCode) {
			super.onScanFailed(errorCode);
			uiListener.showMessage(R.string.msg_scanfail);
		}
		@Override
		public void onScanResult(int callbackType, final ScanResult result) {
			super.onScanResult(callbackType, result);
			// Every result is passed to the device list unfiltered.
			DeviceListFragment.addScanResult(result);
		}
	};


	/**
	 * The cancel loop runs first, so the delayed close that disconnect posts afterwards is not
	 * removed by it.
	 */
	public void release() {
		for (Map.Entry<String, Runnable> cb : callbacks.entrySet()) {
			handler.removeCallbacks(cb.getValue()); // remove the pending callbacks
		}
		stopScan();
		setNotifications(false);
		disconnect();
		handler = null;
	}

	/**
	 * Because every field is static, a second controller replaces the handler and listener used by
	 * all code here.
	 */
	public BluetoothController(Context c) {
		if (!(c instanceof UIListener)) {
			throw new RuntimeException(c.toString() + " must implement UIListener");
		} else {
			handler = new Handler(c.getMainLooper());
			uiListener = (UIListener) c;
			// Posted 30 s after each scan starts, to end it.
			Runnable rStopScan = new Runnable() { @Override public void run() { stopScan(); } };
			callbacks.put("stopscan", rStopScan);
			Runnable rDisconnect = new Runnable() {
				@Override
				public void run() {
					// Runs 500 ms after gatt.disconnect() so the link can drop before the
					// connection is closed; also clears every state bit but scanning, so a scan
					// started since still stops.
					if (gatt != null) { gatt.close(); }
					gatt = null;
					state &= flagScanning;
				}
			};
			callbacks.put("disconnect", rDisconnect);
			Runnable rEnable = new Runnable() {
				@Override
				public void run() {
					// Checked again every 100 ms until the adapter is on, then the scan starts.
					if (adapter.isEnabled()) { startScan(); } else { handler.postDelayed(this, 100); }
				}
			};
			callbacks.put("enable", rEnable);
		}
	}

	// GATT callbacks

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

		// Characteristic changes

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
			// Built on the first notification and reused for every later one.
			Runnable rCharacteristicChanged = callbacks.get("charchange");
			if (rCharacteristicChanged == null) {
				rCharacteristicChanged = new Runnable() {
					@Override
					public void run() {
						// A notification that arrives while a write is in flight is dropped.
						// Otherwise the reply is reported and the next queued packet is sent, so
						// the queue only advances on notifications.
						if ((state & flagWriting) == 0) {
							state = state | flagNotifying;
							// The value is read from the shared characteristic field when the
							// runnable runs, not from the callback's argument.
							uiListener.receivePacket( pendingKey, characteristic.getValue() );
							writeNextPending();
						}
					}
				};
				callbacks.put("charchange", rCharacteristicChanged);
			}
			if (handler != null) { handler.post(rCharacteristicChanged); }
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
			// Stored statically because the cached runnable takes no arguments. A second write
			// callback before the runnable runs overwrites it.
			writeStatus = status;
			Runnable rCharacteristicWrite = callbacks.get("charwrite");
			if (rCharacteristicWrite == null) {
				rCharacteristicWrite = new Runnable() {
					@Override
					public void run() {
						// Clearing the flag only allows the next send; nothing is sent from here.
						state &= ~flagWriting;
						if (writeStatus != BluetoothGatt.GATT_SUCCESS) {
							uiListener.showMessage( R.string.msg_errsend );
						} else if (pendingKey < 1) {
							String message = uiListener.getAppContext().getString(R.string.msg_sendok);
							uiListener.showMessage( message + characteristic.getStringValue(0) );
						}
					}
				};
				callbacks.put("charwrite", rCharacteristicWrite);
			}
			if (handler != null) { handler.post(rCharacteristicWrite); }
		}

		// Connection state changes

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			super.onConnectionStateChange(gatt, status, newState);
			// Any state other than connected resets every flag to 0, including scanning, so
			// startScan can begin again.
			state = (newState == BluetoothProfile.STATE_CONNECTED) ? (state | flagConnected) : 0;
			Runnable rStateChange = callbacks.get("statechg");
			if (rStateChange == null) {
				rStateChange = new Runnable() {
					@Override
					public void run() {
						// Both the flag and a live gatt are needed, since the delayed close in
						// disconnect sets gatt to null.
						if ((state & flagConnected) == flagConnected && BluetoothController.gatt != null) {
							uiListener.showMessage( R.string.msg_gattconn );
							BluetoothController.gatt.discoverServices();
						} else { // we're not connected
							uiListener.showMessage( R.string.msg_gattdiss);
							uiListener.showFragment(R.id.nav_devices,0);
							uiListener.setEnabledState(false);
							// Once the link drops, the app returns to the device list and searches
							// again.
							startScan(); // keep looking for devices
						}
					}
				};
				callbacks.put("statechg", rStateChange);
			}
			if (handler != null) { handler.post(rStateChange); }
		}

		// Services discovery

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			super.onServicesDiscovered(gatt, status);
			// Kept for the cached runnable, as with writeStatus.
			discoveryStatus = status;
			Runnable rServicesDiscovered = callbacks.get("discover");
			if (rServicesDiscovered == null) {
				rServicesDiscovered = new Runnable() {
					@Override
					public void run() {
						// The flag is set even when discovery failed.
						state = state | flagServicesFound;
						if (discoveryStatus == BluetoothGatt.GATT_SUCCESS && BluetoothController.gatt != null) {
							List<BluetoothGattService> list = BluetoothController.gatt.getServices();
							for (BluetoothGattService svc : list) {
								List<BluetoothGattCharacteristic> chars = svc.getCharacteristics();
								for (BluetoothGattCharacteristic c : chars) {
									String uuid = c.getUuid().toString();
									int properties = c.getProperties();
									String match = "0000ffe1-0000-1000-8000-00805f9b34fb";
									// UUID.toString() gives lowercase, so the match string must stay
									// lowercase. If several characteristics match, the last one found is kept.
									if (uuid.equals(match) && ( ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) || ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) )) {
										// The characteristic must allow write or
										// write-without-response. setNotifications runs once for
										// each match found.
										characteristic = c;
										setNotifications(true);
									}
								}
							}
						} else {
							uiListener.showMessage(R.string.msg_errgatt);
						}
					}
				};
				callbacks.put("discover", rServicesDiscovered);
			}
			if (handler != null) { handler.post(rServicesDiscovered); }
		}

	};

	// Notification setup

	private void setNotifications(boolean b) {
		// Nothing happens without both a connection and a chosen characteristic.
		if (gatt != null && characteristic != null) {
			if (b) {
				// Only the client configuration descriptor (0x2902) gets the enable value.
				for (BluetoothGattDescriptor d : characteristic.getDescriptors()) {
					if (d.getUuid().toString().equals("00002902-0000-1000-8000-00805f9b34fb")) {
						d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
						gatt.writeDescriptor(d);
					}
				}
			}
			// This routes notifications inside the app, and the descriptor write above asks the
			// device to send them.
			boolean notificationSet = gatt.setCharacteristicNotification(characteristic, b);
			// Only a successful enable opens the live view and schedules the start of streaming.
			if (notificationSet && b) {
				uiListener.showFragment(R.id.nav_live, 0);
				uiListener.showMessage(R.string.msg_charlisten);
				// starts the stream, or the settings load, 500 ms later
				handler.postDelayed(new Runnable() {
					@Override
					public void run() { uiListener.startStream(); }
				}, 500);
			} else if (notificationSet) {
				// Disabling forgets the characteristic, so writes report an error until discovery
				// finds it again.
				state = state & ~flagNotifying;
				characteristic = null;
			} else {
				uiListener.showMessage( R.string.msg_errchar);
			}
		}
	}

	// GATT write queue

	private static void writeNextPending() {
		// Only one write is in flight at a time. While the writing flag is set, the packet stays
		// queued.
		if (pendingWrites.size() > 0 && (state & flagWriting) == 0 ) {
			state = state | flagWriting;
			// The first entry in HashMap iteration order is taken, so packets need not go out in
			// the order they were queued.
			Map.Entry<Integer, byte[]> entry = pendingWrites.entrySet().iterator().next();
			int k = entry.getKey();
			byte[] packet = entry.getValue();
			if (characteristic != null && gatt != null) {
				characteristic.setValue(packet);
				characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
				// The entry is removed only when the write is accepted, so a rejected packet stays
				// queued for the next try.
				if (gatt.writeCharacteristic(characteristic)) {
					pendingKey = k;
					pendingWrites.remove( k );
				} else {
					// No write callback follows a rejected write, so the flag is cleared here.
					state &= ~flagWriting;
					uiListener.showMessage( R.string.msg_errsend );
				}
			} else {
				// With no characteristic or connection, the flag is cleared and the packet stays
				// queued.
				state &= ~flagWriting;
				uiListener.showMessage( R.string.msg_errwrite );
			}
		} else if (pendingWrites.size() == 0) { pendingKey = 0; }
	}

	// Bluetooth controls

	public String connect(BluetoothDevice device) {
		stopScan(); // just in case we were still scanning
		uiListener.setFragmentTitle(R.string.frag_dev_title, R.string.title_connecting);
		// Uses autoConnect. The outcome arrives through onConnectionStateChange in gattCallback.
		gatt = device.connectGatt(uiListener.getAppContext(), true, gattCallback);
		return device.getName();
	}

	public void startScan() {
		// A scan starts only when none is running, the adapter is on and the handler exists. If no
		// scan is running and any check fails, the no-bluetooth message is shown.
		if ((state & flagScanning) ==0 && adapter != null && adapter.isEnabled() && handler != null) {
			ScanSettings.Builder builder;
			if ( (state & flagConnected) == flagConnected ) { disconnect(); } // disconnect before scanning
			state = state | flagScanning;
			scanner = adapter.getBluetoothLeScanner();
			builder = new ScanSettings.Builder();
			builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
			builder.setReportDelay(0);
			// A null filter list reports every advertising device.
			scanner.startScan(null, builder.build(), scanCallback);
			uiListener.setFragmentTitle(R.string.frag_dev_title, R.string.title_scanning);
			// An earlier stopScan does not cancel this post; the posted stop then does nothing
			// while the scanning flag is clear.
			handler.postDelayed(callbacks.get("stopscan"), 30000); // 30 sec
		} else if ((state & flagScanning) ==0) {
			uiListener.showMessage( R.string.msg_nobluetooth );
		}
	}

	/**
	 * If a write is already in flight, the packet waits until a notification triggers the next
	 * send.
	 */
	public void queueWrite(int id, byte[] packet) {
		pendingWrites.put( id, packet ); // add to send queue
		writeNextPending(); // send
	}

	// Bluetooth setup and connect/disconnect

	public void checkBluetooth(Context c) {
		if (!c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			uiListener.showMessage(R.string.msg_nobluetooth );
		} else {
			BluetoothManager manager = (BluetoothManager) c.getSystemService(Context.BLUETOOTH_SERVICE);
			// Sets the static adapter that startScan and stopScan check.
			adapter = manager.getAdapter();
			if (adapter != null) {
				if (!adapter.isEnabled()) {
					uiListener.showMessage(R.string.msg_enablebt );
					// The calling thread isn't held: the handler waits for the adapter to report
					// enabled, and release() cancels that wait.
					adapter.enable();
					// Starts the polling runnable, which calls startScan once the adapter reports
					// enabled.
					handler.post(callbacks.get("enable"));
				}
			}
			else { uiListener.showMessage(R.string.msg_nobthardware); }
		}
	}

	public void stopScan() {
		// Acts only when a scan was started by startScan.
		if (scanner != null && (state & flagScanning) == flagScanning) {
			if (adapter != null && adapter.isEnabled()) {
				// The flag is cleared only while the adapter is on; otherwise the no-bluetooth
				// message is shown instead.
				state = state & ~flagScanning;
				scanner.stopScan(scanCallback);
				uiListener.setFragmentTitle(R.string.frag_dev_title, R.string.frag_dev_title);
			} else { uiListener.showMessage( R.string.msg_nobluetooth ); }
		}
	}

	public void disconnect() {
		// Notifications are turned off first, while gatt is still set, and the connection is
		// closed 500 ms after disconnect.
		setNotifications(false);
		uiListener.setFragmentTitle(R.string.frag_dev_title, R.string.frag_dev_title);
		if (gatt != null && handler != null) {
			gatt.disconnect();
			handler.postDelayed(callbacks.get("disconnect"), 500);
		}
	}

	/**
	 * Replaces the static listener used by every callback.
	 */
	public void setUiListener(UIListener listener) { uiListener = listener; }

	public boolean isConnected() { return ((state & flagConnected) == flagConnected); }
	public boolean isScanning() { return ((state & flagScanning) == flagScanning); }

}
