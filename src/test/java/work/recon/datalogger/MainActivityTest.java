/*
 * Checks the screen the app opens on when the phone is ready. A table made in the settings
 * database beforehand appears as a fourth drawer entry after Devices, Live and Settings. The
 * Devices fragment is visible and names the action bar. An ongoing notification with id 1 says the
 * app is running.
 */
package work.recon.datalogger;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.design.widget.NavigationView;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import work.recon.datalogger.stubs.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsDevicesDrawerNotificationAndRecordings() {
        // Sets up Bluetooth LE and the location grant before setup() runs the activity through
        // create, start and resume.
        Start.phoneReady();
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication(), "settings");
        // The name goes in bracketed, but the drawer is expected to show it bare as trip 1.
        db.createTable("[trip 1]", new String[]{"time", "temp"}, new String[]{"INTEGER", "REAL"});
        db.close();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("Devices", activity.getSupportActionBar().getTitle().toString());
        assertTrue(activity.getFragmentManager().findFragmentByTag("Devices").isVisible());
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        assertEquals(4, drawer.size());
        assertEquals("Devices", drawer.getItem(0).getTitle().toString());
        assertEquals("Live", drawer.getItem(1).getTitle().toString());
        assertEquals("Settings", drawer.getItem(2).getTitle().toString());
        assertEquals("trip 1", drawer.getItem(3).getTitle().toString());

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification running = shadowOf(manager).getNotification(1);
        assertEquals("Data Logger is running", shadowOf(running).getContentText().toString());
        // FLAG_ONGOING_EVENT keeps the notification from being swiped away.
        assertTrue((running.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }
}
