/*
 * Shows one roadside-assist record. onCreate takes the id extra, builds the loading dialog and
 * finds the three text views, and only then calls getRSA. That order matters because the response
 * listener writes into those views. getRSA fetches roadsideassists/{id} through the app's shared
 * Volley queue. The dialog stays up until either listener dismisses it. A failure ends in a red
 * snackbar that stays until the user taps OK.
 */
package torlevio.com.ntpc02.Whee;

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

import org.json.JSONException;
import org.json.JSONObject;

public class RSAResponse extends AppCompatActivity {
    private static final String TAG = "RSAResponseCall";
    final Context context = this;
    ProgressDialog progressDialog;
    /**
     * Stays "0" when the intent has no id extra, and the request is still sent for that id.
     */
    private String id = "0";
    TextView title, description, status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rsaresponse);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (getIntent().getStringExtra("id") != null) {
            id = getIntent().getStringExtra("id");
        }
        progressDialog = new ProgressDialog(this);
        // The dialog is not cancellable, so the screen stays blocked until the GET answers or
        // fails.
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Getting your roadside assist...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        title = (TextView) findViewById(R.id.rsatitle);
        description = (TextView) findViewById(R.id.rsadescription);
        status = (TextView) findViewById(R.id.rsastatus);
        getRSA();
    }

    private void getRSA() {
        progressDialog.show();
        // For id "7" the request goes to Config.API + "roadsideassists/7".
        String url = Config.API + "roadsideassists/" + id;
        Log.i(TAG, "getRSA " + url);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                Log.i(TAG, "res " + response);
                try {
                    // optString returns "" for a missing key, so an object without these fields
                    // shows blank texts and "Status : ". Only a body that is not a JSON object
                    // reaches the catch below.
                    JSONObject rsa = new JSONObject(response);
                    title.setText(rsa.optString("title"));
                    description.setText(rsa.optString("description"));
                    status.setText("Status : " + rsa.optString("status"));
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
                String msg = error.getMessage();
                // NoConnectionError extends NetworkError in Volley, so it is checked before
                // NetworkError. Other error types keep Volley's own message.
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
        RequestQueue queue = ((GlobalMainClass) context.getApplicationContext()).getRequestQueue();
        queue.add(stringRequest);
    }

    public void showWrongmsg(String wrongmsg) {
        // The snackbar is anchored to rsaresponselayout. Tapping the OK action dismisses it even
        // though its listener is empty.
        Snackbar snackbar = Snackbar.make(findViewById(R.id.rsaresponselayout), wrongmsg, Snackbar.LENGTH_INDEFINITE)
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
        // The Up arrow behaves like Back; this screen sets no result for its caller.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
