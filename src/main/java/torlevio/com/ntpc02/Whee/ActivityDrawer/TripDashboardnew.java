/*
 * Shows one trip's number, bike name and start time. onCreate takes the trip id from the intent's
 * tripid extra, prepares a blocking progress dialog and finds the three text views. getTrip then
 * sends one Volley GET for trips/<id>, with a filter asking the server to include the trip's bike.
 * The response callback parses a single JSON object and fills the texts; parse and network
 * failures end in a red indefinite Snackbar.
 */
package torlevio.com.ntpc02.Whee.ActivityDrawer;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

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

import org.json.JSONException;
import org.json.JSONObject;

import torlevio.com.ntpc02.Whee.Config;
import torlevio.com.ntpc02.Whee.GlobalMainClass;
import torlevio.com.ntpc02.Whee.R;

public class TripDashboardnew extends AppCompatActivity {
    private static final String TAG = "TripDashboardCall";
    final Context context = this;
    ProgressDialog progressDialog;
    /**
     * Stays "0" when the intent has no tripid extra, so the request then asks for trips/0.
     */
    private String tripid = "0";
    TextView tripnum, bikename, starttime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_dashboardnew);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // getStringExtra returns null when the extra is absent, which keeps the default.
        if (getIntent().getStringExtra("tripid") != null) {
            tripid = getIntent().getStringExtra("tripid");
        }
        progressDialog = new ProgressDialog(this);
        // Not cancelable, so the screen waits for a callback to dismiss the dialog.
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Getting your trip...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        tripnum = (TextView) findViewById(R.id.tripnum);
        bikename = (TextView) findViewById(R.id.bikename);
        starttime = (TextView) findViewById(R.id.starttime);
        // Called after the text views are found because the callback writes into them.
        getTrip();
    }

    private void getTrip() {
        progressDialog.show();
        String url = Config.API + "trips/" + tripid;
        try {
            // Appends the encoded filter {"include":"bike"}, that is
            // ?filter=%7B%22include%22%3A%22bike%22%7D; if building or encoding fails, the URL is
            // sent without a filter.
            url = url + "?filter=" + URLEncoder.encode(new JSONObject().put("include", "bike").toString(), "utf-8");
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Log.i(TAG, "getTrip " + url);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                Log.i(TAG, "res " + response);
                try {
                    // Expects a single JSON object; an array or non-JSON text throws and shows the
                    // generic message.
                    JSONObject trip = new JSONObject(response);
                    // optString yields an empty string for a missing key, so an absent field shows
                    // just its label, for example "Trip No. : ".
                    tripnum.setText("Trip No. : " + trip.optString("tripnumber"));
                    // optJSONObject is null when bike is missing or is not an object; the label is
                    // then followed by nothing.
                    JSONObject bike = trip.optJSONObject("bike");
                    bikename.setText("Bike : " + (bike == null ? "" : bike.optString("bikename")));
                    starttime.setText("Started : " + trip.optString("starttime"));
                } catch (JSONException e) {
                    showWrongmsg(getString(R.string.wrongmsg));
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i(TAG, "err " + error.getMessage());
                progressDialog.dismiss();
                // Volley's message, possibly null, stays only for error types none of the branches
                // below match.
                String msg = error.getMessage();
                // NoConnectionError extends NetworkError in Volley, so this test has to come
                // before the NetworkError one.
                if (error instanceof NoConnectionError) {
                    msg = getString(R.string.NoConnectionError);
                } else if (error instanceof ServerError) {
                    msg = getString(R.string.ServerError);
                } else if (error instanceof AuthFailureError) {
                    msg = getString(R.string.AuthFailureError);
                } else if (error instanceof ParseError) {
                    msg = getString(R.string.ParseError);
                } else if (error instanceof NetworkError) {
                    msg = getString(R.string.NetworkError);
                } else if (error instanceof TimeoutError) {
                    msg = getString(R.string.TimeoutError);
                }
                showWrongmsg(msg);
            }
        });
        // The request goes on the application-wide queue; the cast needs the application class to
        // be GlobalMainClass.
        RequestQueue queue = ((GlobalMainClass) context.getApplicationContext()).getRequestQueue();
        queue.add(stringRequest);
    }

    public void showWrongmsg(String wrongmsg) {
        // An indefinite red Snackbar on tripdashboardlayout; its empty OK action only gives the
        // user a button that dismisses it.
        Snackbar snackbar = Snackbar.make(findViewById(R.id.tripdashboardlayout), wrongmsg, Snackbar.LENGTH_INDEFINITE)
                .setAction("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                }).setActionTextColor(getResources().getColor(android.R.color.holo_blue_dark));
        View sbView = snackbar.getView();
        sbView.setBackgroundColor(getResources().getColor(android.R.color.holo_red_light));
        snackbar.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
