/*
 * Checks HomePage4's drawer for a logged-in customer. The header shows the profile name, and the
 * referral item is hidden without a referral code. Each drawer item and the toolbar notification
 * action start their own screen, and logout clears the session and starts Login.
 */
package torlevio.com.ntpc02.Whee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import torlevio.com.ntpc02.Whee.ActivityDrawer.PenaltyList;
import torlevio.com.ntpc02.Whee.ActivityDrawer.RSAList;
import torlevio.com.ntpc02.Whee.ActivityDrawer.TripList;

public class HomePage4Test extends ServerTestBase {

    @Test
    public void drawerShowsTheCustomerOpensItsScreensAndLogsOut() throws Exception {
        SessionManager session = loginSession("9876543210");
        HomePage4 activity = Robolectric.setupActivity(HomePage4.class);
        NavigationView nav = activity.findViewById(R.id.nav_view);
        TextView name = nav.getHeaderView(0).findViewById(R.id.profilename);
        assertEquals("Asha", name.getText().toString());
        assertFalse(nav.getMenu().findItem(R.id.nav_referral).isVisible());

        // items and screens are parallel arrays: entry i of one must match entry i of the other.
        int[] items = {R.id.nav_penalty, R.id.nav_trips, R.id.nav_profile, R.id.nav_rsa, R.id.nav_notification};
        Class<?>[] screens = {PenaltyList.class, TripList.class, Profile.class, RSAList.class, NotificationList.class};
        Menu menu = nav.getMenu();
        for (int i = 0; i < items.length; i++) {
            menu.performIdentifierAction(items[i], 0);
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        shadowOf(activity).clickMenuItem(R.id.action_notification);
        assertEquals(NotificationList.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Login is started through the application, so its intent is read from the application's
        // shadow rather than the activity's.
        menu.performIdentifierAction(R.id.nav_logout, 0);
        assertFalse(session.isLoggedIn());
        assertEquals(Login.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
