/*
 * Tests the bike pick-up screen ScanBikeQR. Each test starts it as the home page would, with the
 * bike, bay and assignment ids in both the intent and GlobalMainClass, and waits for the bike
 * details to load. A matching QR code, typed or scanned, creates an ongoing trip, opens
 * TripDashboardnew and clears the assigned bike. A wrong code, or a bike without a device, starts
 * nothing. Backing out or the inactivity timeout releases the assignment on the server. The timer
 * field is read by reflection to check when the timer stops.
 */
package torlevio.com.ntpc02.Whee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.vision.barcode.Barcode;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import torlevio.com.ntpc02.Whee.ActivityDrawer.TripDashboardnew;

public class ScanBikeQRTest extends ServerTestBase {
    /**
     * Holds every controller that start builds, including the second one in the wrong-QR test, so
     * that destroyActivities reaches them all.
     */
    private final List<ActivityController<ScanBikeQR>> started = new ArrayList<>();

    @Before
    public void logIn() throws Exception {
        addCustomer("9876543210", "secret1", DEVICE);
        loginSession("9876543210");
    }

    /** Bike bikeid assigned at bay 1 under assignment 1, as the home page hands it over, with its details loaded. */
    private ScanBikeQR start(String bikeid) throws Exception {
        GlobalMainClass global = (GlobalMainClass) RuntimeEnvironment.getApplication();
        // GlobalMainClass holds the assigned bike and bay; the trip and release paths clear the
        // bike id to "", which the tests assert.
        global.setAssignbikeid(bikeid);
        global.setAssignbayid("1");
        Intent intent = new Intent(global, ScanBikeQR.class).putExtra("bikeid", bikeid).putExtra("bayid", "1")
                .putExtra("assignid", "1").putExtra("bikename", "WH-00" + bikeid).putExtra("firsttrip", true);
        ActivityController<ScanBikeQR> controller = Robolectric.buildActivity(ScanBikeQR.class, intent).setup();
        started.add(controller);
        final ScanBikeQR activity = controller.get();
        // brandname fills only when the details request answers, so a nonempty text means the load
        // finished.
        waitFor("the bike's details", () -> text(activity, R.id.brandname).length() > 0);
        return activity;
    }

    /** Its inactivity timer runs for a minute: a test's activity must not outlive the test. */
    @After
    public void destroyActivities() {
        for (ActivityController<ScanBikeQR> c : started) c.destroy();
    }

    private static String text(ScanBikeQR activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void typeQr(ScanBikeQR activity, String qr) throws Exception {
        // The qrfab opens a support-library dialog, not the framework AlertDialog used by the
        // later alerts, hence the different cast.
        activity.findViewById(R.id.qrfab).performClick();
        android.support.v7.app.AlertDialog prompt = (android.support.v7.app.AlertDialog) waitForDialog();
        ((EditText) prompt.findViewById(R.id.editTextDialogUserInput)).setText(qr);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private void assertTripStarted(ScanBikeQR activity) throws Exception {
        Intent dashboard = waitForStarted(activity);
        assertEquals(TripDashboardnew.class.getName(), dashboard.getComponent().getClassName());
        // Index 2 is the third trip: two trips are already seeded, as the wrong-QR test's count of
        // 2 shows, so the new trip comes after them.
        JSONObject trip = server.all("trips").get(2);
        assertEquals(String.valueOf(trip.get("id")), dashboard.getStringExtra("tripid"));
        assertEquals("1", dashboard.getStringExtra("bikeid"));
        assertEquals("1", dashboard.getStringExtra("bayid"));
        assertTrue(dashboard.getBooleanExtra("firsttrip", false));
        // The new trip must carry customer 101 and bike 1, with status "On Going".
        assertEquals(101, trip.getInt("custId"));
        assertEquals(1, trip.getInt("bikeId"));
        assertEquals("On Going", trip.getString("tripstatus"));
        assertTrue(activity.isFinishing());
        assertEquals("", ((GlobalMainClass) activity.getApplication()).getAssignbikeid());
    }

    @Test
    public void showsTheBike() throws Exception {
        ScanBikeQR activity = start("1");
        assertEquals("BIKE NO. - WH-001", text(activity, R.id.bikename));
        assertEquals("Volt S", text(activity, R.id.modelname));
        assertEquals("Voltra", text(activity, R.id.brandname));
    }

    @Test
    public void typedQrStartsTheTrip() throws Exception {
        ScanBikeQR activity = start("1");
        typeQr(activity, "QR-WH-001");
        // Runs the main looper so that work posted by the dialog's button has run before the timer
        // field is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("a typed code stops the inactivity timer", inactivityTimer(activity));
        assertTripStarted(activity);
    }

    @Test
    public void scannedQrStartsTheTrip() throws Exception {
        ScanBikeQR activity = start("1");
        Barcode barcode = new Barcode();
        barcode.displayValue = "QR-WH-001";
        // onScanned is called directly with a Barcode whose displayValue holds the code, in the
        // form a camera scan delivers.
        activity.onScanned(barcode);
        assertNull("a scan stops the inactivity timer", inactivityTimer(activity));
        assertTripStarted(activity);
    }

    @Test
    public void wrongQrOrNoDeviceStartsNoTrip() throws Exception {
        ScanBikeQR activity = start("1");
        typeQr(activity, "QR-WH-002");
        AlertDialog alert = (AlertDialog) waitForDialog();
        assertEquals(activity.getString(R.string.wrongQR), shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Bike 3 with its matching code "QR-WH-003" gets the nodevicetobike alert instead of
        // wrongQR. The trip count stays at the seeded 2, and the activity stays open.
        activity = start("3");
        typeQr(activity, "QR-WH-003");
        alert = (AlertDialog) waitForDialog();
        assertEquals(activity.getString(R.string.nodevicetobike), shadowOf(alert).getMessage().toString());
        assertEquals(2, server.all("trips").size());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void cancellingTheRideReleasesTheBike() throws Exception {
        ScanBikeQR activity = start("1");
        // Back asks whether to cancel the ride. Confirming releases the bike: the assignment's
        // tripassignstatus drops to 0, and checkstatus becomes 1 with a cancellation comment.
        activity.onBackPressed();
        AlertDialog confirm = (AlertDialog) waitForDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the activity to finish", activity::isFinishing);
        JSONObject assignment = server.all("bikeassignhistories").get(0);
        assertEquals(0, assignment.getInt("tripassignstatus"));
        assertEquals(1, assignment.getInt("checkstatus"));
        assertEquals("Available because of cancelling the booking.", assignment.getString("comment"));
        assertEquals("", ((GlobalMainClass) activity.getApplication()).getAssignbikeid());
    }

    @Test
    public void unknownAssignmentIsNotReleased() throws Exception {
        // With no assignment row the release fails, so the screen shows wrongmsg, stays open and
        // keeps the assigned bike id "1".
        server.all("bikeassignhistories").clear();
        ScanBikeQR activity = start("1");
        activity.onBackPressed();
        ((AlertDialog) waitForDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.wrongmsg), waitForSnackbar(activity));
        assertFalse(activity.isFinishing());
        assertEquals("1", ((GlobalMainClass) activity.getApplication()).getAssignbikeid());
    }

    @Test
    public void inactivityReleasesTheBike() throws Exception {
        ScanBikeQR activity = start("1");
        assertNotNull("the timer runs while the screen waits for a scan", inactivityTimer(activity));
        // The task the timer runs after a minute, run by a timer at once
        Constructor<?> task = Class.forName(ScanBikeQR.class.getName() + "$ReleaseBikeTimerTask").getDeclaredConstructor(ScanBikeQR.class);
        task.setAccessible(true);
        // A daemon Timer (true) runs the task, so the timer thread cannot keep the JVM alive after
        // the test.
        new Timer(true).schedule((TimerTask) task.newInstance(activity), 0);
        waitFor("the activity to finish", activity::isFinishing);
        JSONObject assignment = server.all("bikeassignhistories").get(0);
        assertEquals(0, assignment.getInt("tripassignstatus"));
        assertEquals("Available because of QR code scanning timed out.", assignment.getString("comment"));
        assertEquals("", ((GlobalMainClass) activity.getApplication()).getAssignbikeid());
    }

    /**
     * Reads the private inactivetimer field: null means the screen has stopped and dropped its
     * timer, and non-null means the timer still runs.
     */
    private static Object inactivityTimer(ScanBikeQR activity) throws Exception {
        Field f = ScanBikeQR.class.getDeclaredField("inactivetimer");
        f.setAccessible(true);
        return f.get(activity);
    }
}
