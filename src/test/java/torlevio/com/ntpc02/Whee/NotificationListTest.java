/*
 * Robolectric tests of the NotificationList screen against the test server from ServerTestBase.
 * open() registers a customer, logs a session in and creates the activity with window focus, which
 * starts the fetch; each test then polls with waitFor until the list, the empty state or the error
 * appears. Toggling focus off and on fetches again. One test uses that refetch to count Volley
 * dispatcher threads, and the other stops the server before it to reach the connection error.
 */
package torlevio.com.ntpc02.Whee;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import com.android.volley.NetworkDispatcher;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class NotificationListTest extends ServerTestBase {

    /**
     * The customer must exist and the session must be logged in before setup, because the activity
     * fetches with that session as soon as it gains focus.
     */
    private ActivityController<NotificationList> open() throws Exception {
        addCustomer("9876543210", "secret1", DEVICE);
        loginSession("9876543210");
        return Robolectric.buildActivity(NotificationList.class).setup().windowFocusChanged(true);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheLastSevenDays() throws Exception {
        ActivityController<NotificationList> controller = open();
        NotificationList activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.notification_recycler_view);
        waitFor("two rows", () -> list.getAdapter().getItemCount() == 2);
        // The list's children exist only after a layout pass, so the list is measured and laid out
        // into a 480x2000 box; without this, getChildAt returns null and the row lookups fail.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        assertEquals("Welcome to Whee", text(list.getChildAt(0), R.id.ntitle));
        assertEquals("Your receipt for trip ABC0001234 is ready.", text(list.getChildAt(1), R.id.ndesc));
        assertEquals("2", text(list.getChildAt(1), R.id.nid));
        assertEquals(View.GONE, activity.findViewById(R.id.no_result).getVisibility());

        // Each refocus fetches again, through the same request queue: no new dispatcher threads
        long threads = networkDispatchers();
        controller.windowFocusChanged(false).windowFocusChanged(true);
        waitFor("two rows again", () -> list.getAdapter().getItemCount() == 2);
        assertEquals(threads, networkDispatchers());
    }

    /**
     * Counts the live threads that are Volley NetworkDispatcher instances. Equal counts before and
     * after a refetch show that the second fetch reused the existing request queue instead of
     * starting another.
     */
    private static long networkDispatchers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    @Test
    public void noneShowsTheEmptyStateAndNoServerTheError() throws Exception {
        // Emptying the server's notifications table before the activity opens makes the first
        // fetch return no rows.
        server.all("notifications").clear();
        ActivityController<NotificationList> controller = open();
        NotificationList activity = controller.get();
        TextView noResult = activity.findViewById(R.id.no_result);
        waitFor("the empty state", () -> noResult.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.no_notificationresult), noResult.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_notification).getVisibility());

        // With the server stopped, the refetch after the focus toggle fails. The same no_result
        // view then switches from the empty-state text to the connection error, and the list is
        // hidden.
        server.stop();
        controller.windowFocusChanged(false).windowFocusChanged(true);
        waitFor("the error", () -> noResult.getText().toString().equals(activity.getString(R.string.NoConnectionError)));
        assertEquals(View.GONE, activity.findViewById(R.id.notification_recycler_view).getVisibility());
    }
}
