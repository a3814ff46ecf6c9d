/*
 * Drives the TripList screen against the test server. It logs a customer in, adds an ongoing trip
 * beside the seeded ones, waits for the RecyclerView to fill, and lays it out so that rows exist
 * as child views. It then reads row texts and clicks rows to check which screen each one opens.
 * The second test gives every trip to another customer and expects the empty-result view, so the
 * list must be filtered by the logged-in customer.
 */
package torlevio.com.ntpc02.Whee.ActivityDrawer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import torlevio.com.ntpc02.Whee.R;
import torlevio.com.ntpc02.Whee.ServerTestBase;

public class TripListTest extends ServerTestBase {

    /**
     * Reads the text of view id inside the row at the given child position. It only works after
     * measure and layout, because before that the RecyclerView has no child views to return.
     */
    private static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheCustomersTripsNewestFirstAndOpensThem() throws Exception {
        loginSession("9876543210");
        // Trip 3 has a null endtime and status On Going. The assertions expect it to be shown
        // first, ahead of the two seeded trips, and to open the dashboard rather than the trip
        // view.
        server.all("trips").add(new JSONObject().put("id", 3).put("tripnumber", "ONG0000003").put("custId", 101)
                .put("pickupstandId", 1).put("starttime", "2024-05-05 08:00:00").put("endtime", JSONObject.NULL)
                .put("tripstatus", "On Going"));
        TripList activity = Robolectric.buildActivity(TripList.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.trip_recycler_view);
        // Three is the two seeded trips plus the one just added. The adapter fills asynchronously,
        // so the count is polled.
        waitFor("the trips", () -> list.getAdapter().getItemCount() == 3);
        // Measuring and laying out with 4000 pixels of height makes the RecyclerView create child
        // views for all three rows, which the reads below depend on.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        assertEquals("ONG0000003", text(list, 0, R.id.Tripnum));
        assertEquals("On Going", text(list, 0, R.id.pending));
        assertEquals("XYZ0005678", text(list, 1, R.id.Tripnum));
        assertEquals("University Gate Bay", text(list, 1, R.id.pickupbay));
        assertEquals("Central Station Bay", text(list, 1, R.id.dropbay));
        assertEquals("Rs. 60", text(list, 1, R.id.cost));
        assertEquals("Unpaid", text(list, 1, R.id.payment));
        assertEquals("ABC0001234", text(list, 2, R.id.Tripnum));
        assertEquals("Paid", text(list, 2, R.id.payment));

        // Row 0 is the ongoing trip and must open TripDashboardnew with tripid 3. Row 1 is a
        // finished trip and must open TripView with id 2, so the two rows with different statuses
        // lead to different screens.
        list.getChildAt(0).performClick();
        Intent ongoing = shadowOf(activity).getNextStartedActivity();
        assertEquals(TripDashboardnew.class.getName(), ongoing.getComponent().getClassName());
        assertEquals("3", ongoing.getStringExtra("tripid"));
        list.getChildAt(1).performClick();
        Intent finished = shadowOf(activity).getNextStartedActivity();
        assertEquals(TripView.class.getName(), finished.getComponent().getClassName());
        assertEquals("2", finished.getStringExtra("tripid"));
    }

    @Test
    public void anotherCustomersTripsAreNotShown() throws Exception {
        loginSession("9876543210");
        // Setting custId to 102 on every stored trip, including the seeded ones, leaves nothing
        // for the logged-in customer, so the list must stay empty and no_result must show.
        for (JSONObject trip : server.all("trips")) {
            trip.put("custId", 102);
        }
        TripList activity = Robolectric.buildActivity(TripList.class).setup().get();
        waitFor("no trips", () -> activity.findViewById(R.id.no_result).getVisibility() == View.VISIBLE);
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.trip_recycler_view)).getAdapter().getItemCount());
    }
}
