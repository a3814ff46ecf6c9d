/*
 * Opens TripView for seeded trip 2 with the extras it reads, and waits for the trip number to load
 * from the server. It then checks the labelled pickup, drop, status and amount texts. Finally it
 * checks that the rate button starts TripRating for the same trip.
 */
package torlevio.com.ntpc02.Whee.ActivityDrawer;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import torlevio.com.ntpc02.Whee.R;
import torlevio.com.ntpc02.Whee.ServerTestBase;
import torlevio.com.ntpc02.Whee.TripRating;

public class TripViewTest extends ServerTestBase {

    @Test
    public void showsTheTripAndRateOpensTripRatingForIt() throws Exception {
        // tripid is passed as the string "2", and the rating intent must carry that same string on
        // to TripRating. ratingflag and sendinvoiceflag are both "0".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TripView.class)
                .putExtra("tripid", "2").putExtra("ratingflag", "0").putExtra("sendinvoiceflag", "0");
        TripView activity = Robolectric.buildActivity(TripView.class, intent).setup().get();
        TextView tripnum = activity.findViewById(R.id.tripnum);
        waitFor("the trip", () -> tripnum.getText().toString().contains("XYZ0005678"));
        assertEquals("Pickup : 2024-05-03 18:10:00", ((TextView) activity.findViewById(R.id.pickuptime)).getText().toString());
        assertEquals("Drop : 2024-05-03 18:55:00", ((TextView) activity.findViewById(R.id.droptime)).getText().toString());
        assertEquals("Status : Completed", ((TextView) activity.findViewById(R.id.tripstatus)).getText().toString());
        assertEquals("Amount : Rs. 60", ((TextView) activity.findViewById(R.id.amount)).getText().toString());

        activity.findViewById(R.id.btnrate).performClick();
        // The start is polled for with waitForStarted, so it does not have to happen synchronously
        // with the click.
        Intent rating = waitForStarted(activity);
        assertEquals(TripRating.class.getName(), rating.getComponent().getClassName());
        assertEquals("2", rating.getStringExtra("tripid"));
    }
}
