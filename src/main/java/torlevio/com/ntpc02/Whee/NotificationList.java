/*
 * Shows the signed-in customer's notifications from the last seven days in a scrolling list.
 * onCreate wires the RecyclerView to albumList through NotificationAdapter. Each time the window
 * gains focus, the list is cleared and prepareNotificationModels sends a filtered GET on the app's
 * shared Volley queue. The response listener either refills albumList or swaps the list for an
 * empty-state message and image. The error listener maps Volley error types to string resources
 * and shows the same empty-state views. Both the Up arrow and the back key finish with
 * RESULT_CANCELED.
 */
package torlevio.com.ntpc02.Whee;

import adapter.NotificationAdapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import model.NotificationModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationList extends AppCompatActivity {
    private static final String TAG = "NotificationListCall";
    final Context context = this;
    /**
     * The adapter holds this same list instance, so clearing or adding here and then calling
     * notifyDataSetChanged is how the screen is refreshed.
     */
    private List<NotificationModel> albumList;
    private NotificationAdapter adapter;
    private RecyclerView recyclerView;
    private ProgressDialog progressDialog;
    SessionManager session;
    /**
     * Replaced in onCreate by the session value stored under "userId", and sent as custId in the
     * request filter.
     */
    String custid = "0";
    TextView no_result;
    ImageView no_notification;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_list);

        /** Lock Portrait Orientation Always **/
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        //get current user id
        session = new SessionManager(getApplicationContext());

        // get user data from session
        HashMap<String, String> user = session.getUserDetails();
        // get custid
        custid = user.get("userId");

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Loading...");
        progressDialog.setProgressStyle(
                ProgressDialog.STYLE_SPINNER);

        recyclerView = (RecyclerView) findViewById(R.id.notification_recycler_view);
        no_result = (TextView) findViewById(R.id.no_result);
        no_notification = (ImageView) findViewById(R.id.no_notification);
        albumList = new ArrayList<>();
        // The adapter must exist before the first fetch. onWindowFocusChanged only fires after
        // onCreate has finished, so the response listener always finds it set.
        adapter = new NotificationAdapter(this, albumList);


        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setHasFixedSize(true);

        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);


    }

    /**
     * Builds a filter for this customer's notifications dated between seven days ago and today,
     * URL-encodes it into the request URL, and queues the request. The results arrive later
     * through the listeners below.
     */
    private void prepareNotificationModels() {

        Calendar cal = Calendar.getInstance();
        TimeZone tz = cal.getTimeZone();

        // Set time zone to IST
        cal.setTimeZone(TimeZone.getTimeZone("Asia/Calcutta"));

        //Start Date is 7 DAYs Before, End Date is Current Date
        cal.add(Calendar.DAY_OF_YEAR, -7);
        // Despite its name, presentDate is the instant seven days before now, and it becomes the
        // start of the range.
        Date presentDate = cal.getTime();

        Calendar c = Calendar.getInstance();
        Log.d("Time zone: ", "" + c.getTimeZone().getDisplayName());

        c.setTimeZone(TimeZone.getTimeZone("Asia/Calcutta"));

        // Both variables read c after it was set to Asia/Calcutta, so sdf and sdf1 format in the
        // same zone. At 03:00 IST on the 10th, the range runs from the 3rd to the 10th.
        TimeZone istTimeZone = c.getTimeZone();
        TimeZone systemTimeZone = c.getTimeZone();


        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        sdf.setTimeZone(istTimeZone);

        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
        sdf1.setTimeZone(systemTimeZone);

        // The end date formats a fresh Date rather than cal, because cal has already been moved
        // back seven days.
        String currentDate = sdf.format(new Date());
        String modifiedDate = sdf1.format(presentDate);


        Toast.makeText(getApplicationContext(),
                "Fetching notifications...",
                Toast.LENGTH_SHORT).show();

        // Filter: notifications of this customer dated within the last 7 days
        JSONArray andDate = new JSONArray();
        JSONObject and = new JSONObject();

        JSONArray between = new JSONArray();
        between.put(modifiedDate);
        between.put(currentDate);
        JSONObject dateCriteria = new JSONObject();
        // Each catch only logs, so building carries on and a failed put simply leaves that key out
        // of the filter.
        try {
            dateCriteria.put("between", between);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject dateObj = new JSONObject();

        try {
            dateObj.put("date", dateCriteria);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        andDate.put(dateObj);

        JSONObject customer = new JSONObject();
        try {
            customer.put("custId", custid);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        andDate.put(customer);

        try {
            and.put("and", andDate);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject where = new JSONObject();
        try {
            where.put("where", and);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The unencoded URL is built only so it can be logged in readable form. If encoding threw,
        // this unencoded version would be the one requested.
        String filter = Config.API + "notifications/mynotification?filter=" + where.toString();
        Log.i(TAG, "prepareNotificationModels " + filter);
        try {
            filter = Config.API + "notifications/mynotification?filter=" + URLEncoder.encode(where.toString(), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Log.i(TAG, "prepareNotificationModels " + filter);

        // Volley delivers both callbacks on the main thread, which lets them change views and
        // albumList directly.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, filter, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.i(TAG, "res " + response);
                try {
                    JSONArray notiarry = new JSONArray(response);
                    // An empty array hides the list and shows the no-notification text and image.
                    // albumList was already cleared in onWindowFocusChanged before the request.
                    if (notiarry.length() == 0) {
                        recyclerView.setVisibility(View.GONE);
                        no_result.setText(getString(R.string.no_notificationresult));
                        no_result.setVisibility(View.VISIBLE);
                        no_notification.setImageResource(R.drawable.no_notification);
                        no_notification.setVisibility(View.VISIBLE);
                    } else {

                        recyclerView.setVisibility(View.VISIBLE);
                        no_result.setVisibility(View.GONE);
                        no_notification.setVisibility(View.GONE);
                        // Focus can be gained several times before responses arrive. Clearing here
                        // makes each response replace the list rather than append to an earlier
                        // one, so the last response to arrive wins.
                        albumList.clear();


                        for (int k = 0; k < notiarry.length(); k++) {
                            JSONObject cc = notiarry.getJSONObject(k);
                            // Entries with no id, or with id "0", are skipped entirely.
                            if (cc.has("id") && !cc.getString("id").equals("0")) {
                                String id = "", title = "", description = "", date = "";
                                id = cc.getString("id");

                                if (cc.has("title") && !cc.isNull("title")) {
                                    title = cc.getString("title");
                                }
                                if (cc.has("description") && !cc.isNull("description")) {
                                    description = cc.getString("description");
                                }
                                // The server date is parsed as a UTC ISO timestamp with
                                // milliseconds and shown as "EEE, MMM d" in IST (UTC+5:30). For
                                // example, 20:00 UTC is shown as the following day. If parsing
                                // fails, the raw string is kept.
                                if (cc.has("date") && !cc.isNull("date")) {
                                    date = cc.getString("date");
                                    SimpleDateFormat outputFmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                                    outputFmt.setTimeZone(TimeZone.getTimeZone("GMT"));
                                    Date parsed = null;
                                    try {
                                        parsed = outputFmt.parse(date);
                                        outputFmt = new SimpleDateFormat("EEE, MMM d");
                                        outputFmt.setTimeZone(TimeZone.getTimeZone("Asia/Calcutta"));
                                        date = outputFmt.format(parsed);
                                        Log.e("*****currenttime", "********************************" + System.currentTimeMillis());
                                        Log.e("*****startTime", "********************************" + date);
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                }
                                NotificationModel notificationModel = new NotificationModel(title, description, date, id);
                                albumList.add(notificationModel);
                                // Notifying inside the loop redraws the list once per added item,
                                // not once at the end.
                                adapter.notifyDataSetChanged();
                            }
                        }

                    }

                } catch (JSONException e) {
                    showWrongmsg(getString(R.string.wrongmsg));
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("*****error", "********************************" + error.getMessage());
                // The raw Volley message is kept only when none of the known types match.
                // NoConnectionError is tested before NetworkError because it is a subclass of it.
                String message = error.getMessage();
                if (error instanceof NoConnectionError) {
                    message = getString(R.string.NoConnectionError);
                } else if (error instanceof ServerError) {
                    message = getString(R.string.ServerError);
                } else if (error instanceof AuthFailureError) {
                    message = getString(R.string.AuthFailureError);
                } else if (error instanceof ParseError) {
                    message = getString(R.string.ParseError);
                } else if (error instanceof NetworkError) {
                    message = getString(R.string.NetworkError);
                } else if (error instanceof TimeoutError) {
                    message = getString(R.string.TimeoutError);
                }

                // Every failure uses the same empty-state views, with the no-internet image in
                // place of the no-notification one.
                recyclerView.setVisibility(View.GONE);
                no_result.setText(message);
                no_result.setVisibility(View.VISIBLE);
                no_notification.setImageResource(R.drawable.nointernet);
                no_notification.setVisibility(View.VISIBLE);

            }
        });
        // Assumes the application object is a GlobalMainClass; otherwise this cast throws.
        RequestQueue queue = ((GlobalMainClass) context.getApplicationContext()).getRequestQueue();
        queue.add(stringRequest);

    }

    //SnackBar
    public void showWrongmsg(String wrongmsg) {

        // An indefinite snackbar stays on screen until the user dismisses it. The empty OK handler
        // is there only because tapping the action dismisses the bar.
        Snackbar snackbar = Snackbar
                .make(findViewById(R.id.notificationlayout), wrongmsg, Snackbar.LENGTH_INDEFINITE)
                .setAction("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                })
                .setActionTextColor(getResources().getColor(android.R.color.holo_blue_dark));

        View sbView = snackbar.getView();
        sbView.setBackgroundColor(getResources().getColor(android.R.color.holo_red_light));
        snackbar.show();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // This runs on every focus gain, including after the snackbar or another activity returns
        // focus, so the list is refetched each time.
        if (hasFocus) {
            //clears the arraylist & notifyDataSetChanged
            albumList.clear();
            adapter.notifyDataSetChanged();
            prepareNotificationModels();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:

                // The Up arrow gives the caller the same RESULT_CANCELED with an empty Intent that
                // the back key gives.
                setResult(RESULT_CANCELED, new Intent());
                finish();
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The result must be set before finish() to reach the calling activity.
        setResult(RESULT_CANCELED, new Intent());
        finish();
        super.onBackPressed();
    }
}
