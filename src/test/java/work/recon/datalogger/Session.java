package work.recon.datalogger;

import android.os.Looper;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import work.recon.datalogger.stubs.Start;
import work.recon.datalogger.stubs.StandInDevice;

import static org.robolectric.Shadows.shadowOf;

/** The app started on a phone with Bluetooth on and the stand-in device advertising. */
class Session {
    final StandInDevice device;
    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    Session() {
        Start.phoneReady();
        device = new StandInDevice("00:11:22:33:44:55", "DataLogger");
        device.advertise();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    ListView deviceList() {
        return (ListView) activity.getFragmentManager().findFragmentByTag("Devices").getView();
    }

    /** Taps the first device and lets the settings load finish. */
    void connect() {
        shadowOf(deviceList()).performItemClick(0);
        idle(3000);
    }

    SettingsFragment settings() {
        return (SettingsFragment) activity.getFragmentManager().findFragmentByTag("Settings");
    }

    /** The newest value of each line of the live chart. */
    float[] liveValues() {
        ScrollingLineGraph chart = (ScrollingLineGraph) activity.findViewById(R.id.live_chart);
        float[][] samples = ReflectionHelpers.getField(chart, "samples");
        float[] newest = new float[samples.length];
        for (int i = 0; i < samples.length; i++) newest[i] = samples[i][samples[i].length - 1];
        return newest;
    }

    /** Ends the activity and lets the link drop, leaving the app's static state idle. */
    void close() {
        controller.pause().stop().destroy();
        idle(1000);
    }
}
