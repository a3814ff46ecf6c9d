/*
 * PenaltyList tests against the fake server. The logged-in customer 9876543210 sees their two
 * seeded penalties in server order, with amounts shown as "Rs. N". When every penalty is moved to
 * custId 102, the list stays empty and the no_result view is shown.
 */
package torlevio.com.ntpc02.Whee.ActivityDrawer;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import torlevio.com.ntpc02.Whee.R;
import torlevio.com.ntpc02.Whee.ServerTestBase;

public class PenaltyListTest extends ServerTestBase {

    /**
     * Reads the text of the view with the given id inside the given row.
     */
    private static String text(LinearLayout rows, int row, int id) {
        return ((TextView) rows.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheCustomersPenalties() throws Exception {
        loginSession("9876543210");
        PenaltyList activity = Robolectric.buildActivity(PenaltyList.class).setup().get();
        LinearLayout rows = activity.findViewById(R.id.penaltylist);
        // Rows are added only after the response arrives, so the test waits for the first one
        // before counting.
        waitFor("the penalties", () -> rows.getChildCount() > 0);
        assertEquals(2, rows.getChildCount());
        assertEquals("Late return", text(rows, 0, R.id.penaltyitemtxt));
        assertEquals("Rs. 100", text(rows, 0, R.id.penaltyitemamt));
        assertEquals("Parked outside a bay", text(rows, 1, R.id.penaltyitemtxt));
        assertEquals("Rs. 50", text(rows, 1, R.id.penaltyitemamt));
    }

    @Test
    public void anotherCustomersPenaltiesAreNotShown() throws Exception {
        loginSession("9876543210");
        // The test relies on server.all returning the stored objects themselves, so changing them
        // alters what the server answers.
        for (JSONObject penalty : server.all("trippenalties")) {
            penalty.put("custId", 102);
        }
        PenaltyList activity = Robolectric.buildActivity(PenaltyList.class).setup().get();
        waitFor("no penalties", () -> activity.findViewById(R.id.no_result).getVisibility() == View.VISIBLE);
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.penaltylist)).getChildCount());
    }
}
