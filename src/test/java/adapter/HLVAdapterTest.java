/*
 * Drives HLVAdapter with two bike rows inside a MainActivity, against the fake server from
 * ServerTestBase. A long click on the first row asks for confirmation, and cancelling assigns
 * nothing. Confirming on the second row shows the assigning spinner. After the 3-second wait only
 * that row is marked, the assigned message appears, and ScanQR starts with the bike's name. The
 * last part checks that the mark does not survive when holders are bound again.
 */
package adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import torlevio.com.ntpc02.Whee.MainActivity;
import torlevio.com.ntpc02.Whee.R;
import torlevio.com.ntpc02.Whee.ScanQR;
import torlevio.com.ntpc02.Whee.ServerTestBase;

public class HLVAdapterTest extends ServerTestBase {

    @Test
    public void confirmedBikeIsMarkedAssignedAndScanQrOpensWithItsName() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        ArrayList<String> names = new ArrayList<>(Arrays.asList("WH-001", "WH-002"));
        list.setAdapter(new HLVAdapter(activity, names,
                new ArrayList<>(Arrays.asList(R.drawable.bike4u_logo, R.drawable.bike4u_logo))));
        activity.setContentView(list);
        // Robolectric does not lay out views by itself, so the test measures and lays out the list
        // by hand; without this getChildAt returns null. A height of 2000 fits both rows.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        View first = list.getChildAt(0), second = list.getChildAt(1);

        // A long click opens the same confirmation dialog as the plain click used on the second
        // row below.
        first.performLongClick();
        AlertDialog ask = (AlertDialog) waitForDialog();
        assertEquals("Are you sure you want to ride this bike?", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper lets the dismissal run before the next click opens a new dialog.
        shadowOf(Looper.getMainLooper()).idle();

        second.performClick();
        ((AlertDialog) waitForDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the assigning spinner", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals(activity.getString(R.string.assign_spinner),
                shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // Advances the main looper by three seconds so the adapter's delayed work runs and
        // replaces the spinner.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));

        assertEquals(View.VISIBLE, second.findViewById(R.id.checkedlayout).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.checkedlayout).getVisibility());
        AlertDialog assigned = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("WH-002 is assigned to you. Now scan the QR Code.", shadowOf(assigned).getMessage().toString());
        // ScanQR is not started together with the assigned dialog; waitForStarted then polls until
        // it is.
        assertNull(shadowOf(activity).getNextStartedActivity());
        Intent scan = waitForStarted(activity);
        assertEquals(ScanQR.class.getName(), scan.getComponent().getClassName());
        assertEquals("WH-002", scan.getStringExtra("bikename"));

        // The rows' holders are bound again, one of them to another bike: no row keeps the mark
        names.set(1, "WH-003");
        // notifyDataSetChanged rebinds the visible holders, and the relayout applies it. Both rows
        // must then show the mark as GONE, including the one now bound to WH-003.
        list.getAdapter().notifyDataSetChanged();
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.checkedlayout).getVisibility());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.checkedlayout).getVisibility());
    }
}
