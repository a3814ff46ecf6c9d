/*
 * Tests RSAList against the fake server without logging in. Each roadside assist becomes a
 * two-line row: text1 holds the title, and text2 holds the description with the status in
 * parentheses. The no_result view is hidden when rows exist and shown when the collection is
 * empty.
 */
package torlevio.com.ntpc02.Whee.ActivityDrawer;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import torlevio.com.ntpc02.Whee.R;
import torlevio.com.ntpc02.Whee.ServerTestBase;

public class RSAListTest extends ServerTestBase {

    @Test
    public void listsTheRoadsideAssists() throws Exception {
        RSAList activity = Robolectric.buildActivity(RSAList.class).setup().get();
        LinearLayout rows = activity.findViewById(R.id.rsalist);
        // Waits for exactly two rows, the number of seeded roadside assists.
        waitFor("the roadside assists", () -> rows.getChildCount() == 2);
        assertEquals("Flat tyre", ((TextView) rows.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("We bring a charged battery to your spot. (Activated)",
                ((TextView) rows.getChildAt(1).findViewById(android.R.id.text2)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.no_result).getVisibility());
    }

    @Test
    public void saysWhenThereAreNone() throws Exception {
        // The collection is cleared before the activity starts, so its single request already gets
        // an empty answer.
        server.all("roadsideassists").clear();
        RSAList activity = Robolectric.buildActivity(RSAList.class).setup().get();
        waitFor("no roadside assists", () -> activity.findViewById(R.id.no_result).getVisibility() == View.VISIBLE);
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.rsalist)).getChildCount());
    }
}
