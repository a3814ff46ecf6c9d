/*
 * Shared setup for the app's Robolectric tests. Before each test it starts a fresh StubServer on a
 * free port, loaded from the seed, points Config's four addresses at it and sets the device's
 * ANDROID_ID to DEVICE; after each test it stops the server. Helpers add customer 101 with its
 * customers row 201 and the matching saved session. The waitFor family runs the main looper until
 * the app's network answers have arrived. Because every test builds a new server from the seed,
 * rows added or changed in one test never reach another.
 */
package torlevio.com.ntpc02.Whee;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** Starts the server stand-in for each test and points the app's address settings at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    protected static final String DEVICE = "device-under-test";
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        // This must be in place before the app's first request. It changes HttpURLConnection for
        // the whole JVM, so running it for every test only writes the same list again.
        allowPatch();
        server = new StubServer("stubs/server/seed.json");
        // start() binds port 0, so every test gets a free port of its own.
        String base = "http://127.0.0.1:" + server.start() + "/";
        Config.API = base + "api/";
        Config.WEB = base + "Whee/";
        Config.SMS = base + "vendorsms/pushsms.aspx";
        Config.GPS = base + "device_command_result.php";
        // The app reads ANDROID_ID as its device id. Setting it to DEVICE makes it match a
        // customer added with DEVICE, while any other deviceId makes the server see a second
        // device.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A signed-up, verified customer as the server holds one: cust 101 and its customers row 201 (the seed's). */
    protected JSONObject[] addCustomer(String username, String password, String deviceId) throws JSONException {
        // The ids are fixed, so calling this twice in one test adds duplicate rows, and the
        // server's lookups then find the first.
        JSONObject cust = new JSONObject().put("id", 101).put("username", username).put("password", password)
                .put("realm", "Customer").put("email", username + "@mail.example").put("otpVerified", true)
                .put("status", "Activated");
        JSONObject customer = new JSONObject().put("id", 201).put("custId", 101).put("fname", "Asha")
                .put("email", "asha@mail.example").put("customer_no", "WH000201").put("status", "Activated")
                .put("deviceId", deviceId).put("profileFlag", "1").put("verifiedStatus", "1").put("referralcode", "");
        // Rows go straight into the live lists and skip the server's type coercion, so values keep
        // the Java types given here; for example, otpVerified stays a boolean.
        server.all("custs").add(cust);
        server.all("customers").add(customer);
        return new JSONObject[]{cust, customer};
    }

    /** The session Login leaves for customer 101 on this device. */
    protected static SessionManager loginSession(String username) {
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        session.createLoginSession("token", "101", "201", username, "Asha", "asha@mail.example", "WH000201", "1",
                "Activated", "1", "", "", DEVICE);
        return session;
    }

    /** The JDK's HttpURLConnection refuses PATCH, which Android's accepts and the app sends. */
    private static void allowPatch() throws Exception {
        // methods is a private static final array that Field.set cannot replace, so Unsafe writes
        // the new array straight into the static slot.
        Field methods = HttpURLConnection.class.getDeclaredField("methods");
        Field theUnsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) theUnsafe.get(null);
        unsafe.putObject(unsafe.staticFieldBase(methods), unsafe.staticFieldOffset(methods),
                new String[]{"GET", "POST", "HEAD", "OPTIONS", "PUT", "DELETE", "TRACE", "PATCH"});
    }

    /** Lets Volley answer and the main looper run until done holds, for ten seconds at most. */
    protected static void waitFor(String what, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs every task queued on the main looper, which is where Volley delivers the
            // answers its network threads received.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            // The deadline is checked only after the condition, so an answer that lands right at
            // the end still counts.
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // The pause gives the server and Volley's threads time to answer without a busy loop.
            Thread.sleep(20);
        }
    }

    /** Waits for the activity to start another one and gives its intent. */
    protected static Intent waitForStarted(final Activity activity) throws Exception {
        final Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the intent is kept in next; a
        // lambda cannot assign a local variable, hence the one-slot array.
        waitFor("an activity to start", () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Waits for a dialog other than a progress dialog to show and gives it. */
    protected static Dialog waitForDialog() throws Exception {
        // Progress dialogs are skipped so that a loading indicator is not mistaken for the awaited
        // dialog, and the dialog must be showing, so one already dismissed doesn't count.
        waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return ShadowDialog.getLatestDialog();
    }

    /** Waits for the Snackbar under root and gives its text. */
    protected static String waitForSnackbar(final Activity activity) throws Exception {
        final View[] text = new View[1];
        // The Snackbar's text view carries the design library's snackbar_text id; it is looked up
        // among the activity's views until it appears.
        waitFor("a snackbar", () -> (text[0] = activity.findViewById(android.support.design.R.id.snackbar_text)) != null);
        return ((TextView) text[0]).getText().toString();
    }
}
