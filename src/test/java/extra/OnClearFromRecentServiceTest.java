/*
 * Tests that OnClearFromRecentService, once started and its task removed, stops itself and
 * releases the assigned bike on the fake server. With a logged-in customer and bike "1" on bay
 * "1", the first stored assignment's tripassignstatus drops to 0. With empty ids, or with bike
 * "2", it stays at 1.
 */
package extra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import torlevio.com.ntpc02.Whee.GlobalMainClass;
import torlevio.com.ntpc02.Whee.ServerTestBase;

public class OnClearFromRecentServiceTest extends ServerTestBase {

    /** Starts the service as Splashscreen does, with bike and bay assigned as the home page leaves them, and removes the task. */
    private OnClearFromRecentService removeTask(String bikeid, String bayid) {
        GlobalMainClass global = (GlobalMainClass) RuntimeEnvironment.getApplication();
        global.setAssignbikeid(bikeid);
        global.setAssignbayid(bayid);
        // The service is created and started with flags 0 and start id 1 before the task is
        // removed.
        OnClearFromRecentService service = Robolectric.buildService(OnClearFromRecentService.class).create().startCommand(0, 1).get();
        service.onTaskRemoved(new Intent());
        // Every call also checks that the service stops itself after the task is removed, whatever
        // ids were set.
        assertTrue(shadowOf(service).isStoppedBySelf());
        return service;
    }

    @Test
    public void removingTheTaskReleasesTheAssignedBike() throws Exception {
        addCustomer("9876543210", "secret1", DEVICE);
        loginSession("9876543210");
        final JSONObject assignment = server.all("bikeassignhistories").get(0);
        removeTask("1", "1");
        // The release goes over the network asynchronously, so the test polls the stored record
        // instead of checking it once.
        waitFor("the bike's release", () -> assignment.getInt("tripassignstatus") == 0);
    }

    @Test
    public void withNoAssignedBikeNothingIsReleased() throws Exception {
        removeTask("", "");
        removeTask("2", "1");
        // When nothing should change there is no condition to wait for, so the test sleeps 500 ms
        // and drains the main looper before checking that the status is still 1.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, server.all("bikeassignhistories").get(0).getInt("tripassignstatus"));
    }
}
