/*
 * Shows the signed-in customer's penalties as a list of rows built by hand. onCreate reads the
 * customer id from the session, prepares a blocking progress dialog and finds the views;
 * listPenalties then sends one Volley GET for trippenalties filtered by that id. The response
 * callback dismisses the dialog, parses a JSON array and appends one inflated row per penalty to
 * the penaltylist container, or shows the no-result text when the array is empty. Any parse or
 * network failure ends in a red indefinite Snackbar from showWrongmsg.
 */
package torlevio.com.ntpc02.Whee.ActivityDrawer;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import torlevio.com.ntpc02.Whee.Config;
import torlevio.com.ntpc02.Whee.GlobalMainClass;
import torlevio.com.ntpc02.Whee.R;
import torlevio.com.ntpc02.Whee.SessionManager;

public class PenaltyList extends AppCompatActivity {
    private static final String TAG = "PenaltyListCall";
    final Context context = this;
    private ProgressDialog progressDialog;
    LinearLayout penaltylist;
    TextView no_result;
    /**
     * Starts as "0", but onCreate overwrites it with the session's userId before the request is
     * built.
     */
    String custid = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_penalty_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        custid = new SessionManager(getApplicationContext()).getUserDetails().get("userId");
        progressDialog = new ProgressDialog(this);
        // Not cancelable, so the screen stays blocked until one of the two Volley callbacks
        // dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Getting your penalties...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        no_result = (TextView) findViewById(R.id.no_result);
        penaltylist = (LinearLayout) findViewById(R.id.penaltylist);
        // Runs last because the callbacks write into no_result and penaltylist, which must already
        // be found.
        listPenalties();
    }

    private void listPenalties() {
        JSONObject filter = new JSONObject();
        try {
            // For a customer id of 7 this builds {"where":{"custId":"7"}}.
            filter.put("where", new JSONObject().put("custId", custid));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // An unencoded fallback, used only if the encoding step below throws.
        String url = Config.API + "trippenalties?filter=" + filter.toString();
        try {
            // Percent-encodes the JSON so it is a valid query value; the filter above becomes
            // %7B%22where%22%3A%7B%22custId%22%3A%227%22%7D%7D.
            url = Config.API + "trippenalties?filter=" + URLEncoder.encode(filter.toString(), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Log.i(TAG, "listPenalties " + url);
        // Shown here and dismissed first thing in both callbacks.
        progressDialog.show();
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                Log.i(TAG, "res " + response);
                try {
                    // The body must be a top-level JSON array; an object or non-JSON text throws
                    // JSONException and ends in the generic message.
                    JSONArray penalties = new JSONArray(response);
                    // An empty array shows the no-result text; any other length hides it.
                    no_result.setVisibility(penalties.length() == 0 ? View.VISIBLE : View.GONE);
                    for (int i = 0; i < penalties.length(); i++) {
                        JSONObject penalty = penalties.getJSONObject(i);
                        // Inflated with no parent, so the root's layout_ attributes are dropped
                        // and the LinearLayout's default params apply when the row is added. Each
                        // row shows the title, and then the Rs string, a space and the amount;
                        // optString gives an empty string for a missing key.
                        @SuppressLint("InflateParams") View penaltyitemview = LayoutInflater.from(PenaltyList.this).inflate(R.layout.penaltyitem, null);
                        ((TextView) penaltyitemview.findViewById(R.id.penaltyitemtxt)).setText(penalty.optString("title"));
                        ((TextView) penaltyitemview.findViewById(R.id.penaltyitemamt)).setText(getString(R.string.Rs) + " " + penalty.optString("amount"));
                        // Rows are only ever appended; listPenalties runs once, from onCreate.
                        penaltylist.addView(penaltyitemview);
                    }
                } catch (JSONException e) {
                    // A failure on a later element leaves the rows that were already added in
                    // place.
                    showWrongmsg(getString(R.string.wrongmsg));
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i(TAG, "err " + error.getMessage());
                progressDialog.dismiss();
                // Volley's own message, which may be null, is kept for error types not matched
                // below.
                String msg = error.getMessage();
                // NoConnectionError is a subclass of NetworkError in Volley, so it must be tested
                // before the NetworkError branch, or that branch would take it.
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
        // Uses the single queue held by the application object; the cast throws ClassCastException
        // if the application class is not GlobalMainClass.
        RequestQueue queue = ((GlobalMainClass) context.getApplicationContext()).getRequestQueue();
        queue.add(stringRequest);
    }

    /**
     * Shows the message until it is dismissed. The empty OK listener exists so the action button
     * appears, and Snackbar dismisses itself when that action is clicked.
     */
    public void showWrongmsg(String wrongmsg) {
        Snackbar snackbar = Snackbar.make(findViewById(R.id.penaltylistlayout), wrongmsg, Snackbar.LENGTH_INDEFINITE)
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
        // The toolbar's up arrow acts like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
