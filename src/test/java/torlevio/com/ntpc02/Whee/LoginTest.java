/*
 * Tests Login. fill opens the screen, types the number and password, and presses login;
 * ChangePasswordTest also uses it. A right password on an account with no bound device binds this
 * device, fills the session from the customer, account and document records, and opens HomePage4.
 * A wrong password, or an account bound to another device, shows a snackbar and logs nobody in.
 * Empty fields give field errors, and the two links open sign-up and device logout.
 */
package torlevio.com.ntpc02.Whee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.TextInputLayout;
import android.widget.EditText;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends ServerTestBase {

    /**
     * Package-private and static so that other tests can log in through the real screen.
     */
    static Login fill(String number, String password) {
        Login activity = Robolectric.setupActivity(Login.class);
        ((EditText) activity.findViewById(R.id.mobilenum)).setText(number);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.btnlogin).performClick();
        return activity;
    }

    @Test
    public void rightPasswordStartsTheSessionAndOpensTheHomePage() throws Exception {
        // The empty device argument leaves the account unbound, so this login is allowed to bind
        // it.
        JSONObject customer = addCustomer("9876543210", "secret1", "")[1];
        // A Profile document for customer 201 supplies the value stored in the session under
        // KEY_PROFILEIMG.
        server.all("customerdocuments").add(new JSONObject().put("id", 1).put("customerId", 201)
                .put("doctype", "Profile").put("base64", "c2VsZmll"));

        Login activity = fill("9876543210", "secret1");
        assertEquals(HomePage4.class.getName(), waitForStarted(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The login must have written this device's id onto the customer record.
        assertEquals(DEVICE, customer.getString("deviceId"));
        SessionManager session = new SessionManager(activity);
        HashMap<String, String> user = session.getUserDetails();
        assertTrue(session.isLoggedIn());
        // The session token is only checked for a length of 64 characters, not for its content.
        assertEquals(64, user.get(SessionManager.KEY_ID).length());
        // User id 101 and customer id 201 come from the two records that addCustomer creates.
        assertEquals("101", user.get(SessionManager.KEY_USERID));
        assertEquals("201", user.get(SessionManager.KEY_CUSTOMERID));
        assertEquals("9876543210", user.get(SessionManager.KEY_USERNAME));
        assertEquals("Asha", user.get(SessionManager.KEY_PROFILENAME));
        assertEquals("asha@mail.example", user.get(SessionManager.KEY_EMAILID));
        assertEquals("WH000201", user.get(SessionManager.KEY_CUSTNUM));
        assertEquals("c2VsZmll", user.get(SessionManager.KEY_PROFILEIMG));
        assertEquals("", user.get(SessionManager.KEY_REFERRAL));
        assertTrue(session.isSamedevicelogin(DEVICE));
    }

    @Test
    public void wrongPasswordAndAnotherDeviceAreRefused() throws Exception {
        JSONObject customer = addCustomer("9876543210", "secret1", "")[1];
        Login activity = fill("9876543210", "wrong-pass");
        assertEquals(activity.getString(R.string.loginfailed), waitForSnackbar(activity));

        // Once the account is bound to another device, even the right password fails with
        // otherdevicelogin, and the stored device id is left unchanged.
        customer.put("deviceId", "another-device");
        activity = fill("9876543210", "secret1");
        assertEquals(activity.getString(R.string.otherdevicelogin), waitForSnackbar(activity));
        assertEquals("another-device", customer.getString("deviceId"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(new SessionManager(activity).isLoggedIn());
    }

    @Test
    public void emptyFieldsShowErrorsAndTheLinksOpenSignUpAndLogout() throws Exception {
        // With both fields empty the phone error is shown. With only the password empty the
        // password error is shown instead.
        Login activity = fill("", "");
        assertEquals(activity.getString(R.string.enter_phone_number),
                ((TextInputLayout) activity.findViewById(R.id.text_input_layout)).getError());
        activity = fill("9876543210", "");
        assertEquals(activity.getString(R.string.hint_password),
                ((TextInputLayout) activity.findViewById(R.id.text_input_password)).getError());
        // The pause and idle give any request time to answer. No snackbar means the empty-field
        // cases never got a server reply.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(activity.findViewById(android.support.design.R.id.snackbar_text));

        activity.findViewById(R.id.signup).performClick();
        assertEquals(PhoneNumber.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.logoutdevice).performClick();
        assertEquals(LogoutOTP.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
