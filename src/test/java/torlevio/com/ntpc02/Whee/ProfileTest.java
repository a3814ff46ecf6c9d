/*
 * Tests the Profile screen against seeded customer and document rows. open logs in, starts the
 * activity and waits until either the content layout shows or a snackbar exists, so a failed load
 * returns instead of timing out. Documents are tied to the customer by customerId 201, with
 * doctype Profile for the selfie and Document for the other image. The screen shows both and opens
 * each in Viewimg with an image type code and the stored base64 text.
 */
package torlevio.com.ntpc02.Whee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ProfileTest extends ServerTestBase {
    // Real PNGs: a red 3x2 selfie and a blue 2x4 document
    private static final String SELFIE = "iVBORw0KGgoAAAANSUhEUgAAAAMAAAACCAIAAAASFvFNAAAAEElEQVR4nGM4wcAAQQxwFgAzpASxbX470AAAAABJRU5ErkJggg==";
    private static final String DOC = "iVBORw0KGgoAAAANSUhEUgAAAAIAAAAECAIAAAArjXluAAAAD0lEQVR4nGNgYDgBRlgoAFFcBkHKTnl9AAAAAElFTkSuQmCC";

    private Profile open() throws Exception {
        loginSession("9876543210");
        Profile activity = Robolectric.setupActivity(Profile.class);
        waitFor("the profile", () -> activity.findViewById(R.id.profilecontentlayout).getVisibility() == View.VISIBLE
                || activity.findViewById(android.support.design.R.id.snackbar_text) != null);
        return activity;
    }

    private static String text(Profile activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsDetailsImageAndDocumentAndOpensThem() throws Exception {
        // The second returned row is the one the screen reads for birth date and gender; the
        // timestamp is shown as its date part, "1990-04-05".
        addCustomer("9876543210", "secret1", DEVICE)[1].put("dob", "1990-04-05T12:00:00.000Z").put("gender", "Female");
        server.all("customerdocuments").add(new JSONObject().put("id", 1).put("customerId", 201).put("doctype", "Profile").put("base64", SELFIE));
        server.all("customerdocuments").add(new JSONObject().put("id", 2).put("customerId", 201).put("doctype", "Document").put("base64", DOC));
        Profile activity = open();

        assertEquals("Asha", text(activity, R.id.profilename));
        // The displayed number is "WH" followed by the customer id 201 padded to six digits: 201
        // becomes "000201".
        assertEquals("WH000201", text(activity, R.id.tvNumber1));
        assertEquals("9876543210", text(activity, R.id.tvNumber2));
        assertEquals("asha@mail.example", text(activity, R.id.tvNumber3));
        assertEquals("1990-04-05", text(activity, R.id.dobNumber4));
        assertEquals("Female", text(activity, R.id.genderbNumber4));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.custdoclayout).getVisibility());
        // isShown requires the fab and all of its parents to be visible, not just the fab's own
        // flag.
        assertTrue(activity.findViewById(R.id.fab).isShown());
        ImageView image = activity.findViewById(R.id.profile_image);
        // The bitmap's width comes from the seeded selfie, which confirms that the drawable was
        // built from the Profile document.
        assertEquals(3, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        activity.findViewById(R.id.tvNumber4).performClick();
        Intent doc = shadowOf(activity).getNextStartedActivity();
        assertEquals(Viewimg.class.getName(), doc.getComponent().getClassName());
        // Viewimg gets type 22 for the document and, below, 11 for the selfie, each with the exact
        // base64 string stored on the server.
        assertEquals(22, doc.getIntExtra("imgtype", 0));
        assertEquals(DOC, doc.getStringExtra("imgstr"));
        image.performClick();
        Intent selfie = shadowOf(activity).getNextStartedActivity();
        assertEquals(11, selfie.getIntExtra("imgtype", 0));
        assertEquals(SELFIE, selfie.getStringExtra("imgstr"));
    }

    @Test
    public void withoutSelfieTheImageAsksForAProfileUpdate() throws Exception {
        // With no Profile document seeded and verifiedStatus "2", the document layout and fab stay
        // hidden. Tapping the image then asks for a profile update instead of opening the image.
        addCustomer("9876543210", "secret1", DEVICE)[1].put("verifiedStatus", "2");
        Profile activity = open();
        assertEquals(View.GONE, activity.findViewById(R.id.custdoclayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.fab).getVisibility());

        activity.findViewById(R.id.profile_image).performClick();
        AlertDialog alert = (AlertDialog) waitForDialog();
        assertEquals(activity.getString(R.string.updateprofiletobook), shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(EditProfile.class.getName(), waitForStarted(activity).getComponent().getClassName());
    }

    @Test
    public void unknownCustomerShowsTheServerError() throws Exception {
        // No customer is added, so the logged-in number has no row, and the load fails with the
        // generic server error in a snackbar.
        Profile activity = open();
        assertEquals(activity.getString(R.string.ServerError), waitForSnackbar(activity));
    }
}
