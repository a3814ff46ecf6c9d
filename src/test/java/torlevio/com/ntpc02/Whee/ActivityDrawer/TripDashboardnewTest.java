/*
 * Opens TripDashboardnew with extras tripid 3, bikeid 3, bayid 2 and firsttrip true. It checks
 * that the screen loads trip 3 from the fake server and shows the trip's number, bike name and
 * start time.
 */
package torlevio.com.ntpc02.Whee.ActivityDrawer;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import torlevio.com.ntpc02.Whee.R;
import torlevio.com.ntpc02.Whee.ServerTestBase;

public class TripDashboardnewTest extends ServerTestBase {

    @Test
    public void showsTheOngoingTripItIsHanded() throws Exception {
        // The added trip's id must match the tripid extra. bikeId 3 is expected to resolve to
        // WH-003 among the server's seeded bikes.
        server.all("trips").add(new JSONObject().put("id", 3).put("tripnumber", "ONG0000003").put("custId", 101)
                .put("bikeId", 3).put("starttime", "2024-05-05 08:00:00").put("tripstatus", "On Going"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TripDashboardnew.class)
                .putExtra("tripid", "3").putExtra("bikeid", "3").putExtra("bayid", "2").putExtra("firsttrip", true);
        TripDashboardnew activity = Robolectric.buildActivity(TripDashboardnew.class, intent).setup().get();
        TextView tripnum = activity.findViewById(R.id.tripnum);
        // The check uses contains because tripnum may carry a prefix before the trip number.
        waitFor("the trip", () -> tripnum.getText().toString().contains("ONG0000003"));
        assertEquals("Bike : WH-003", ((TextView) activity.findViewById(R.id.bikename)).getText().toString());
        assertEquals("Started : 2024-05-05 08:00:00", ((TextView) activity.findViewById(R.id.starttime)).getText().toString());
    }
}
