/*
 * The start: runs the app under Robolectric (the host) as a user starts it, on a phone with
 * Bluetooth LE on and the location permission granted, with the stand-in device advertising. It
 * prints the screen's state and writes target/start.png. Not a test: run it with
 * `mvn -q test-compile exec:exec`.
 */
package work.recon.datalogger.stubs;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;
import java.time.Duration;

import work.recon.datalogger.MainActivity;
import work.recon.datalogger.R;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        if (!result.wasSuccessful()) result.getFailures().get(0).getException().printStackTrace();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Bluetooth LE present and on, location granted, as on the user's phone. */
    public static void phoneReady() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Test
    public void start() throws Exception {
        phoneReady();
        new StandInDevice("00:11:22:33:44:55", "DataLogger").advertise();
        AppCompatActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        for (android.app.Fragment fragment : activity.getFragmentManager().getFragments())
            if (fragment.isVisible()) System.out.println("Shown: " + fragment.getTag());
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        for (int i = 0; i < drawer.size(); i++) System.out.println("Drawer: " + drawer.getItem(i).getTitle());
        ListView devices = (ListView) activity.findViewById(android.R.id.list);
        for (int i = 0; i < devices.getCount(); i++) {
            View row = devices.getAdapter().getView(i, null, devices);
            System.out.println("Device: " + ((android.widget.TextView) row.findViewById(android.R.id.text1)).getText()
                    + " / " + ((android.widget.TextView) row.findViewById(android.R.id.text2)).getText());
        }
        screenshot(activity, "target/start.png");
    }

    public static void screenshot(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + path);
    }
}
