/*
 * Tests profile editing end to end. Profile's fab starts EditProfile for a result, and EditProfile
 * is built from that same intent and pre-fills name and email. On save it updates the server
 * record and the session, then finishes with RESULT_OK. That result is fed back to Profile, which
 * must refresh the name and email it shows. The second test checks that a blank name is refused on
 * the screen and changes nothing.
 */
package torlevio.com.ntpc02.Whee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class EditProfileTest extends ServerTestBase {

    @Test
    public void savedNameAndEmailReachTheServerTheSessionAndProfile() throws Exception {
        JSONObject customer = addCustomer("9876543210", "secret1", DEVICE)[1];
        SessionManager session = loginSession("9876543210");
        final Profile profile = Robolectric.setupActivity(Profile.class);
        waitFor("the profile", () -> profile.findViewById(R.id.profilecontentlayout).getVisibility() == View.VISIBLE);
        profile.findViewById(R.id.fab).performClick();
        // Building EditProfile from forResult.intent gives it exactly the extras Profile sent, and
        // the same intent is later used to deliver the result back.
        ShadowActivity.IntentForResult forResult = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(666, forResult.requestCode);

        final EditProfile activity = Robolectric.buildActivity(EditProfile.class, forResult.intent).setup().get();
        EditText name = activity.findViewById(R.id.name);
        EditText email = activity.findViewById(R.id.email);
        // The fields start from the seeded profile name and email.
        assertEquals("Asha", name.getText().toString());
        assertEquals("asha@mail.example", email.getText().toString());
        name.setText("Asha Rao");
        email.setText("asha.rao@mail.example");
        activity.findViewById(R.id.btnsave).performClick();
        waitFor("the profile to be saved", activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The server record, index 1 of addCustomer's result, is updated in place, so the test
        // reads the changes from it directly.
        assertEquals("Asha Rao", customer.getString("fname"));
        assertEquals("asha.rao@mail.example", customer.getString("email"));
        HashMap<String, String> user = session.getUserDetails();
        assertEquals("Asha Rao", user.get(SessionManager.KEY_PROFILENAME));
        assertEquals("asha.rao@mail.example", user.get(SessionManager.KEY_EMAILID));
        // The customer id and device id must survive the session rewrite unchanged, not only the
        // edited fields.
        assertEquals("201", user.get(SessionManager.KEY_CUSTOMERID));
        assertEquals(DEVICE, user.get(SessionManager.KEY_uniquedeviceId));

        // The new values are expected to appear on Profile only after RESULT_OK is delivered to
        // it.
        shadowOf(profile).receiveResult(forResult.intent, Activity.RESULT_OK, null);
        final TextView shown = profile.findViewById(R.id.profilename);
        waitFor("the new name", () -> shown.getText().toString().equals("Asha Rao"));
        assertEquals("asha.rao@mail.example", ((TextView) profile.findViewById(R.id.tvNumber3)).getText().toString());
    }

    @Test
    public void emptyNameIsRefusedAndNothingIsSent() throws Exception {
        JSONObject customer = addCustomer("9876543210", "secret1", DEVICE)[1];
        SessionManager session = loginSession("9876543210");
        EditProfile activity = Robolectric.setupActivity(EditProfile.class);
        EditText name = activity.findViewById(R.id.name);
        // A name of only spaces must count as empty, so the check has to ignore whitespace.
        name.setText("  ");
        activity.findViewById(R.id.btnsave).performClick();
        assertEquals(activity.getString(R.string.err_msg_name), name.getError().toString());
        // Waits and idles so that a request, if one had been sent, would have finished. Then it
        // checks that the screen stayed open and both the server record and the session still hold
        // the old name.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertEquals("Asha", customer.getString("fname"));
        assertEquals("Asha", session.getUserDetails().get(SessionManager.KEY_PROFILENAME));
    }
}
