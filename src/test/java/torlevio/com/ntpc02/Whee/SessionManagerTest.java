/*
 * Checks logout end to end: after updateFIREBASETOKEN and logoutUser, the saved session must be
 * cleared, Login must start, and the server must blank the customer's deviceId. The wait polls
 * customer, the live row that addCustomer put into the server, so it sees the server's change
 * directly.
 */
package torlevio.com.ntpc02.Whee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SessionManagerTest extends ServerTestBase {

    @Test
    public void logoutMakesTheServerForgetTheDevice() throws Exception {
        final JSONObject customer = addCustomer("9876543210", "secret1", DEVICE)[1];
        SessionManager session = loginSession("9876543210");
        session.updateFIREBASETOKEN("push-token");
        session.logoutUser();
        assertFalse(session.isLoggedIn());
        assertEquals(Login.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // Polled because the server's change arrives through a network request after logoutUser
        // returns.
        waitFor("the device to be forgotten", () -> customer.getString("deviceId").isEmpty());
    }
}
