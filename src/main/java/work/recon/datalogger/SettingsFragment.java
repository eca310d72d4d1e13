/*
 * Shows the app's static settings and lets the host build device-specific categories and controls
 * at runtime, forwarding changes to the host. The host activity, captured as a UIListener in
 * onAttach, must be attached before addCategory or addPreference, which use it. Each runtime
 * control's key encodes its widget type, group and device command prefix, and the change and click
 * handlers split that key to rebuild the command. The fragment listens for preference changes only
 * between onResume and onPause. Fixed keys become plot or alert settings; generated switch and
 * seekbar keys become command strings sent to the device.
 */
package work.recon.datalogger;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.support.v4.content.ContextCompat;

public class SettingsFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

    /**
     * Host activity, set in onAttach; every plot, alert, message and device command leaves this
     * fragment through it.
     */
    private UIListener listener;

    /**
     * Does nothing when the screen or category is missing. A preference under this key that is not
     * a PreferenceCategory makes the cast throw ClassCastException.
     */
    public void removeCategory(String key) {
        PreferenceScreen prefScreen = getPreferenceScreen();
        PreferenceCategory category = (PreferenceCategory)findPreference(key);
        if(prefScreen != null && category != null) {
            prefScreen.removePreference(category);
        }
    }

    /**
     * Adds a category only when no preference already has this key, so a repeated call with the
     * same key keeps the first title.
     */
    public void addCategory(String title, String key) {
        PreferenceCategory category = (PreferenceCategory)findPreference(key);
        if(category == null) {
            PreferenceScreen prefScreen = getPreferenceScreen();
            PreferenceCategory newCat = new PreferenceCategory(listener.getAppContext());
            newCat.setTitle(title);
            newCat.setKey(key);
            prefScreen.addPreference(newCat);
        }
    }

    // Preference keys have the form "prefN#group#key"; the last part is the command prefix sent to the device
    public void addPreference(String group, String catKey, String key, String title, byte[] control) {
        // When catKey names no category, nothing is added and no error message is shown.
        PreferenceCategory category = (PreferenceCategory)findPreference(catKey);
        if(category != null) {
            Preference pref = null;
            // control[0] picks the widget type. Any other value leaves pref null and has the host
            // show the load error. A seekbar control needs at least nine bytes.
            switch(control[0]) {
                case 1: // Button
                    pref = new Preference(getActivity());
                    pref.setKey("pref1#" + group+"#"+key);
                    pref.setOnPreferenceClickListener(this);
                    break;

                case 2: // Switch
                    // The stored switch state is sent to the device as key plus "0" or "1". The
                    // widget's checked state comes from control[1].
                    int check = getPreferenceManager().getSharedPreferences().getBoolean("pref2#" + group+"#"+key, false)?1:0;
                    // For key "LED" with a stored true value, this sends "LED1" with command code
                    // 9, replaying the saved state to the device.
                    String cmd = key + check;
                    listener.sendCommand(9, cmd.getBytes());
                    pref = new SwitchPreference(getActivity());
                    ((SwitchPreference)pref).setChecked((control[1]==1));
                    pref.setKey("pref2#" + group+"#"+key);
                    break;

                case 3: // ListBox
                    String def = getPreferenceManager().getSharedPreferences().getString("pref3#" + group+"#"+key, "0");
                    pref = new ListPreference(getActivity());
                    // The device describes no choices, so the list opens with none.
                    ((ListPreference)pref).setEntries(new String[0]);
                    ((ListPreference)pref).setEntryValues(new String[0]);
                    pref.setKey("pref3#" + group+"#"+key);
                    break;

                case 4: // SeekBar
                    // 666666 marks "nothing stored". Only a saved position is replayed, as key
                    // plus number: for example, "SR" and 500 give "SR500".
                    int prevPos = getPreferenceManager().getSharedPreferences().getInt("pref4#" + group+"#"+key, 666666);
                    if(prevPos != 666666) {
                        String cmda = key + prevPos;
                        listener.sendCommand(9, cmda.getBytes());
                    }
                    // Each value is a 16-bit little-endian pair. For example, control[1]=0xE8 and
                    // control[2]=0x03 give 1000.
                    int pval = (control[1]&0xFF) + ((control[2]&0xFF)<<8);
                    int pmin = (control[3]&0xFF) + ((control[4]&0xFF)<<8);
                    int pmax = (control[5]&0xFF) + ((control[6]&0xFF)<<8);
                    int pinc = (control[7]&0xFF) + ((control[8]&0xFF)<<8);
                    pref = new SeekBarPreference(getActivity(), pmin, pmax, pinc, pval);
                    pref.setKey("pref4#" + group+"#"+key);
                    break;
            }
            // All four handled widget types get the title and join the category; only an unknown
            // type reaches the error branch.
            if(pref != null) {
                pref.setTitle(title);
                category.addPreference(pref);
            } else
                listener.showMessage(R.string.load_sett_err);
        }
    }



    /**
     * Throws unless the host implements UIListener, so listener is non-null for the rest of the
     * fragment's life.
     */
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof UIListener) {
            listener = (UIListener)context;
        } else
            throw new RuntimeException(context.toString() + " must implement UIListener");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runtime categories added later through addCategory are appended after the entries loaded
        // here.
        addPreferencesFromResource(R.xml.settings);
    }

    @Override
    public void onPause() {
        super.onPause();
        PreferenceScreen prefScreen = getPreferenceScreen();
        // Unregistering here means edits made while paused are not forwarded to the host.
        prefScreen.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }


    @Override
    public boolean onPreferenceClick(Preference preference) {
        // A key such as "pref1#grp#GO" splits into three parts, and command[2], "GO", is sent with
        // command code 0. A key without two '#' separators makes command[2] throw
        // ArrayIndexOutOfBoundsException.
        String[] command = preference.getKey().split("#");
        if(command[2] != null)
            listener.sendCommand(0, command[2].getBytes());
        // Returning false leaves the preference's default click handling in place.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // getView() is only non-null once the view exists, which holds by onResume.
        getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorBackground));

        PreferenceScreen prefScreen = getPreferenceScreen();
        prefScreen.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // List preferences store their values as strings, so those cases parse them with
        // Integer.parseInt. A non-numeric stored value throws NumberFormatException. Each handled
        // case returns before the generated-key parsing below.
        switch(key) {
            case "pref_stroke_wid":
                listener.setPlotSetting("strokewidth", sharedPreferences.getInt(key, 5));
                return;
            case "pref_back_col":
                listener.setPlotSetting("backcolor", Integer.parseInt(sharedPreferences.getString(key, "-1")));
                return;
            case "pref_show_axis":
                listener.setPlotSetting("drawaxis", sharedPreferences.getBoolean(key, true));
                return;
            case "pref_points":
                listener.setPlotSetting("hrzresolution", sharedPreferences.getInt(key, 200));
                return;
            case "pref_alert_enable":
                listener.setAlertParam(UIListener.ALERT_ENABLE, sharedPreferences.getBoolean(key, true));
                return;
            case "pref_alert_type":
                listener.setAlertParam(UIListener.ALERT_TYPE, Integer.parseInt(sharedPreferences.getString(key, "0")));
                return;
            case "pref_alert_delay":
                listener.setAlertParam(UIListener.ALERT_DELAY, sharedPreferences.getInt(key, 5));
                return;
            case "pref_alert_range":
                listener.setAlertParam(UIListener.ALERT_DIRECTION, Integer.parseInt(sharedPreferences.getString(key, "0")));
                return;
            case "pref_alert_value":
                listener.setAlertParam(UIListener.ALERT_THRESHOLD, sharedPreferences.getInt(key, 25));
                return;
            case "pref_alert_target":
                listener.setAlertParam(UIListener.ALERT_CHANNEL, Integer.parseInt(sharedPreferences.getString(key, "0")));
                return;
        }

        // Only keys with exactly three parts are generated controls. A group or prefix containing
        // '#' gives more parts and the change is ignored. Button (pref1) and list (pref3) keys
        // send nothing here.
        String[] command = key.split("#");
        if(command.length == 3) {
            if(command[0].equals("pref2")) {
                // Live changes use command code 0. Restoring in addPreference uses 9.
                String cmd = command[2] + (sharedPreferences.getBoolean(key, false)?1:0);
                listener.sendCommand(0, cmd.getBytes());
            } else if(command[0].equals("pref4")) {
                // For "pref4#grp#SR" set to 250, this sends "SR250" and, below, also sets the
                // plot's refresh rate and the host's refresh rate to 250.
                String cmd = command[2] + (sharedPreferences.getInt(key, 0));
                listener.sendCommand(0, cmd.getBytes());
                if(command[2].equals("SR")) {
                    listener.setPlotSetting("refreshrate", sharedPreferences.getInt(key, 1000));
                    listener.setRefreshRate(sharedPreferences.getInt(key, 1000));
                }
            }
        }

    }
}
