/*
 * Collects order details from the starting intent, shows a fixed list of payment methods, and
 * opens Razorpay Checkout when one is tapped. Razorpay then calls back onPaymentSuccess or
 * onPaymentError. On success a PATCH first marks the order's payment as Successful on the server,
 * and only then does the activity finish with successflag 1. On error it finishes at once with
 * successflag 0. Both paths return RESULT_OK, so the caller must read successflag to tell them
 * apart; only Back or the Up arrow yields RESULT_CANCELED. The fields filled in onCreate are the
 * shared state that every later callback reads.
 */
package torlevio.com.ntpc02.Whee;

import adapter.ItemRecyclerViewAdapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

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
import com.razorpay.Checkout;
import com.razorpay.PaymentResultListener;

import extra.onPaymentOptionClick;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentOptions extends AppCompatActivity implements PaymentResultListener, onPaymentOptionClick {
    private static final String TAG = "PaymentOptionsCall";
    final Context context = this;
    ProgressDialog progressDialog;
    /**
     * These defaults survive only when the intent carries no extras. If extras exist but a key is
     * missing, Bundle.getString returns null and overwrites the default, for example putting
     * "null" into the PATCH URL in place of orderid.
     */
    String name = "", description = "", receipt = "", currency = "", orderid = "0", email = "", contact = "";
    /**
     * Amount is in whole currency units; Bundle.getInt gives 0 when the key is absent.
     */
    int amount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_options);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            name = extras.getString("name");
            description = extras.getString("description");
            receipt = extras.getString("receipt");
            currency = extras.getString("currency");
            amount = extras.getInt("amount");
            orderid = extras.getString("orderid");
            email = extras.getString("email");
            contact = extras.getString("contact");
        }
        // The dialog cannot be cancelled, so the user cannot leave it while the PATCH is in
        // flight. It is shown only in onPaymentSuccess, and both of that request's listeners
        // dismiss it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Loading...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // The adapter gets this activity as its onPaymentOptionClick listener and reports taps
        // through onPaymentOption. The chosen label is only logged, so every entry opens the same
        // checkout.
        ArrayList<String> methods = new ArrayList<>(Arrays.asList("Paytm", "FreeCharge", "Debit Card", "Credit Card",
                "Netbanking", "UPI", "Others"));
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.paymentoption_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new ItemRecyclerViewAdapter(this, methods, this));
    }

    @Override
    public void onPaymentOption(String paymentname) {
        Log.i(TAG, "onPaymentOption " + paymentname);
        // Builds the checkout options from the fields set in onCreate; for example an amount of
        // 250 is sent as 25000.
        JSONObject options = new JSONObject();
        try {
            options.put("name", name);
            options.put("description", description);
            options.put("receipt", receipt);
            options.put("currency", currency);
            // Razorpay takes the amount in paise
            options.put("amount", amount * 100);
            JSONObject prefill = new JSONObject();
            prefill.put("email", email);
            prefill.put("contact", contact);
            options.put("prefill", prefill);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Checkout reports its outcome through this activity's PaymentResultListener methods,
        // onPaymentSuccess or onPaymentError.
        new Checkout().open(this, options);
    }

    @Override
    public void onPaymentSuccess(String razorpayPaymentID) {
        // The Razorpay payment id is only logged; the server is told only the status string set in
        // getParams.
        Log.i(TAG, "onPaymentSuccess " + razorpayPaymentID);
        progressDialog.setMessage("Updating your payment...");
        progressDialog.show();
        // For orderid "42" this is Config.API + "orders/42".
        String url = Config.API + "orders/" + orderid;
        StringRequest stringRequest = new StringRequest(Request.Method.PATCH, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i(TAG, "res " + response);
                        progressDialog.dismiss();
                        // The activity finishes only after the server accepts the update. On a
                        // request error it stays open with the snackbar, and leaving then goes
                        // through onBackPressed, which returns RESULT_CANCELED.
                        Intent output = new Intent();
                        output.putExtra("successflag", 1);
                        setResult(RESULT_OK, output);
                        finish();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i(TAG, "err " + error.getMessage());
                progressDialog.dismiss();
                String msg = error.getMessage();
                // NoConnectionError is a subclass of Volley's NetworkError, so it must be tested
                // first or its specific message would never be chosen. Error types not listed keep
                // Volley's own message.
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
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("orderpaymentstatus", "Successful");
                return params;
            }
        };
        // The cast requires the app's Application class to be GlobalMainClass, which owns the
        // single shared request queue.
        RequestQueue requestQueue = ((GlobalMainClass) context.getApplicationContext()).getRequestQueue();
        requestQueue.add(stringRequest);
    }

    @Override
    public void onPaymentError(int code, String response) {
        // The code and response are only logged; the caller sees just successflag 0.
        Log.i(TAG, "onPaymentError " + code + " " + response);
        Intent output = new Intent();
        output.putExtra("successflag", 0);
        setResult(RESULT_OK, output);
        finish();
    }

    /**
     * The snackbar is indefinite, so it stays until the user taps OK. The empty listener is still
     * needed, because tapping a Snackbar action dismisses it.
     */
    public void showWrongmsg(String wrongmsg) {
        Snackbar snackbar = Snackbar.make(findViewById(R.id.paymentoptionslayout), wrongmsg, Snackbar.LENGTH_INDEFINITE)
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
        // The Up arrow is routed through onBackPressed so that it returns the same canceled result
        // as Back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The result must be set before super.onBackPressed() finishes the activity, or the caller
        // would not receive it.
        setResult(RESULT_CANCELED, new Intent());
        super.onBackPressed();
    }
}
