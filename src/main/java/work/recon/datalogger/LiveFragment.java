/*
 * Hosts the live chart. onCreateView builds the view once, caches it and applies stored
 * preferences; the host activity then drives the chart through the setters and addSamples. The
 * record menu item toggles the chart's recording flag. Starting a recording names a new table and
 * asks the host, reached through the UIListener found in onAttach, to create it. shouldLog and
 * getTableName report that state and name back. Every chart method here needs onCreateView to have
 * run first, since chart is only assigned there.
 */
package work.recon.datalogger;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Plots the device's live samples and records them into a new table on request. */
public class LiveFragment extends Fragment {

    private UIListener listener;
    private ScrollingLineGraph chart;
    private String tableName;
    private View rootView;

    /**
     * Each value must already have the boxed type its case casts to, or a ClassCastException
     * follows. An unknown key falls through every case and is ignored.
     */
    public void setPlotSetting(String prefName, Object prefValue) {
        switch (prefName) {
            case "drawaxis":
                chart.setDrawAxis((Boolean) prefValue); break;
            case "backcolor":
                chart.setBackgroundColor((Integer) prefValue); break;
            case "hrzresolution":
                chart.setHrzResolution((Integer) prefValue); break;
            case "strokewidth":
                chart.setStrokeWidth((Integer) prefValue); break;
            case "refreshrate":
                chart.setRefreshRate((Integer) prefValue); break;
        }
    }

    public void setAlertParam(int alert, Object value) {
        chart.setParameter(alert, value);
    }

    public void setFields(byte[] scales, String[] names) {
        chart.setChannels(scales, names);
    }

    public void addSamples(float[] values) {
        chart.addSamples(values);
    }

    public boolean shouldLog() {
        return chart.isRecording();
    }

    public String getTableName() {
        return tableName;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof UIListener) listener = (UIListener) context;
        else throw new RuntimeException(context.toString() + " must implement UIListener");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept in the fragment, so a recreated view returns the same tree and chart
        // object instead of inflating again and reapplying the preferences.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_live, container, false);
            setHasOptionsMenu(true);
            chart = rootView.findViewById(R.id.live_chart);
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            chart.setDrawAxis(sharedPref.getBoolean("pref_show_axis", true));
            // The colour is stored as a string and parsed as an int, so a non-numeric stored value
            // throws NumberFormatException here.
            chart.setBackgroundColor(Integer.parseInt(
                    sharedPref.getString("pref_back_col", getActivity().getString(R.string.pref_bcolor_default))));
            // When the preferences are absent, the defaults are 200 points across the chart and a
            // stroke width of 5.
            chart.setHrzResolution(sharedPref.getInt("pref_points", 200));
            chart.setStrokeWidth(sharedPref.getInt("pref_stroke_wid", 5));
        }
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.action_record) return super.onOptionsItemSelected(item);
        // Only a start names a table. Stopping leaves tableName as it was, so getTableName still
        // returns the last recording's name.
        if (!chart.isRecording()) {
            // A new table named after the start time; the host creates it and its drawer entry.
            tableName = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
            listener.createRecording(tableName);
        }
        // The flag flips after createRecording, so the host is asked for the table before
        // shouldLog starts returning true.
        chart.setRecording(!chart.isRecording());
        // invalidateOptionsMenu makes onPrepareOptionsMenu run again, which swaps the item's title
        // between record and stop.
        getActivity().invalidateOptionsMenu();
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Recording is offered while a device is connected.
        MenuItem record = menu.findItem(R.id.action_record);
        record.setVisible(listener.isConnected());
        record.setTitle(chart.isRecording() ? R.string.action_stop : R.string.action_record);
    }
}
