/*
 * Drives the ScanQR screen against the stub server. Each test logs customer 101 in, opens the
 * screen for a bike assigned at bay 1, then types or hands in a QR code. A matching code must do
 * three things: add a third trip row (the seed holds two), start the bike's ignition through the
 * GPS command server or by SMS depending on its device, and open TripDashboardnew. A mismatch
 * shows an alert and adds nothing. The helpers wait on the main looper through ServerTestBase, so
 * the steps must run in order: start, then typeQr, then startedTrip.
 */
package torlevio.com.ntpc02.Whee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.lang.reflect.Field;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import torlevio.com.ntpc02.Whee.ActivityDrawer.TripDashboardnew;

public class ScanQRTest extends ServerTestBase {

    /**
     * JUnit 4 runs the base class's startServer before this method, so server already exists when
     * the customer rows go in, and the saved session matches those rows.
     */
    @Before
    public void logIn() throws Exception {
        addCustomer("9876543210", "secret1", DEVICE);
        loginSession("9876543210");
    }

    /** Bike bikeid assigned at bay 1 under assignment 1, as the home page hands it over, with its details loaded. */
    private ScanQR start(String bikeid) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScanQR.class).putExtra("bikeid", bikeid)
                .putExtra("bayid", "1").putExtra("assignid", "1").putExtra("bikename", "WH-00" + bikeid);
        // setup() takes the activity through create, start and resume, but the bike's details
        // arrive over HTTP only afterwards; that is why the brandname wait below must pass before
        // any field is read.
        final ScanQR activity = Robolectric.buildActivity(ScanQR.class, intent).setup().get();
        // No camera permission here: the screen asks for it, and the typed QR remains
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
        waitFor("the bike's details", () -> text(activity, R.id.brandname).length() > 0);
        return activity;
    }

    private static String text(ScanQR activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void typeQr(ScanQR activity, String qr) throws Exception {
        activity.findViewById(R.id.qrfab).performClick();
        // The QR prompt is a support-library AlertDialog, while the wrong-QR message is a
        // framework one; the casts here and in wrongQrOrUnknownBikeStartsNoTrip follow that.
        android.support.v7.app.AlertDialog prompt = (android.support.v7.app.AlertDialog) waitForDialog();
        ((EditText) prompt.findViewById(R.id.editTextDialogUserInput)).setText(qr);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The new trip, once its dashboard opened with the trip and bike. */
    private JSONObject startedTrip(ScanQR activity, String bikeid) throws Exception {
        // getNextStartedActivity hands each started intent over once, so this consumes the
        // dashboard intent.
        Intent dashboard = waitForStarted(activity);
        assertEquals(TripDashboardnew.class.getName(), dashboard.getComponent().getClassName());
        // Index 2 is the third row: the seed's two trips come first, so this is the row TripStart
        // inserted.
        JSONObject trip = server.all("trips").get(2);
        assertEquals(String.valueOf(trip.get("id")), dashboard.getStringExtra("tripid"));
        assertEquals(bikeid, dashboard.getStringExtra("bikeid"));
        assertEquals("1", dashboard.getStringExtra("bayid"));
        // 101 is the cust id that addCustomer and loginSession give the logged-in customer.
        assertEquals(101, trip.getInt("custId"));
        assertEquals(Integer.parseInt(bikeid), trip.getInt("bikeId"));
        assertEquals("On Going", trip.getString("tripstatus"));
        assertTrue(activity.isFinishing());
        return trip;
    }

    @Test
    public void showsTheBike() throws Exception {
        ScanQR activity = start("2");
        assertEquals("WH-002", text(activity, R.id.bikename));
        assertEquals("Eco City", text(activity, R.id.modelname));
        assertEquals("Ecoride", text(activity, R.id.brandname));
    }

    @Test
    public void typedQrStartsTheTripAndTheIgnition() throws Exception {
        ScanQR activity = start("1");
        typeQr(activity, "QR-WH-001");
        JSONObject trip = startedTrip(activity, "1");
        assertEquals(1, server.gps.size());
        // Only the start of the recorded, decoded query is checked; if it differs, the failure
        // message shows the whole query.
        assertTrue(server.gps.get(0), server.gps.get(0).startsWith("action=add&vehicle=1001&command=1100&"));
        assertEquals("1", trip.getString("ignitionstatus"));
        assertTrue(server.sms.isEmpty());
    }

    @Test
    public void scannedQrIsNotScannedAgainWhileTheTripStarts() throws Exception {
        // Unlike start(), the camera is granted here, so the screen holds a ZXingScannerView in
        // mScannerView for the reflection below to use; a null there would fail at
        // setResultHandler.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ScanQR activity = Robolectric.buildActivity(ScanQR.class, new Intent(RuntimeEnvironment.getApplication(), ScanQR.class)
                .putExtra("bikeid", "1").putExtra("bayid", "1").putExtra("assignid", "1")).setup().get();
        // mScannerView and ZXingScannerView's mResultHandler are private, so they are reached
        // through reflection; renaming either field breaks this test.
        Field scannerField = ScanQR.class.getDeclaredField("mScannerView");
        scannerField.setAccessible(true);
        ZXingScannerView scanner = (ZXingScannerView) scannerField.get(activity);
        Field handler = ZXingScannerView.class.getDeclaredField("mResultHandler");
        handler.setAccessible(true);
        // As the scanner hands over a code: it drops its handler until the screen resumes it
        scanner.setResultHandler(null);
        // handleResult is called directly, as the scanner would call it with a decoded code; no
        // camera frame is involved.
        activity.handleResult(new Result("QR-WH-001", null, null, BarcodeFormat.QR_CODE));
        startedTrip(activity, "1");
        assertNull("the scanner stays paused once the bike matched", handler.get(scanner));
        // Three rows means exactly one trip was inserted for the one scan.
        assertEquals(3, server.all("trips").size());
    }

    @Test
    public void gpsgateDeviceGetsTheIgnitionBySms() throws Exception {
        ScanQR activity = start("2");
        typeQr(activity, "QR-WH-002");
        JSONObject trip = startedTrip(activity, "2");
        // The SMS gateway records msisdn and msg joined by a space, so this is the device's number
        // followed by the command text.
        assertEquals("9000000002 whee whee setdigout 20", server.sms.get(0));
        assertEquals("1", trip.getString("ignitionstatus"));
        assertTrue(server.gps.isEmpty());
    }

    @Test
    public void failedIgnitionStillOpensTheTripWithStatusZero() throws Exception {
        // Nothing answers on port 1 of the local host, so the ignition request fails; the trip
        // must still open, with ignitionstatus "0".
        Config.GPS = "http://127.0.0.1:1/device_command_result.php";
        ScanQR activity = start("1");
        typeQr(activity, "QR-WH-001");
        assertEquals("0", startedTrip(activity, "1").getString("ignitionstatus"));
    }

    @Test
    public void bikeWithoutDeviceStartsWithoutIgnition() throws Exception {
        ScanQR activity = start("3");
        typeQr(activity, "QR-WH-003");
        // An empty ignitionstatus and no GPS or SMS request show that bike 3 took the path without
        // a device.
        assertEquals("", startedTrip(activity, "3").getString("ignitionstatus"));
        assertTrue(server.gps.isEmpty() && server.sms.isEmpty());
    }

    @Test
    public void wrongQrOrUnknownBikeStartsNoTrip() throws Exception {
        ScanQR activity = start("1");
        typeQr(activity, "QR-WH-002");
        AlertDialog alert = (AlertDialog) waitForDialog();
        assertEquals(activity.getString(R.string.wrongQR), shadowOf(alert).getMessage().toString());
        // Still only the seed's two trips, and the screen stays open for another try.
        assertEquals(2, server.all("trips").size());
        assertFalse(activity.isFinishing());

        // Bike 99 is not in the seed, so the details request gets an error answer, which the
        // screen shows as the ServerError snackbar.
        ScanQR unknown = Robolectric.buildActivity(ScanQR.class,
                new Intent(activity, ScanQR.class).putExtra("bikeid", "99")).setup().get();
        assertEquals(activity.getString(R.string.ServerError), waitForSnackbar(unknown));
    }

    @Test
    public void cancellingTheRideReleasesTheBike() throws Exception {
        ScanQR activity = start("1");
        // Back asks for confirmation. Only the positive button releases the assignment, which the
        // server records as tripassignstatus 0 on the seed's first bikeassignhistories row.
        activity.onBackPressed();
        ((AlertDialog) waitForDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the activity to finish", activity::isFinishing);
        assertEquals(0, server.all("bikeassignhistories").get(0).getInt("tripassignstatus"));
    }
}
