/*
 * Checks the TripPenaltyView screen, which lists penalty items with a total and carries the
 * navigation drawer. Each test sets up a session, either through loginSession or by writing one
 * directly in start, then launches the activity. It waits on the test server's asynchronous
 * replies before reading any views, and rows flattens the penalty list into one string that can be
 * compared. The cases cover a pending order, an order built from unpaid penalties, no penalties at
 * all, a bad or missing server reply, and every drawer and toolbar entry.
 */
package torlevio.com.ntpc02.Whee.ActivityDrawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import torlevio.com.ntpc02.Whee.HomePage4;
import torlevio.com.ntpc02.Whee.Login;
import torlevio.com.ntpc02.Whee.NotificationList;
import torlevio.com.ntpc02.Whee.Profile;
import torlevio.com.ntpc02.Whee.R;
import torlevio.com.ntpc02.Whee.ReferralCode;
import torlevio.com.ntpc02.Whee.ServerTestBase;
import torlevio.com.ntpc02.Whee.SessionManager;

public class TripPenaltyViewTest extends ServerTestBase {

    /** The screen for customer custId, logged in as Login leaves a customer with no profile name. */
    private TripPenaltyView start(String custId) {
        // The seventh argument, WH000 plus custId, is what the drawer header shows when no profile
        // name is stored, as the second test checks with WH000103.
        new SessionManager(RuntimeEnvironment.getApplication()).createLoginSession("token", custId, "0", "9876543210",
                "", "", "WH000" + custId, "1", "Activated", "1", "", "", DEVICE);
        return Robolectric.setupActivity(TripPenaltyView.class);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The penalty rows shown, each as "title amount". */
    private static String rows(TripPenaltyView activity) {
        // Each child of finepenaltylayout is one penalty row. Appending title, a space, the amount
        // and a semicolon gives, for example, "Late return Rs. 100;" per row, so both order and
        // count are compared in one assertion.
        ViewGroup list = activity.findViewById(R.id.finepenaltylayout);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.append(text(list.getChildAt(i), R.id.penaltyitemtxt)).append(' ')
                    .append(text(list.getChildAt(i), R.id.penaltyitemamt)).append(';');
        }
        return shown.toString();
    }

    @Test
    public void showsThePendingOrderWithItsPenaltiesAndTotal() throws Exception {
        addCustomer("9876543210", "secret1", DEVICE);
        loginSession("9876543210");
        final TripPenaltyView activity = Robolectric.setupActivity(TripPenaltyView.class);
        // The test treats trippenaltyviewlayout becoming visible as the signal that the server
        // data has arrived and the rows can be read.
        waitFor("the penalties", () -> activity.findViewById(R.id.trippenaltyviewlayout).getVisibility() == View.VISIBLE);
        // Two penalties of 100 and 50 give the 150 total shown in order_amt.
        assertEquals("Late return Rs. 100;Parked outside a bay Rs. 50;", rows(activity));
        assertEquals("Rs. 150", text(activity.getWindow().getDecorView(), R.id.order_amt));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnnext).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btnok).getVisibility());
        // loginSession stores a profile name, so the header shows that name rather than the
        // customer number shown after start.
        assertEquals("Asha", text(((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0), R.id.profilename));
    }

    @Test
    public void withoutAPendingOrderTheUnpaidPenaltiesMakeOneOrNothingShows() throws Exception {
        final TripPenaltyView activity = start("102");
        waitFor("the penalties", () -> activity.findViewById(R.id.trippenaltyviewlayout).getVisibility() == View.VISIBLE);
        // Customer 102 is expected to have only the unpaid helmet penalty, giving a single row and
        // a total of 200.
        assertEquals("Helmet not returned Rs. 200;", rows(activity));
        assertEquals("Rs. 200", text(activity.getWindow().getDecorView(), R.id.order_amt));
        // An order is expected at index 2 of the orders collection, after the two existing ones,
        // owned by 102 and still pending. This shows the screen created it on the server.
        JSONObject order = server.all("orders").get(2);
        assertEquals(102, order.getInt("custId"));
        assertEquals("Pending", order.getString("orderpaymentstatus"));

        TripPenaltyView none = start("103");
        // Customer 103 has nothing to show, so there is no visible change to wait for. Sleeping
        // lets the request finish, and idling the main looper runs the queued callbacks before the
        // checks.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, none.findViewById(R.id.trippenaltyviewlayout).getVisibility());
        // There are still three orders, so nothing was created for customer 103.
        assertEquals(3, server.all("orders").size());
        assertEquals("Customer No. : WH000103", text(((NavigationView) none.findViewById(R.id.nav_view)).getHeaderView(0), R.id.profilename));
    }

    @Test
    public void anEmptyOrderOrNoServerShowsTheError() throws Exception {
        // The test expects this pending order for 103, which has a null tripId, to make the screen
        // show the generic wrongmsg snackbar.
        server.all("orders").add(new JSONObject().put("id", 9).put("orderno", "ORD00009").put("custId", 103)
                .put("tripId", JSONObject.NULL).put("amount", 10).put("penalty", 10).put("orderpaymentstatus", "Pending"));
        TripPenaltyView activity = start("103");
        assertEquals(activity.getString(R.string.wrongmsg), waitForSnackbar(activity));

        // With the server stopped the request cannot connect, and the screen is expected to show
        // NoConnectionError instead.
        server.stop();
        activity = start("101");
        assertEquals(activity.getString(R.string.NoConnectionError), waitForSnackbar(activity));
    }

    @Test
    public void drawerItemsOpenTheirScreens() throws Exception {
        addCustomer("9876543210", "secret1", DEVICE);
        SessionManager session = loginSession("9876543210");
        TripPenaltyView activity = Robolectric.setupActivity(TripPenaltyView.class);
        NavigationView nav = activity.findViewById(R.id.nav_view);
        Menu menu = nav.getMenu();
        // The test depends on fixed menu positions. Index 1 is the penalty item, checked because
        // this screen is active. Index 5 is the referral item, hidden when the session holds no
        // referral code.
        assertEquals(R.id.nav_penalty, menu.getItem(1).getItemId());
        assertTrue(menu.getItem(1).isChecked());
        assertEquals(R.id.nav_referral, menu.getItem(5).getItemId());
        assertFalse("no referral code, no referral item", menu.getItem(5).isVisible());
        assertEquals("Version 1.0", menu.getItem(13).getTitle().toString());

        // Items 0 to 6 must open these screens in this order. That includes the hidden referral
        // item at index 5, which still answers performIdentifierAction.
        Class<?>[] screens = {HomePage4.class, PenaltyList.class, TripList.class, Profile.class, RSAList.class,
                ReferralCode.class, NotificationList.class};
        for (int i = 0; i < screens.length; i++) {
            menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        // Items 7 to 9 open web pages through a chooser. The page address is read from the intent
        // wrapped inside the chooser's EXTRA_INTENT.
        String[] pages = {"http://rider.example/faqs/", "http://rider.example/rider-agreement/", "http://rider.example/contact-us/"};
        for (int i = 0; i < pages.length; i++) {
            menu.performIdentifierAction(menu.getItem(7 + i).getItemId(), 0);
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            assertEquals(pages[i], ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
        }
        // Item 10 sends a plain ACTION_VIEW intent rather than a chooser.
        menu.performIdentifierAction(menu.getItem(10).getItemId(), 0);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(activity).clickMenuItem(R.id.action_notification);
        assertEquals(NotificationList.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        nav.getHeaderView(0).performClick();
        assertEquals(Profile.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Item 11 logs out: the session is cleared and Login is started through the application,
        // so its intent is read from the application's shadow.
        menu.performIdentifierAction(menu.getItem(11).getItemId(), 0);
        assertEquals(Login.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertFalse(session.isLoggedIn());
    }
}
