package work.recon.datalogger;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

/** Main screen: hosts the navigation drawer, the fragments and the device connection. */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, UIListener {
    private static Menu menu;
    private static DatabaseHelper database;
    private static BluetoothController connection;
    private static DataSet deviceConfig;
    private static SparseArray<Fragment> fragments = new SparseArray<>();

    final Handler handler = new Handler();
    private ProgressDialog progressDialog;
    private static NotificationManager manager;
    private static NotificationCompat.Builder notification;

    /** Fetches names of previous recording tables. Adds to navigation menu. */
    private void loadRecordMenu() {
        String[] tables = database.getTableNames();
        // Table name 0 is skipped. Item ids start at the current menu size, so with 3 items and
        // tables [t0, a, b], a and b get ids 3 and 4 with orders 1 and 2.
        int id = menu.size();

        // Iterate through names & add menu items.
        for (int i = 1; i < tables.length; i++)
            menu.add(R.id.nav_records, id + i - 1, i, tables[i])
                    .setIcon(R.drawable.ic_history).setCheckable(true);
    }

    @Override
    public void setFragmentTitle(int fragmentTag, int title) {
        // Only update the action bar while the named fragment is visible.
        Fragment frag = getFragmentManager().findFragmentByTag(getResources().getString(fragmentTag));
        if (frag != null && !frag.isHidden())
            getSupportActionBar().setTitle(title);
    }

    @Override
    public void setAlertParam(int alert, Object param) {
        ((LiveFragment)fragments.get(R.id.nav_live)).setAlertParam(alert, param);
    }

    @Override
    public void sendCommand(int command, byte[] value) {
        connection.queueWrite(command, value);
    }

    @Override
    public void connectDevice(BluetoothDevice device) {
        if (connection.isConnected()) {
            // When already connected, the only action is switching to the live view.
            this.showFragment(R.id.nav_live, 0);
        } else {
            // The name returned by connect becomes the config name. The config stays invalid until
            // the settings load fills it in.
            String settingsName = connection.connect(device);
            deviceConfig = new DataSet(settingsName);
        }
    }

    @Override
    public void showMessage(final String msg) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** Removes the named recording: its table and its drawer item. */
    @Override
    public void removeRecording(String name, int itemId) {
        menu.removeItem(itemId);
        // Brackets quote the table name as an SQLite identifier, so names with spaces or symbols
        // still work.
        database.removeTable("[" + name + "]");
        this.showFragment(R.id.nav_devices, 0);
        Toast.makeText(this, "Recording removed: " + name, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void setPlotSetting(String setting, Object value) {
        ((LiveFragment)(fragments.get(R.id.nav_live))).setPlotSetting(setting, value);
        ((RecordsFragment)(fragments.get(R.id.nav_records))).setGraphOption(setting, value);
    }

    @Override
    public void writeTable(String tableName, String[] columnNames, Object[][] values) {
        database.insertRecords("[" + tableName + "]", columnNames, values);
    }

    @Override
    public void setColumnLabels(String[] columnNames) {
        deviceConfig = new DataSet("default");
        // Column 0 is the timestamp column, so only the remaining names become fields. An empty
        // columnNames gives a size of -1, and the array allocation then throws
        // NegativeArraySizeException.
        deviceConfig.fieldCount = columnNames.length - 1;
        deviceConfig.fieldNames = new String[deviceConfig.fieldCount];
        System.arraycopy(columnNames, 1, deviceConfig.fieldNames, 0, deviceConfig.fieldCount);
        deviceConfig.buildColumns();
    }

    /** @param item Selected item from navigation menu.
     *  @return Boolean to be used by listener. */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int key = item.getItemId();

        switch (key) {
            case R.id.nav_devices:
                showFragment(R.id.nav_devices, 0);
                break;

            case R.id.nav_settings:
                showFragment(R.id.nav_settings, 0);
                break;

            case R.id.nav_live:
                showFragment(R.id.nav_live, 0);
                break;

            default:
                // If above don't match, assume it is a record.
                String title = item.getTitle().toString();

                // Switch to record, update table name on graph widget.
                RecordsFragment records = ((RecordsFragment) fragments.get(R.id.nav_records));
                // The record's menu id is passed as itemId so showFragment can check and title
                // that item.
                showFragment(R.id.nav_records, key);
                records.setSeries(title, key);
                break;
        }

        // Close 'drawer'(collapsible) associated with navigation menu.
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void showFragment(int which, int itemId) {
        // Skips fragment and menu changes once the activity is finishing.
        if (!isFinishing()) {
            // Hide all fragments, show one requested, & set toolbar title.
            FragmentTransaction transaction  = getFragmentManager().beginTransaction();

            for (int i = 0; i < fragments.size(); i++)
                transaction.hide(fragments.valueAt(i) );

            Fragment show = fragments.get(which);
            transaction.show(show);
            // Committing while allowing state loss lets this run after the activity state is
            // saved, as from background callbacks, without throwing.
            transaction.commitAllowingStateLoss();

            // For records, itemId is the menu item id of the chosen recording, and the title comes
            // from that item rather than from the fragment tag.
            if (which == R.id.nav_records) {
                menu.findItem(itemId).setChecked(true);
                getSupportActionBar().setTitle(menu.findItem(itemId).getTitle().toString());
            } else {
                menu.findItem(which).setChecked(true);
                getSupportActionBar().setTitle(show.getTag());
            }
        }
    }

    @Override
    public void receivePacket(int dest, byte[] packet) {
        // A dest 0 packet of exactly recordLength bytes is always taken as live data. This holds
        // even if it starts with two zero bytes, because this branch is tested before the error
        // branch.
        if (dest == 0  &&  packet.length == deviceConfig.recordLength) {
            // This is live data being parsed.
            float[] data = deviceConfig.parseRecord(packet);
            LiveFragment liveFragment = (LiveFragment) fragments.get(R.id.nav_live);

            liveFragment.addSamples(data);

            if (liveFragment.shouldLog()) {
                // A row is one column wider than the fields: column 0 holds the time in
                // milliseconds, and columns 1..fieldCount hold the decoded samples.
                String[] row = new String[deviceConfig.fieldCount + 1];
                row[0] = Long.toString(System.currentTimeMillis());
                for(int i = 0; i < deviceConfig.fieldCount; i++) row[i + 1] = Float.toString(data[i]);

                database.insertValues("[" + liveFragment.getTableName() + "]", deviceConfig.columnNames, row);
            }
        }

        // Stop ideas about this if's monstrosity.
        else if (packet.length >= 4  &&  packet[0] == 0  &&  packet[1] == 0) {
            // Commands sent back with error codes.
            showMessage("ERROR: " + (packet[2] & 0xFF) + " : " + (packet[3] & 0xFF));
            // Returning skips the completion check at the end, so error and acknowledgment replies
            // never dismiss the dialog.
            return;
        }
        else if (dest == 0  &&  packet.length >= 2  &&  packet[0] == 1  &&  packet[1] == 1) {
            // Command received.
            showMessage("Command Received");
            return;
        }
        else if (dest == 1) {
            // Firmware command responses - Update progressDialog, start next readings, etc.
            progressDialog.incrementProgress();

            // A 1,1 acknowledgment of SS0 starts the config requests. Their ids 2 to 5 route the
            // replies to the branches below. Any other reply re-sends SS0 after 2 seconds.
            if (packet.length >= 2  &&  packet[0] == 1  &&  packet[1] == 1) {
                connection.queueWrite(2, "GC".getBytes());
                connection.queueWrite(3, "GT".getBytes());
                connection.queueWrite(4, "GF".getBytes());
                connection.queueWrite(5, "GR".getBytes());
            }
            else handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    progressDialog.incrementProgress();
                    connection.queueWrite(1, "SS0".getBytes());
                }
            }, 2000);
        }
        else if (dest == 2  &&  packet.length >= 3) {
            // Bytes are read unsigned, so each count is in 0 to 255.
            deviceConfig.settingCount = (packet[0] & 0xFF);
            deviceConfig.recordLength = (packet[1] & 0xFF);
            deviceConfig.fieldCount = (packet[2] & 0xFF);

            // Ensure settings values are valid.  If any are abnormal, the settings request is retried.
            if ( !(deviceConfig.settingCount > 1 && deviceConfig.recordLength > 1 && deviceConfig.fieldCount >= 1) ) {
                // An invalid header restarts the whole load after 2 seconds with progress reset to
                // 0. The return leaves the arrays from any earlier load untouched.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.setProgress(0);
                        connection.queueWrite(1, "SS0".getBytes());
                    }
                }, 2000);
                return;
            }

            // Allocate for string arrays & make requests for names/values.
            progressDialog.setMax(deviceConfig.fieldCount + 3 * deviceConfig.settingCount + 5);
            // The maximum counts one step per expected reply: one name per field, three replies
            // per setting (title, key, control) and five for the replies on ids 1 to 5. For
            // example, 4 fields and 2 settings give 4 + 6 + 5 = 15.
            progressDialog.incrementProgress();

            deviceConfig.fieldNames = new String[deviceConfig.fieldCount];
            deviceConfig.settingTitles = new String[deviceConfig.settingCount];
            deviceConfig.settingKeys = new String[deviceConfig.settingCount];
            // Rows stay null until their reply on 400+i, so the config is not complete before every
            // control has arrived; a row's length follows its reply.
            deviceConfig.settingControls = new byte[deviceConfig.settingCount][];

            // Each request id tells the reply where to go: 100+i is a field name, 200+i a setting
            // title, 300+i a setting key and 400+i a setting control. Each block holds 100 ids, and
            // the range checks below decode them by the same offsets.
            for(int i = 0; i < deviceConfig.fieldCount; i++)
                connection.queueWrite(100 + i, ("GU" + i).getBytes() );
            for(int i = 0; i < deviceConfig.settingCount; i++) {
                connection.queueWrite(200 + i, ("GN" + i).getBytes() );
                connection.queueWrite(300 + i, ("GS" + i).getBytes() );
                connection.queueWrite(400 + i, ("GP" + i).getBytes() );
            }
        }
        else if (dest == 3) {
            deviceConfig.fieldSizes = packet;
            progressDialog.incrementProgress();
        }
        else if (dest == 4) {
            deviceConfig.fieldScales = packet;
            progressDialog.incrementProgress();
        }
        else if (dest == 5  &&  packet.length >= 2) {
            // The sample interval is two bytes, low byte first. For example, bytes 0x10, 0x27 give
            // 16 + 39 * 256 = 10000.
            deviceConfig.sampleInterval = (packet[0] & 0xFF) + ( (packet[1] & 0xFF) << 8);
            progressDialog.incrementProgress();
        }
        else if (dest >= 100  &&  dest < 200  &&  deviceConfig.fieldNames.length > dest - 100) {
            deviceConfig.fieldNames[dest - 100] = new String(packet);
            progressDialog.incrementProgress();
        }
        else if (dest >= 200  &&  dest < 300  &&  deviceConfig.settingTitles.length > dest - 200) {
            deviceConfig.settingTitles[dest - 200] = new String(packet);
            progressDialog.incrementProgress();
        }
        else if (dest >= 300  &&  dest < 400  &&  deviceConfig.settingKeys.length > dest - 300) {
            deviceConfig.settingKeys[dest - 300] = new String(packet);
            progressDialog.incrementProgress();
        }
        else if (dest >= 400  &&  dest < 500  &&  deviceConfig.settingControls.length > dest - 400) {
            deviceConfig.settingControls[dest - 400] = packet;
            progressDialog.incrementProgress();
        }

        // Setup can only finish on a reply with id above 100, so a reply on id 100 alone never
        // triggers it. Headers, preferences and plots are built once the config reports valid, and
        // then the dialog closes.
        if (dest > 100  &&  deviceConfig.isComplete()) {
            deviceConfig.buildColumns();

            SettingsFragment settingsFragment = (SettingsFragment) fragments.get(R.id.nav_settings);
            String catName = "DEVICE SETTINGS", catKey = "pref_cat_dev";
            settingsFragment.addCategory(catName, catKey);

            for(int i = 0; i < deviceConfig.settingCount; i++)
                settingsFragment.addPreference(deviceConfig.tableName, catKey, deviceConfig.settingKeys[i], deviceConfig.settingTitles[i], deviceConfig.settingControls[i]);

            String[] keys = new String[deviceConfig.fieldCount];
            // Entry values are "0" to "fieldCount-1", parallel to fieldNames, so the stored value
            // is a field index.
            for(int i = 0; i < deviceConfig.fieldCount; i++) keys[i] = Integer.toString(i);
            ListPreference target = (ListPreference) settingsFragment.findPreference("pref_alert_target");
            target.setEntries(deviceConfig.fieldNames);
            target.setEntryValues(keys);

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            // The key looks like "pref4#<table>#SR"; for a table named dev1 it is "pref4#dev1#SR".
            // A saved value there overrides the sample interval the device reported.
            String refreshKey = "pref4" + "#" + deviceConfig.tableName + "#" + "SR";
            deviceConfig.sampleInterval = sharedPref.getInt(refreshKey, deviceConfig.sampleInterval);

            LiveFragment liveFragment = ((LiveFragment)(fragments.get(R.id.nav_live)));

            liveFragment.setPlotSetting("refreshrate", deviceConfig.sampleInterval);
            liveFragment.setFields(deviceConfig.fieldScales, deviceConfig.fieldNames);
            progressDialog.dismiss();
            // With the config complete, this starts the stream.
            startStream();
        }
    }

    @Override
    public void createRecording(final String name) {
        // Create the table and add a menu entry for it.
        database.createTable("[" + name + "]", deviceConfig.columnNames, deviceConfig.columnTypes);
        // The new item id is one past the last menu item's id, or 4 when the menu holds 3 items or
        // fewer. The same number is also used as the item's order.
        final int additionID = (menu.size() > 3) ? menu.getItem(menu.size() - 1).getItemId() + 1 : 4;

        // Call thread to modify UI elements.
        this.runOnUiThread(new Runnable() {
            public void run() {
                menu.add(R.id.nav_records, additionID, additionID, name).setIcon(R.drawable.ic_history).setCheckable(true);
            }
        });
    }

    /** Enable/disable UI features during disconnect/connect. */
    @Override
    public void setEnabledState(boolean state) {
        if (state)  ((SettingsFragment)(fragments.get(R.id.nav_settings))).removeCategory("pref_cat_dev");
        if (progressDialog != null) progressDialog.dismiss();
    }

    /** Checks the permission needed for the given request, requesting it if missing. */
    @Override
    public boolean hasPermission(int request) {
        // Below Android M, permissions are granted at install, so there is nothing to check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String checkPerm = null;

            switch (request) {
                case 100:
                case 200:
                    // External storage write permission.
                    checkPerm = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                    break;

                case 300:
                    checkPerm = Manifest.permission.ACCESS_COARSE_LOCATION;
                    break;

                default:
                    return false;
            }

            if (checkSelfPermission(checkPerm) == PackageManager.PERMISSION_GRANTED)
                return true;

            else {
                // The request is the request code, so onRequestPermissionsResult can resume
                // the matching action.
                requestPermissions(new String[]{checkPerm}, request);
                return false;
            }
        }
        else return true;
    }

    @Override
    public Cursor queryData(String limit) {
        String recordName = ((RecordsFragment) fragments.get(R.id.nav_records)).getSeriesName();
        String[] fields = database.getColumnNames("[" + recordName + "]");

        return database.queryRecords("[" + recordName + "]", fields, null, null, null, "time ASC", limit);
    }

    @Override
    public void showMessage(final int resId) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(MainActivity.this, resId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void setRefreshRate(int setting) {
        deviceConfig.sampleInterval = setting;
    }

    @Override
    public boolean tableExists(String name) {
        return database.tableExists(name);
    }

    @Override
    public int getColumnType(int column) {
        RecordsFragment record = (RecordsFragment)(fragments.get(R.id.nav_records));

        return database.getColumnType("[" + record.getSeriesName() + "]", column);
    }

    @Override
    public void setNotificationText(int text) {
        notification.setContentText(getText(text));
        Notification persistent = notification.build();
        // Ongoing and no-clear flags keep the notification from being swiped away.
        persistent.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        // Id 1 is reused so each call replaces the same notification, and onDestroy cancels it by
        // that id.
        manager.notify(1, persistent);
    }

    @Override
    public Context getAppContext() {
        return getApplicationContext();
    }

    @Override
    public void startScan() {
        connection.startScan();
    }

    @Override
    public boolean isScanning() {
        return connection.isScanning();
    }

    @Override
    public boolean isConnected() {
        return connection.isConnected();
    }

    @Override
    public void startStream() {
        // A valid config sends SS1 on id 0. Otherwise SS0 on id 1 starts the settings load, whose
        // replies drive receivePacket.
        if (deviceConfig.isComplete()) {
            connection.queueWrite(0, "SS1".getBytes());

            // Set parameters to control plots.
            ((LiveFragment)(fragments.get(R.id.nav_live))).setPlotSetting("refreshrate", deviceConfig.sampleInterval);
        }
        else {
            // STOP SENDING DATA & RETRIEVE SETTINGS.
            connection.queueWrite(1, "SS0".getBytes());

            // Set up & display progress dialog.
            progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setCancelButton(MainActivity.this.getText(R.string.file_dialog_cancel),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        connection.disconnect();
                        progressDialog.dismiss();
                    }
                }
            );
            progressDialog.setTitle(R.string.load_sett_title);
            // 40 only holds the dialog until the real maximum is set once the header reply
            // arrives.
            progressDialog.setMax(40);
        }
    }


    // INTERNALS. UI & I/O management and system lifecycle.
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
        else {
            // Back closes the task from the device list. From settings it returns to live or
            // devices depending on the connection, and from live or records it returns to devices.
            if (fragments.get(R.id.nav_devices).isVisible()) this.finishAndRemoveTask();
            else if (fragments.get(R.id.nav_settings).isVisible()) {
                if (connection.isConnected()) this.showFragment(R.id.nav_live, 0);
                else this.showFragment(R.id.nav_devices, 0);
            }
            else if (fragments.get(R.id.nav_live).isVisible() || fragments.get(R.id.nav_records).isVisible()) {
                this.showFragment(R.id.nav_devices, 0);
            }
            else super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        notification = new NotificationCompat.Builder(this, "datalog")
                .setSmallIcon(R.mipmap.ic_launcher_simple)
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
        manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // From Android O, a notification needs its channel to exist. The channel is created before
        // setNotificationText posts the first notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("datalog", "datalog", NotificationManager.IMPORTANCE_DEFAULT);
            manager.createNotificationChannel(channel);
        }

        setNotificationText(R.string.notify_running);

        database = new DatabaseHelper(this.getApplicationContext(), "settings");

        connection = new BluetoothController(this);
        connection.setUiListener(this);
        connection.checkBluetooth(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Initialize hamburger button to open/close drawer & highlight selected item.
        DrawerLayout drawer; ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer = findViewById(R.id.drawer_layout), toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };

        drawer.addDrawerListener(toggle);
        toggle.syncState();

        // Hook listener to this activity, using function 'onNavigationItemSelected'
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        menu = navigationView.getMenu();

        // The menu field must be assigned before the record entries are loaded into it.
        loadRecordMenu();

        fragments.put(R.id.nav_devices, new DeviceListFragment());
        fragments.put(R.id.nav_live, new LiveFragment());
        fragments.put(R.id.nav_settings, new SettingsFragment());
        fragments.put(R.id.nav_records, new RecordsFragment());

        // Tabbing through fragments. Show, hide.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(R.id.content_frame, fragments.get(R.id.nav_devices), getResources().getString(R.string.frag_dev_title));
        transaction.add(R.id.content_frame, fragments.get(R.id.nav_live), getResources().getString(R.string.frag_liv_title));
        transaction.add(R.id.content_frame, fragments.get(R.id.nav_settings), getResources().getString(R.string.frag_set_title));
        transaction.add(R.id.content_frame, fragments.get(R.id.nav_records), getResources().getString(R.string.frag_rec_title));
        // All fragments start hidden; onResume shows one through showFragment.
        transaction.hide(fragments.get(R.id.nav_devices));
        transaction.hide(fragments.get(R.id.nav_live));
        transaction.hide(fragments.get(R.id.nav_settings));
        transaction.hide(fragments.get(R.id.nav_records));
        transaction.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        connection.release();
        database.close();
        manager.cancel(1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_disconnect:
                connection.disconnect();
                setEnabledState(true);
                // Disconnect still passes the item to super, so the return value comes from there.
                return super.onOptionsItemSelected(item);

            case R.id.action_import:
                if ( hasPermission(200) )
                ((RecordsFragment)(fragments.get(R.id.nav_records))).chooseImportFile();
                break;

            case R.id.action_exit:
                this.finishAndRemoveTask();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        connection.stopScan();
    }

    /** Displays certain options based on whether a device is connected. */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Every item is hidden first, then exit and import are shown, and disconnect only while
        // connected.
        for(int i = 0; i < menu.size(); i++) menu.getItem(i).setVisible(false);
        menu.findItem(R.id.action_exit).setVisible(true);
        menu.findItem(R.id.action_import).setVisible(true);

        if (connection.isConnected()) {
            menu.findItem(R.id.action_disconnect).setVisible(true);
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // A denied or cancelled request resumes nothing.
        if (grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Resume the action that needed the permission.
            switch (requestCode) {
                case 100:
                    ((RecordsFragment)(fragments.get(R.id.nav_records))).chooseExportFile();
                    break;

                case 200:
                    ((RecordsFragment)(fragments.get(R.id.nav_records))).chooseImportFile();
                    break;

                case 300:
                    // Return to base screen, restart scan.
                    this.showFragment(R.id.nav_devices, 0);
                    connection.startScan();
                    break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Screen choice and scanning wait until location permission is granted; a later grant
        // restarts the scan from onRequestPermissionsResult.
        if ( hasPermission(300) ) {
            if (connection.isConnected())
                showFragment(R.id.nav_live, 0);
            else {
                showFragment(R.id.nav_devices, 0);
                connection.startScan();
            }
        }
    }

    @Override
    public int getRecordCount() {
        RecordsFragment record = (RecordsFragment)(fragments.get(R.id.nav_records));

        return database.getRecordCount("[" + record.getSeriesName() + "]");
    }

    @Override
    public String[] getColumnNames() {
        RecordsFragment record = (RecordsFragment)(fragments.get(R.id.nav_records));

        return database.getColumnNames("[" + record.getSeriesName() + "]");
    }
}
