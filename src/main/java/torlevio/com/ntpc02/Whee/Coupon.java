/*
 * Shows the coupons available to the signed-in customer and lets the user either pick one from the
 * list or type a code, then hands the chosen coupon or referral back to the calling activity as a
 * result intent. onCreate reads the two customer ids from the session, wires the list to the
 * adapter and calls prepareModels to fill it. A list tap reaches applycoupon through onCoupon. A
 * typed code runs checkCouponExist first; when no coupon matches, it falls through to
 * checkRefferalExist and then validateReferralCode, and a match there also ends in applycoupon.
 * Every lookup wraps its conditions as {"where":{"and":[...]}}, URL-encodes that, and sends a GET
 * through the application's shared Volley queue, with one progress dialog shared across the steps.
 */
package torlevio.com.ntpc02.Whee;

import adapter.CouponAdapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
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

import customfonts.EditText_Roboto_Regular;
import customfonts.MyTextView_Roboto_Regular;

import extra.onCouponClick;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import model.CouponModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements onCouponClick so that the adapter, which gets this activity as its third constructor
 * argument, can report a tapped row through onCoupon.
 */
public class Coupon extends AppCompatActivity implements onCouponClick {
    private static final String TAG = "CouponResult";
    /**
     * This one list instance is shared with the adapter, and responses append to it in place;
     * replacing the reference would disconnect it from what the RecyclerView shows.
     */
    private List<CouponModel> albumList;
    private CouponAdapter adapter;
    private RecyclerView recyclerView;
    EditText_Roboto_Regular coupon_codeenter;
    MyTextView_Roboto_Regular coupon_codeapply;
    Button btnnextApply, btnskip;
    TextView no_result;
    ProgressDialog progressDialog;
    SessionManager session;
    /**
     * Session value stored under "userId"; it is sent as the custId condition in the coupon and
     * referral lookups.
     */
    String custid = "";
    /**
     * Same object as the activity; it is kept so the request code can reach the application object
     * and its request queue.
     */
    final Context context = this;
    /**
     * The "0" default only lasts until onCreate, which overwrites it with whatever the session map
     * holds under "customerid", including null when the key is absent.
     */
    String customerid = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // One dialog serves every lookup, and each step changes its message. Because it is not
        // cancelable, back presses and outside touches cannot close it; only the response and
        // error handlers dismiss it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Loading...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        session = new SessionManager(getApplicationContext());

        // The ids are read before prepareModels runs, because the first request's filter is built
        // from them.
        HashMap<String, String> user = session.getUserDetails();
        custid = user.get("userId");
        customerid = user.get("customerid");
        recyclerView = findViewById(R.id.recycler_view);
        no_result = findViewById(R.id.no_result);
        no_result.setText("Loading coupon list...");
        coupon_codeenter = findViewById(R.id.coupon_codeenter);
        coupon_codeapply = findViewById(R.id.coupon_codeapply);
        btnskip = findViewById(R.id.btnskip);
        btnnextApply = findViewById(R.id.btnnextApply);

        albumList = new ArrayList<>();
        // The activity passes itself as the click listener. The adapter receives albumList by
        // reference, which is why later additions show up after notifyDataSetChanged.
        adapter = new CouponAdapter(this, albumList, this);
        recyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        // The fetch starts only after the adapter and layout manager are attached, so rows added
        // by the response render at once.
        prepareModels();

        // Exactly one of Apply and Skip is visible at a time. Trimmed non-empty text shows Apply.
        // Empty or whitespace-only text shows Skip; for example "  " trims to "" and brings Skip
        // back.
        coupon_codeenter.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // The field is trimmed here, matching validateCoupon and the lookups, so spaces
                // alone never count as a code.
                if (!coupon_codeenter.getText().toString().trim().isEmpty()) {
                    btnnextApply.setVisibility(View.VISIBLE);
                    btnskip.setVisibility(View.GONE);
                } else {
                    btnskip.setVisibility(View.VISIBLE);
                    btnnextApply.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        // Apply and the inline apply label share the same path: validation first, then the network
        // check only for non-blank input.
        btnnextApply.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if (!validateCoupon()) {
                    return;
                }
                checkCouponExist();
            }
        });
        coupon_codeapply.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if (!validateCoupon()) {
                    return;
                }
                checkCouponExist();
            }
        });
        // Skip goes through onBackPressed, so leaving without a coupon always passes through the
        // same confirmation and RESULT_CANCELED.
        btnskip.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                onBackPressed();
            }
        });
    }

    /**
     * Returns false for blank trimmed input after showing the error string on the field and
     * focusing it. For any other input it clears an earlier error and returns true, so a corrected
     * entry no longer shows a stale error.
     */
    private boolean validateCoupon() {
        if (coupon_codeenter.getText().toString().trim().isEmpty()) {
            coupon_codeenter.setError(getString(R.string.err_msg_coupon));
            requestFocus(coupon_codeenter);
            return false;
        } else {
            coupon_codeenter.setError(null);
        }

        return true;
    }

    /**
     * The keyboard is forced visible only when the view actually took focus; when requestFocus
     * returns false the soft input mode is left unchanged.
     */
    private void requestFocus(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Loads the coupon list for this customer. With custid "12" and customerid "7" the filter is
     * {"where":{"and":[{"custId":"12"},{"customerId":"7"}]}}, sent to coupons/availablecoupon. The
     * response fills albumList, or shows the no-coupons text when the array is empty.
     */
    private void prepareModels() {
        Toast.makeText(
                getApplicationContext(),
                "Fetching coupons...",
                Toast.LENGTH_SHORT).show();

        JSONArray andarray = new JSONArray();
        JSONObject custId = new JSONObject();
        // Each JSON step catches its own JSONException and only prints it, so the request is still
        // built and sent from whatever parts were filled in.
        try {
            custId.put("custId", custid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        andarray.put(custId);
        JSONObject customerId = new JSONObject();
        try {
            customerId.put("customerId", customerid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        andarray.put(customerId);
        JSONObject json = new JSONObject();
        try {
            json.put("and", andarray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject queryStringJson = new JSONObject();
        try {
            queryStringJson.put("where", json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The readable unencoded URL is built first only so it can be logged; the encoded form
        // then replaces it. If encoding threw, the raw URL would be the one sent, but Java
        // requires every platform to support UTF-8.
        String url = Config.API + "coupons/availablecoupon?filter=" + queryStringJson.toString();
        Log.i(TAG, "getCoupon " + url);
        try {
            url = Config.API + "coupons/availablecoupon?filter=" + URLEncoder.encode(queryStringJson.toString(), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Log.i(TAG, "getCoupon: " + url);
        StringRequest getRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i(TAG, "res " + response);
                        try {
                            // The body must be a JSON array. Any other shape, for example an
                            // object, throws here and lands in the outer catch, which shows the
                            // generic error snackbar.
                            JSONArray respObj = new JSONArray(response);
                            // An empty array reuses the no_result view, which onCreate set to a
                            // loading message, to show the no-coupons text instead.
                            if (respObj.length() == 0) {
                                no_result.setText(getString(R.string.no_coupons));
                                no_result.setVisibility(View.VISIBLE);
                            } else {
                                no_result.setVisibility(View.GONE);
                                try {
                                    for (int i = 0; i < respObj.length(); i++) {
                                        JSONObject obj = respObj.getJSONObject(i);
                                        // Entries with no id, or with the id string "0", are
                                        // skipped and never reach the list.
                                        if (obj.has("id")) {
                                            if (!obj.getString("id").equals("0")) {
                                                // Fields that are missing or null keep these
                                                // defaults: "" for text and 0 for numbers, so the
                                                // model never receives null.
                                                String id = "", couponname = "", coupondesc = "", coupontype = "";
                                                Integer couponamont = 0, coupondiscount = 0, couponmaxdiscount = 0;
                                                id = obj.getString("id");
                                                if (obj.has("couponname") && !obj.isNull("couponname")) {
                                                    couponname = obj.getString("couponname");
                                                }
                                                if (obj.has("description") && !obj.isNull("description")) {
                                                    coupondesc = obj.getString("description");
                                                }
                                                if (obj.has("type") && !obj.isNull("type") && !obj.getString("type").isEmpty()) {
                                                    coupontype = obj.getString("type");
                                                }
                                                // The getString check treats an empty string like a
                                                // missing value. getInt also accepts numeric
                                                // strings, so "amount":"15" gives 15, while
                                                // "amount":"abc" throws and ends the loop at that
                                                // entry.
                                                if (obj.has("amount") && !obj.isNull("amount") && !obj.getString("amount").isEmpty()) {
                                                    couponamont = obj.getInt("amount");
                                                }
                                                if (obj.has("discount") && !obj.isNull("discount") && !obj.getString("discount").isEmpty()) {
                                                    coupondiscount = obj.getInt("discount");
                                                }
                                                if (obj.has("discountmaxamount") && !obj.isNull("discountmaxamount") && !obj.getString("discountmaxamount").isEmpty()) {
                                                    couponmaxdiscount = obj.getInt("discountmaxamount");
                                                }
                                                CouponModel a = new CouponModel(id, couponname, coupondesc, coupontype, couponamont, coupondiscount, couponmaxdiscount);
                                                // Each accepted entry is added to the shared list
                                                // and the adapter is told right away, so rows appear
                                                // as they are parsed.
                                                albumList.add(a);
                                                adapter.notifyDataSetChanged();
                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                    showWrongmsg(getString(R.string.wrongmsg));
                                    e.printStackTrace();
                                }
                            }
                        } catch (JSONException e) {
                            showWrongmsg(getString(R.string.wrongmsg));
                            e.printStackTrace();
                        }
                        // Runs after both the empty and the filled branch, and after either catch,
                        // so the dialog never stays open once a response has been handled.
                        progressDialog.dismiss();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The raw Volley message is the fallback and is replaced by a resource string for
                // known subtypes. NoConnectionError is tested before NetworkError because Volley
                // makes it a subclass of NetworkError, so it gets its own message.
                progressDialog.dismiss();
                Log.i(TAG, "volleyError" + error.getMessage());
                String msg = error.getMessage();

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
        // The cast assumes the application class is GlobalMainClass, which holds the queue that
        // all three lookups share.
        RequestQueue queue = ((GlobalMainClass) context.getApplicationContext()).getRequestQueue();
        queue.add(getRequest);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow goes through the same confirmation as the system back key.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(Coupon.this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Whee")
                .setMessage("Are you sure you want to skip and continue to stop your ride?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        Intent in = new Intent();
                        setResult(RESULT_CANCELED, in);
                        finish();
                    }
                }).setNegativeButton("No", null).show();
    }

    /**
     * The red snackbar is indefinite, so it stays until the user taps OK. The empty action
     * listener exists because the action's tap is what dismisses it.
     */
    public void showWrongmsg(String message) {
        Snackbar snackbar = Snackbar
                .make(findViewById(R.id.couponlayout), message, Snackbar.LENGTH_INDEFINITE)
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
    public void onCoupon(String id, String couponname, String coupondesc, String coupontype, Integer couponamont, Integer coupondiscount, Integer couponmaxdiscount) {
        Log.i(TAG, "onCoupon  " + id);
        String refId = null;
        String custId = null;
        applycoupon(id, refId, custId, couponname, coupondesc, coupontype, couponamont, coupondiscount, couponmaxdiscount);
    }

    /**
     * Asks for confirmation, then returns RESULT_OK carrying every field as an extra. On the
     * coupon path cId is set and referralID and referralCustid are null. On the referral path it
     * is the other way round, so the caller can tell the two apart by which ids are null.
     */
    private void applycoupon(final String id, final String referralId, final String referralcustomerID, final String couponname, final String coupondesc, final String coupontype, final Integer couponamount, final Integer coupondiscount, final Integer couponmaxdiscount) {
        new AlertDialog.Builder(Coupon.this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Whee")
                .setMessage("Are you sure you want to apply this coupon?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        Intent in = new Intent();
                        in.putExtra("cId", id);
                        in.putExtra("referralID", referralId);
                        in.putExtra("referralCustid", referralcustomerID);
                        in.putExtra("couponname", couponname);
                        in.putExtra("coupondesc", coupondesc);
                        in.putExtra("coupontype", coupontype);
                        in.putExtra("couponamount", couponamount);
                        in.putExtra("coupondiscount", coupondiscount);
                        in.putExtra("couponmaxdiscount", couponmaxdiscount);
                        // The result is only set in the Yes branch; No leaves the screen open and
                        // the user can choose again.
                        setResult(RESULT_OK, in);
                        finish();
                    }
                }).setNegativeButton("No", null).show();
    }

    /**
     * Validates a typed code as a coupon by adding the trimmed text as a couponname condition to
     * the usual two id conditions; for example " SAVE10 " becomes {"couponname":"SAVE10"}. A match
     * goes to applycoupon; an empty result moves on to checkRefferalExist.
     */
    private void checkCouponExist() {
        progressDialog.setMessage("Validating coupon...");
        progressDialog.show();
        JSONArray andarray = new JSONArray();
        JSONObject custId = new JSONObject();
        try {
            custId.put("custId", custid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        andarray.put(custId);
        JSONObject customerId = new JSONObject();
        try {
            customerId.put("customerId", customerid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        andarray.put(customerId);
        JSONObject couponname = new JSONObject();
        try {
            // The text is read when the request is built. The callbacks use only what the server
            // returns, so editing the field afterwards does not change this lookup.
            couponname.put("couponname", coupon_codeenter.getText().toString().trim());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        andarray.put(couponname);
        JSONObject json = new JSONObject();
        try {
            json.put("and", andarray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject queryStringJson = new JSONObject();
        try {
            queryStringJson.put("where", json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = Config.API + "coupons/availablecoupon?filter=" + queryStringJson.toString();
        Log.i(TAG, "getCoupon " + url);
        try {
            url = Config.API + "coupons/availablecoupon?filter=" + URLEncoder.encode(queryStringJson.toString(), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Log.i(TAG, "getCoupon: " + url);
        StringRequest getRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i(TAG, "checkCouponExist res:" + response);
                        try {
                            JSONArray respObj = new JSONArray(response);
                            if (respObj.length() == 0) {
                                // No coupon with this code; try it as a referral code
                                progressDialog.dismiss();
                                checkRefferalExist();
                            } else {
                                try {
                                    // Only the first matching coupon is used, even when the server
                                    // returns more than one.
                                    JSONObject obj = respObj.getJSONObject(0);
                                    String id = "0", couponname = "", coupondesc = "", coupontype = "";
                                    Integer couponamont = 0, coupondiscount = 0, couponmaxdiscount = 0;
                                    // messageText ends up equal to the description when one is
                                    // present and "" otherwise; it is what gets passed on as
                                    // coupondesc.
                                    String messageText = coupondesc;
                                    if (obj.has("id") && !obj.isNull("id") && !obj.getString("id").isEmpty()) {
                                        id = obj.getString("id");
                                    }
                                    if (obj.has("couponname") && !obj.isNull("couponname") && !obj.getString("couponname").isEmpty()) {
                                        couponname = obj.getString("couponname");
                                    }
                                    if (obj.has("description") && !obj.isNull("description") && !obj.getString("description").isEmpty()) {
                                        coupondesc = obj.getString("description");
                                    }
                                    if (obj.has("type") && !obj.isNull("type") && !obj.getString("type").isEmpty()) {
                                        coupontype = obj.getString("type");
                                    }
                                    messageText = coupondesc;
                                    if (obj.has("description") && !obj.isNull("description") && !obj.getString("description").isEmpty()) {
                                        messageText = obj.getString("description");
                                    }
                                    if (obj.has("amount") && !obj.isNull("amount") && !obj.getString("amount").isEmpty()) {
                                        couponamont = obj.getInt("amount");
                                    }
                                    if (obj.has("discount") && !obj.isNull("discount") && !obj.getString("discount").isEmpty()) {
                                        coupondiscount = obj.getInt("discount");
                                    }
                                    if (obj.has("discountmaxamount") && !obj.isNull("discountmaxamount") && !obj.getString("discountmaxamount").isEmpty()) {
                                        couponmaxdiscount = obj.getInt("discountmaxamount");
                                    }
                                    String refId = null;
                                    String custId = null;
                                    Log.i(TAG, "onCoupon  " + id);
                                    applycoupon(id, refId, custId, couponname, messageText, coupontype, couponamont, coupondiscount, couponmaxdiscount);
                                    // The dialog is dismissed after the confirmation is shown,
                                    // since the confirmation is a separate dialog that does not
                                    // depend on it.
                                    progressDialog.dismiss();
                                } catch (JSONException e) {
                                    showWrongmsg(getString(R.string.wrongmsg));
                                    progressDialog.dismiss();
                                    e.printStackTrace();
                                }
                            }
                        } catch (JSONException e) {
                            showWrongmsg(getString(R.string.wrongmsg));
                            progressDialog.dismiss();
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i(TAG, "checkCouponExist err" + error.getMessage());
                String msg = error.getMessage();
                // Same subtype mapping as the list fetch; the dialog is closed after the snackbar
                // is queued.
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
                progressDialog.dismiss();
            }
        });
        RequestQueue queue = ((GlobalMainClass) context.getApplicationContext()).getRequestQueue();
        queue.add(getRequest);
    }

    /**
     * Treats the typed code as a referral code. It looks for an activated customer with that code
     * whose id is not the current customerid, so users can never match their own code. Example
     * filter:
     * {"where":{"and":[{"status":"Activated"},{"referralcode":"ABC"},{"id":{"neq":"7"}}]}}.
     */
    private void checkRefferalExist() {
        progressDialog.setMessage("Validating coupon...");
        progressDialog.show();
        JSONArray andarray = new JSONArray();
        JSONObject status = new JSONObject();
        try {
            status.put("status", "Activated");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        andarray.put(status);
        JSONObject couponname = new JSONObject();
        try {
            couponname.put("referralcode", coupon_codeenter.getText().toString().trim());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        andarray.put(couponname);
        // The neq operator sits one level down, under the id key, unlike the flat equality
        // conditions beside it.
        JSONObject neqVal = new JSONObject();
        try {
            neqVal.put("neq", customerid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject idVal = new JSONObject();
        try {
            idVal.put("id", neqVal);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        andarray.put(idVal);
        JSONObject json = new JSONObject();
        try {
            json.put("and", andarray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject queryStringJson = new JSONObject();
        try {
            queryStringJson.put("where", json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Unlike the coupon endpoints, customers/findOne answers with a single object rather than
        // an array.
        String url = Config.API + "customers/findOne?filter=" + queryStringJson.toString();
        Log.i(TAG, "checkRefferalExist " + url);
        try {
            url = Config.API + "customers/findOne?filter=" + URLEncoder.encode(queryStringJson.toString(), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Log.i(TAG, "checkRefferalExist: " + url);
        StringRequest getRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i(TAG, "checkRefferalExist res:" + response);
                        JSONObject obj = null;
                        try {
                            // A missing or empty id leaves customrId at "0", and a missing code
                            // leaves couponcode at ""; both are still passed on to
                            // validateReferralCode.
                            obj = new JSONObject(response);
                            String customrId = "0", couponcode = "";
                            if (obj.has("id") && !obj.isNull("id") && !obj.getString("id").isEmpty()) {
                                customrId = obj.getString("id");
                            }
                            if (obj.has("referralcode") && !obj.isNull("referralcode") && !obj.getString("referralcode").isEmpty()) {
                                couponcode = obj.getString("referralcode");
                            }
                            Log.i(TAG, "customerID   " + customrId);
                            // Dismissed before the next step, which shows the dialog again for the
                            // referral check.
                            progressDialog.dismiss();
                            // Passes the referring customer's id and their stored referral code,
                            // not the raw typed text, into the final check.
                            validateReferralCode(customrId, couponcode);
                        } catch (JSONException e) {
                            showWrongmsg(getString(R.string.wrongmsg));
                            progressDialog.dismiss();
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i(TAG, "checkRefferalExist err" + error.getMessage());
                progressDialog.dismiss();
                String msg = error.getMessage();
                // A server answer without message (findOne's 404) means no customer has this referral code
                if (msg == null && error.networkResponse != null) {
                    showInfoAlert(getString(R.string.unavailablecoupon));
                } else {
                    // Reached only for errors that carry a message or have no network response;
                    // these get the same subtype mapping as the other lookups.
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
            }
        });
        RequestQueue queue = ((GlobalMainClass) context.getApplicationContext()).getRequestQueue();
        queue.add(getRequest);
    }

    /**
     * Final referral check. It sends the current user's custid together with the referrer's id and
     * code to referrals/validatereferral. An empty array means the referral does not apply;
     * otherwise the first entry's terms are offered through applycoupon.
     */
    private void validateReferralCode(final String customerID, final String couponcode) {
        progressDialog.setMessage("Validating coupon...");
        progressDialog.show();
        JSONArray andarray = new JSONArray();
        JSONObject custId = new JSONObject();
        try {
            custId.put("custId", custid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        andarray.put(custId);
        // This local JSONObject shadows the customerid field, so the value sent here is the
        // customerID parameter, the referrer's id, and not the signed-in customer's id.
        JSONObject customerid = new JSONObject();
        try {
            customerid.put("customerId", customerID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        andarray.put(customerid);
        JSONObject couponname = new JSONObject();
        try {
            couponname.put("couponname", couponcode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        andarray.put(couponname);
        JSONObject json = new JSONObject();
        try {
            json.put("and", andarray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject queryStringJson = new JSONObject();
        try {
            queryStringJson.put("where", json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = Config.API + "referrals/validatereferral?filter=" + queryStringJson.toString();
        Log.i(TAG, "validateReferralCode " + url);
        try {
            url = Config.API + "referrals/validatereferral?filter=" + URLEncoder.encode(queryStringJson.toString(), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Log.i(TAG, "validateReferralCode: " + url);
        StringRequest getRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i(TAG, "validateReferralCode res:" + response);
                        try {
                            JSONArray respObj = new JSONArray(response);
                            if (respObj.length() == 0) {
                                // showInfoAlert clears the typed code when OK is tapped, so the
                                // user starts over with an empty field.
                                showInfoAlert(getString(R.string.unavailablecoupon));
                                progressDialog.dismiss();
                            } else {
                                try {
                                    JSONObject obj = respObj.getJSONObject(0);
                                    // The id returned here is the referral record's id, with a
                                    // default of "0"; it travels back as referralID.
                                    String referralId = "0", coupondesc = "", coupontype = "";
                                    Integer couponamont = 0, coupondiscount = 0, couponmaxdiscount = 0;
                                    if (obj.has("id") && !obj.isNull("id") && !obj.getString("id").isEmpty()) {
                                        referralId = obj.getString("id");
                                    }
                                    if (obj.has("description") && !obj.isNull("description") && !obj.getString("description").isEmpty()) {
                                        coupondesc = obj.getString("description");
                                    }
                                    if (obj.has("type") && !obj.isNull("type") && !obj.getString("type").isEmpty()) {
                                        coupontype = obj.getString("type");
                                    }
                                    if (obj.has("amount") && !obj.isNull("amount") && !obj.getString("amount").isEmpty()) {
                                        couponamont = obj.getInt("amount");
                                    }
                                    if (obj.has("discount") && !obj.isNull("discount") && !obj.getString("discount").isEmpty()) {
                                        coupondiscount = obj.getInt("discount");
                                    }
                                    if (obj.has("discountmaxamount") && !obj.isNull("discountmaxamount") && !obj.getString("discountmaxamount").isEmpty()) {
                                        couponmaxdiscount = obj.getInt("discountmaxamount");
                                    }
                                    // cId stays null on this path, and the referral code takes the
                                    // place of the coupon name in the result.
                                    String id = null;
                                    Log.i(TAG, "onCoupon  " + referralId);
                                    applycoupon(id, referralId, customerID, couponcode, coupondesc, coupontype, couponamont, coupondiscount, couponmaxdiscount);
                                    progressDialog.dismiss();
                                } catch (JSONException e) {
                                    showWrongmsg(getString(R.string.wrongmsg));
                                    progressDialog.dismiss();
                                    e.printStackTrace();
                                }
                            }
                        } catch (JSONException e) {
                            showWrongmsg(getString(R.string.wrongmsg));
                            progressDialog.dismiss();
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i(TAG, "checkCouponExist err" + error.getMessage());
                String msg = error.getMessage();
                // Same subtype mapping and snackbar as checkCouponExist; the dialog is closed
                // after the message is queued.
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
                progressDialog.dismiss();
            }
        });
        RequestQueue queue = ((GlobalMainClass) context.getApplicationContext()).getRequestQueue();
        queue.add(getRequest);
    }

    /**
     * A modal notice that cannot be cancelled and needs OK. OK clears the code field, which makes
     * the text watcher hide Apply and show Skip again.
     */
    public void showInfoAlert(String message) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        coupon_codeenter.setText("");
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
