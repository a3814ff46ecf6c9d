/*
 * Tests the ReferralCode screen. open stores a referral code on the customer row and in the
 * logged-in session through updateProfile, then starts the activity, which pairs that code with
 * the active referral setting from the server. A code is shown upper-cased with the setting's
 * description and a share button, which opens a chooser around a plain-text send. Having no code,
 * or no active setting, hides the share button.
 */
package torlevio.com.ntpc02.Whee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ReferralCodeTest extends ServerTestBase {

    private ReferralCode open(String code) throws Exception {
        addCustomer("9876543210", "secret1", DEVICE)[1].put("referralcode", code);
        // The same code goes into the session profile, so that it agrees with the server row
        // seeded just before.
        loginSession("9876543210").updateProfile("201", "Asha", "asha@mail.example", "1", "Activated", "1", code, "", DEVICE);
        return Robolectric.setupActivity(ReferralCode.class);
    }

    @Test
    public void withACodeShowsTheSettingsAndShares() throws Exception {
        ReferralCode activity = open("asha25");
        View share = activity.findViewById(R.id.btnnext);
        waitFor("the share button", () -> share.getVisibility() == View.VISIBLE);
        // The stored lower-case code is shown upper-cased.
        assertEquals("ASHA25", ((TextView) activity.findViewById(R.id.refcode)).getText().toString());
        assertEquals("Invite a friend: you both get Rs 25 off a ride.",
                ((TextView) activity.findViewById(R.id.desc)).getText().toString());

        share.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Ride with Whee! Use my referral code ASHA25 "));
    }

    @Test
    public void withoutACodeSaysSoAndOkCloses() throws Exception {
        ReferralCode activity = open("");
        assertEquals(activity.getString(R.string.donthavereferralcode),
                ((TextView) activity.findViewById(R.id.desc)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.btnnext).getVisibility());
        // OK finishes the activity, which isFinishing then reports.
        activity.findViewById(R.id.btnok).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noActiveReferralSettingShowsAnError() throws Exception {
        // With the referrals table empty, the screen has no setting to show and reports the server
        // error.
        server.all("referrals").clear();
        ReferralCode activity = open("asha25");
        assertEquals(activity.getString(R.string.ServerError), waitForSnackbar(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.btnnext).getVisibility());
    }
}
