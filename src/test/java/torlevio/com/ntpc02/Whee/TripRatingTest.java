/*
 * Tests TripRating against the seeded ratings and feedback options. The screen fills a radio group
 * with the server's two feedback entries and shows any earlier rating of the trip. The first test
 * loads trip 1's rating, changes it and saves; it expects the one existing row to be updated
 * rather than a second row added, and RESULT_OK to carry sendinvoiceflag back. The second test
 * opens trip 2 unrated, checks that an empty rating is refused on the device, and checks that skip
 * opens TripView.
 */
package torlevio.com.ntpc02.Whee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import torlevio.com.ntpc02.Whee.ActivityDrawer.TripView;

public class TripRatingTest extends ServerTestBase {

    private TripRating open(Intent intent) throws Exception {
        // Every open() adds the customer and its session, so each test calls it only once.
        addCustomer("9876543210", "secret1", DEVICE);
        loginSession("9876543210");
        TripRating activity = Robolectric.buildActivity(TripRating.class, intent).setup().get();
        RadioGroup group = activity.findViewById(R.id.radiogroup);
        // Two radio buttons mean the feedback list has arrived; the earlier rating is waited for
        // separately.
        waitFor("the feedback list", () -> group.getChildCount() == 2);
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheEarlierRatingAndSavesANewOne() throws Exception {
        // Gives the earlier rating a comment, so the test can see the screen showing it.
        server.all("tripratings").get(0).put("comment", "Smooth ride");
        TripRating activity = open(new Intent().putExtra("tripid", "1").putExtra("sendinvoiceflag", "1"));
        RatingBar bar = activity.findViewById(R.id.ratingbar);
        waitFor("the earlier rating", () -> bar.getRating() == 4);
        // Feedback options use their feedback ids as view ids, so id 2 is the second option and id
        // 1 is the one the earlier rating chose.
        assertEquals("Brakes need service", ((RadioButton) activity.findViewById(2)).getText().toString());
        assertTrue(((RadioButton) activity.findViewById(1)).isChecked());
        assertEquals("Smooth ride", text(activity, R.id.comment));
        assertEquals(activity.getString(R.string.rate4), text(activity, R.id.ratetext));

        bar.setRating(5);
        // Choosing an option copies its text into the comment field.
        activity.findViewById(2).performClick();
        assertEquals("Brakes need service", text(activity, R.id.comment));
        activity.findViewById(R.id.btnnext).performClick();
        AlertDialog saved = (AlertDialog) waitForDialog();
        assertEquals(activity.getString(R.string.ratingsaved), shadowOf(saved).getMessage().toString());
        JSONObject row = server.all("tripratings").get(0);
        // Still one row: the save updated trip 1's rating in place.
        assertEquals(1, server.all("tripratings").size());
        assertEquals(5, row.getInt("rating"));
        assertEquals(2, row.getInt("feedbackId"));
        assertEquals("Brakes need service", row.getString("comment"));

        saved.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the result", activity::isFinishing);
        // The result goes back to the caller with the sendinvoiceflag the screen was opened with.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("1", shadowOf(activity).getResultIntent().getStringExtra("sendinvoiceflag"));
    }

    @Test
    public void noRatingIsNotSavedAndSkipOpensTheTrip() throws Exception {
        TripRating activity = open(new Intent().putExtra("tripid", "2").putExtra("ratingflag", "1"));
        activity.findViewById(R.id.btnnext).performClick();
        AlertDialog alert = (AlertDialog) waitForDialog();
        assertEquals(activity.getString(R.string.ratingalert), shadowOf(alert).getMessage().toString());
        // No rating means no row was saved on the server.
        assertEquals(1, server.all("tripratings").size());
        // Waits long enough that a request sent anyway would have answered; no snackbar appears
        // after that.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(activity.findViewById(android.support.design.R.id.snackbar_text));

        activity.findViewById(R.id.btnskip).performClick();
        // Skip starts TripView at once, so its intent can be read without waiting.
        Intent trip = shadowOf(activity).getNextStartedActivity();
        assertEquals(TripView.class.getName(), trip.getComponent().getClassName());
        assertEquals("2", trip.getStringExtra("tripid"));
    }
}
