/*
 * Runs Splashscreen with no session, and with customer 101's session while the server holds a
 * chosen customers row. With a session, the screen fetches that row and, going by its deviceId and
 * status, logs out, warns of deactivation, or opens HomePage4 or the screen the module extra
 * names. start() first changes the server's email, so the session's email turning to the new value
 * proves the fetch has landed before the checks run.
 */
package torlevio.com.ntpc02.Whee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import extra.OnClearFromRecentService;

public class SplashscreenTest extends ServerTestBase {

    /** Starts the splash screen for a session on this device; the server holds customer as given. */
    private Splashscreen start(final JSONObject customer, String module) throws Exception {
        final SessionManager session = loginSession("9876543210");
        // This is the marker the wait below looks for in the session; repeated start() calls put
        // the same value again.
        customer.put("email", "fresh@mail.example");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Splashscreen.class);
        if (module != null) {
            // roadsideassistId reaches RSAResponse as its "id" extra, which
            // moduleExtraOpensItsScreenOrTheHomePage checks.
            intent.putExtra("module", module).putExtra("roadsideassistId", "2");
        }
        // On a slow network the splash second passes before the customer's details come: the checks wait for them
        server.delay = 300;
        Splashscreen activity = Robolectric.buildActivity(Splashscreen.class, intent).setup().get();
        // Advances the paused main looper's clock by one second, so the splash timer fires while
        // the 300 ms answer is still on its way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor("the customer's details", () -> "fresh@mail.example".equals(session.getUserDetails().get(SessionManager.KEY_EMAILID)));
        // Another second for anything the screen posts with a delay after the details arrive,
        // before the test reads the started activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    private static String next(Splashscreen activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void withNoSessionOpensLogin() {
        Splashscreen activity = Robolectric.setupActivity(Splashscreen.class);
        assertEquals(Login.class.getName(), next(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loggedInOnThisDeviceOpensTheHomePage() throws Exception {
        Splashscreen activity = start(addCustomer("9876543210", "secret1", DEVICE)[1], null);
        assertEquals(HomePage4.class.getName(), next(activity));
        // Besides opening the home page, the screen starts OnClearFromRecentService.
        assertEquals(OnClearFromRecentService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertTrue(new SessionManager(activity).isLoggedIn());
    }

    @Test
    public void loggedInOnAnotherDeviceIsLoggedOut() throws Exception {
        Splashscreen activity = start(addCustomer("9876543210", "secret1", "another-device")[1], null);
        // The logout's Login intent is read from the application's queue, not the activity's.
        assertEquals(Login.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertFalse(new SessionManager(activity).isLoggedIn());
    }

    @Test
    public void deactivatedCustomerIsToldAndLoggedOut() throws Exception {
        JSONObject customer = addCustomer("9876543210", "secret1", DEVICE)[1];
        // put returns the same row, so the server already answers with status Deactivated.
        Splashscreen activity = start(customer.put("status", "Deactivated"), null);
        AlertDialog alert = (AlertDialog) waitForDialog();
        assertEquals(activity.getString(R.string.custdeactive), shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the click's handler and the logout it triggers.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Login.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertFalse(new SessionManager(activity).isLoggedIn());
    }

    @Test
    public void moduleExtraOpensItsScreenOrTheHomePage() throws Exception {
        JSONObject customer = addCustomer("9876543210", "secret1", DEVICE)[1];
        // Each start() builds a new Splashscreen against the same server row and session, so the
        // four modules are checked one after another in one test.
        assertEquals(NotificationList.class.getName(), next(start(customer, "Promo Code")));
        assertEquals(EditProfile.class.getName(), next(start(customer, "Profile Verification")));
        Intent rsa = shadowOf(start(customer, "RSA")).getNextStartedActivity();
        assertEquals(RSAResponse.class.getName(), rsa.getComponent().getClassName());
        assertEquals("2", rsa.getStringExtra("id"));
        assertEquals(HomePage4.class.getName(), next(start(customer, "Other")));
    }
}
