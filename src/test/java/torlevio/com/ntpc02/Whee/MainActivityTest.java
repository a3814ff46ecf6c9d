/*
 * Checks MainActivity's screen list. Once laid out so its rows exist, the list has thirteen
 * entries with the phone-number entry first. Clicking the second entry starts nothing, while
 * clicking the first starts PhoneNumber.
 */
package torlevio.com.ntpc02.Whee;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs under the plain Robolectric runner without the server test base, since this test needs no
 * server data.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsThirteenScreensAndTheFirstOpensSignUp() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        RecyclerView list = activity.findViewById(R.id.bikescreenlistrecyview);
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        assertEquals(13, list.getAdapter().getItemCount());
        TextView first = list.getChildAt(0).findViewById(R.id.listitemtxt);
        assertEquals("Enter Phone Number", first.getText().toString());

        // The second row is clicked first. getNextStartedActivity takes each started intent off
        // the queue, so this order keeps the null check from seeing the first row's start.
        list.getChildAt(1).performClick();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        list.getChildAt(0).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhoneNumber.class.getName(), next.getComponent().getClassName());
    }
}
