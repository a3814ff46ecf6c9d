/*
 * Tests ChangePassword, launched with the mobile number and uid extras, which checks the two
 * password fields and sends the new password to the test server. fill builds the screen, types
 * both fields and presses next. One test follows the success dialog to Login and then logs in with
 * the new password through LoginTest.fill. The other checks the field errors for a short or
 * mismatched pair and checks that nothing changed.
 */
package torlevio.com.ntpc02.Whee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ChangePasswordTest extends ServerTestBase {

    /**
     * uid 101 is expected to match the account record that addCustomer creates, so the update
     * lands on that record.
     */
    private ChangePassword fill(String password, String confirm) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChangePassword.class)
                .putExtra("mobilenum", "9876543210").putExtra("uid", "101");
        ChangePassword activity = Robolectric.buildActivity(ChangePassword.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        ((EditText) activity.findViewById(R.id.cpassword)).setText(confirm);
        activity.findViewById(R.id.btnnext).performClick();
        return activity;
    }

    @Test
    public void newPasswordIsSavedAndLoginAcceptsIt() throws Exception {
        addCustomer("9876543210", "old-pass", "");
        ChangePassword activity = fill("newpass1", "newpass1");
        AlertDialog alert = (AlertDialog) waitForDialog();
        assertEquals(activity.getString(R.string.pwdchanged), shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Login.class.getName(), waitForStarted(activity).getComponent().getClassName());

        // Reaching HomePage4 with the new password shows that the server really stored it, not
        // just that the dialog appeared.
        Login login = LoginTest.fill("9876543210", "newpass1");
        assertEquals(HomePage4.class.getName(), waitForStarted(login).getComponent().getClassName());
    }

    @Test
    public void shortOrMismatchedPasswordsAreRefused() throws Exception {
        JSONObject cust = addCustomer("9876543210", "old-pass", "")[0];
        // Three characters fail the length rule and give the password error. An acceptable
        // password with a different confirmation gives the cpassword error instead.
        ChangePassword activity = fill("abc", "abc");
        assertEquals(activity.getString(R.string.err_validemsg_password),
                ((TextInputLayout) activity.findViewById(R.id.text_input_password)).getError());
        activity = fill("newpass1", "newpass2");
        assertEquals(activity.getString(R.string.err_validemsg_cpassword),
                ((TextInputLayout) activity.findViewById(R.id.text_input_cpassword)).getError());

        // Nothing is expected to happen here, so there is no condition to poll. The short sleep
        // and idle let any request or callback run before checking that no screen started and the
        // stored password is still old-pass.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("old-pass", cust.getString("password"));
    }
}
