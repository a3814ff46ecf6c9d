/*
 * Shows a customer's unpaid, activated trip fines and penalties and lets them pay the total. On
 * create, the activity reads the logged-in user from SessionManager and sets up the drawer. It
 * then calls checkpendingOrder, which asks the server for the customer's pending order with a
 * positive penalty. When one is found, its id is stored in orderid and checkpendingpenalty fetches
 * the itemised penalties and the total for that order. The pay button hands orderid, order_amt and
 * order_no to PaymentOptions with request code 444, and onActivityResult either marks the order
 * paid and emails an invoice through sendInvoiceemail, or reloads through checkpendingOrder.
 */
package torlevio.com.ntpc02.Whee.ActivityDrawer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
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
import com.razorpay.Checkout;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import torlevio.com.ntpc02.Whee.GlobalMainClass;
import torlevio.com.ntpc02.Whee.HomePage4;
import torlevio.com.ntpc02.Whee.NotificationList;
import torlevio.com.ntpc02.Whee.PaymentOptions;
import torlevio.com.ntpc02.Whee.Profile;
import torlevio.com.ntpc02.Whee.R;
import torlevio.com.ntpc02.Whee.ReferralCode;
import torlevio.com.ntpc02.Whee.SessionManager;
import torlevio.com.ntpc02.Whee.Config;

public class TripPenaltyView extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Shared log tag for every request and response logged by this activity.
     */
    private static final String TAG = "ebikerentalcall";
    /**
     * One spinner dialog is reused by every request: each request sets its own message and shows
     * it, and the response and error paths dismiss it.
     */
    ProgressDialog progressDialog;
    private ConstraintLayout trippenaltyviewlayout;
    private LinearLayout finepenaltylayout;
    private CardView rsacardview, invoice_view, coupon_view, rate_view,tripstatus_view;
    private Button btnnext,btnok;
    private TextView order_amttxt,order_paymenttxt;
    SessionManager session;
    /**
     * tripid is sent to PaymentOptions and used in the invoice mail URL; sendinvoiceflag is set to
     * "1" once the user confirms a successful payment.
     */
    private String tripid = "0", sendinvoiceflag = "0";
    /**
     * Filled from the session in onCreate; cprofilename and cuseremailid go to the payment and
     * invoice calls, and cusername is passed as the contact.
     */
    String custid = "0", cusername = "", cprofilename = "", cuseremailid = "";
    String couponId = "";
    String referralId = "";
    /**
     * Id of the pending penalty order; "0" means none has been found yet, which the pay button
     * treats as nothing to pay. Set by checkpendingOrder and overwritten by checkpendingpenalty.
     */
    String orderid = "0";
    /**
     * Total and order number taken from the penalty detail response; order_amt stays empty until
     * that response holds an amount.
     */
    String order_amt = "", order_no = "";
    /**
     * Kept as a final reference so anonymous listeners can reach the application's request queue
     * and colour resources.
     */
    final Context context = this;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_penalty_view);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Fine and Penalty Summary");
        // Prepares the Razorpay checkout ahead of the payment screen and clears any user data it
        // stored earlier.
        Checkout.preload(getApplicationContext());
        Checkout.clearUserData(getApplicationContext());
        progressDialog = new ProgressDialog(this);
        // Not cancelable, so the user cannot dismiss the spinner while a request is in flight.
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Loading...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
//get data from session
        session = new SessionManager(getApplicationContext());
        // Keys missing from the session come back as null; custid goes straight into the filter
        // and URLs, so it is expected to be present for a logged-in user.
        HashMap<String, String> user = session.getUserDetails();
        custid = user.get("userId");
        cusername = user.get("username");
        cuseremailid = user.get("custemailid");
        cprofilename = user.get("profilename");

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // Syncs the toolbar's drawer icon with the drawer's current open or closed state.
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Menu items are addressed by position, so reordering the drawer menu changes which items
        // these lines check, rename or hide.
        navigationView.getMenu().getItem(1).setChecked(true);
        String versionName = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (!versionName.isEmpty()) {
            navigationView.getMenu().getItem(13).setTitle("Version " + versionName);
        }
        // The referral item is hidden only when the code is present but empty; a missing key
        // leaves it visible.
        if (user.get("referralcode") != null) {
            if (user.get("referralcode").isEmpty()) {
                navigationView.getMenu().getItem(5).setVisible(false);
            }
        }
        View headerview = navigationView.getHeaderView(0);
        TextView nav_profilename = (TextView) headerview.findViewById(R.id.profilename);
        // Falls back to the customer number when no profile name is stored, showing "Customer No.
        // : " followed by custNum.
        if (cprofilename != null && !cprofilename.equals("")) {
            nav_profilename.setText(cprofilename);
        } else {
            String custnum = user.get("custNum");
            nav_profilename.setText("Customer No. : " + custnum);
        }
        CircleImageView img = (CircleImageView) headerview.findViewById(R.id.profile_image);
        String imgstr = user.get("profileimg");
        if (imgstr != null && !imgstr.equals("")) {
            Log.i(TAG, "imgstr " + imgstr);
            // The stored image is Base64 text; BitmapFactory returns null for bytes it cannot
            // decode, which leaves the view without an image.
            byte[] encodeByte = Base64.decode(imgstr, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
            img.setImageBitmap(bitmap);
        }
        // Tapping the drawer header opens the profile screen.
        headerview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TripPenaltyView.this, Profile.class);
                startActivity(intent);
            }
        });
        trippenaltyviewlayout = (ConstraintLayout) findViewById(R.id.trippenaltyviewlayout);
        finepenaltylayout = (LinearLayout) findViewById(R.id.finepenaltylayout);
        btnnext = (Button) findViewById(R.id.btnnext);
        btnok = (Button) findViewById(R.id.btnok);
        invoice_view = (CardView) findViewById(R.id.invoice_view);
        order_amttxt = (TextView) findViewById(R.id.order_amt);
        order_paymenttxt = (TextView) findViewById(R.id.order_payment);
        // Starts the lookup chain; the penalty rows and total appear only after both the order and
        // the penalty requests succeed.
        checkpendingOrder();

        btnok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnnext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blocks payment until a pending order id has been loaded; "0" is the initial
                // value.
                if (orderid.isEmpty() || orderid.equals("0")) {
                    Log.i(TAG, "orderid empty");
                    showWrongmsg(getString(R.string.wrongmsg));
                } else {
                    Intent intent = new Intent(TripPenaltyView.this, PaymentOptions.class);
                    intent.putExtra("tripid", tripid);
                    // Falls back to "Customer" when no profile name is set.
                    intent.putExtra("name", cprofilename.equals("")?"Customer":cprofilename);
                    intent.putExtra("description", order_no);
                    intent.putExtra("receipt", order_no);
                    intent.putExtra("currency", "INR");
                    // order_amt must be a whole-number string here, and an empty amount sends 0.
                    // For order_amt "250" the extra is the int 250.
                    intent.putExtra("amount", order_amt.isEmpty() ? 0 : Integer.parseInt(order_amt));
                    intent.putExtra("orderid", orderid);
                    intent.putExtra("email", cuseremailid);
                    intent.putExtra("contact", cusername);
                    // Request code 444 is matched in onActivityResult to handle the payment
                    // outcome.
                    startActivityForResult(intent, 444);
                }
            }
        });
    }

    /**
     * Looks up one pending order for this customer with a penalty above zero and no trip attached.
     * If one is found, it stores the order's id and continues to checkpendingpenalty.
     */
    private void checkpendingOrder() {
        //create the where condition
        JSONObject penaltycondition = new JSONObject();
        try {
            // Builds the operator object {"gt":0}, so the filter matches only penalty values
            // greater than zero.
            penaltycondition.put("gt", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject orderstatuscondition = new JSONObject();
        try {
            orderstatuscondition.put("orderpaymentstatus", "Pending");
            orderstatuscondition.put("penalty", penaltycondition);
            orderstatuscondition.put("custId", custid);
            // JSONObject.NULL writes a JSON null, so only orders with no trip id match; putting a
            // plain Java null would remove the key instead.
            orderstatuscondition.put("tripId", JSONObject.NULL);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONArray array = new JSONArray();
        array.put(orderstatuscondition);

        // The finished filter reads
        // {"where":{"and":[{"orderpaymentstatus":"Pending","penalty":{"gt":0},"custId":...,"tripId":null}]}}.
        JSONObject where = new JSONObject();
        try {
            where.put("and", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        progressDialog.setMessage("Getting your fine and penalty...");
        progressDialog.show();
        JSONObject filterobj = new JSONObject();
        try {
            filterobj.put("where", where);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This unencoded URL is built only for the log line below.
        String url = Config.API + "orders/findOne?filter=" + filterobj.toString();
        Log.e(TAG, "checkpendingOrder" + url);

        try {
            // The filter is URL-encoded so its braces, quotes and colons travel as one query
            // parameter; if encoding fails, the unencoded URL built above is sent.
            url = Config.API + "orders/findOne?filter=" + URLEncoder.encode(filterobj.toString(), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Log.i(TAG, "checkpendingOrder :" + url);

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        Log.i(TAG, "checkpendingpenalty response" + response);
                        try {
                            JSONObject orderitem = new JSONObject(response);
                            // Only a response with a non-null id continues to the penalty details;
                            // otherwise the screen keeps its initial layout with the progress
                            // dialog closed.
                            if (orderitem.has("id"))
                                if (!orderitem.isNull("id")) {
                                    orderid = orderitem.getString("id");
                                    checkpendingpenalty();
                                }
                        } catch (JSONException e) {
                            showWrongmsg(getString(R.string.wrongmsg));
                            Log.i(TAG, "checkpendingOrder JSONException" + e.getMessage());
                            progressDialog.dismiss();
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i(TAG, "checkpendingOrder err " + error.getMessage());
                String msg = error.getMessage();
                // An error without a message still moves on to the penalty lookup, using whatever
                // orderid currently holds, which is "0" on first load.
                if (msg == null) {
                    checkpendingpenalty();
                } else {
                    // Known Volley error classes are mapped to friendly strings; any other error
                    // keeps its raw message.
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
                progressDialog.dismiss();
            }
        });
        // Uses the application-wide queue held by GlobalMainClass, so every request from this
        // screen shares one queue.
        RequestQueue requestQueue = ((GlobalMainClass) context.getApplicationContext()).getRequestQueue();
        requestQueue.add(stringRequest);
    }

    /**
     * Fetches the itemised penalty detail for custid and orderid, fills the penalty rows and the
     * total, and switches the buttons to the payment state when there are items.
     */
    private void checkpendingpenalty() {
        // Clears rows from any earlier load, so a reload after a failed payment does not duplicate
        // them.
        finepenaltylayout.removeAllViews();
        //create the where condition
        JSONObject penaltycondition = new JSONObject();
        try {
            penaltycondition.put("paymentstatus", "Unpaid");
            penaltycondition.put("status", "Activated");
            penaltycondition.put("custId", custid);
            penaltycondition.put("ordersId", JSONObject.NULL);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONArray array = new JSONArray();
        array.put(penaltycondition);

        JSONObject where = new JSONObject();
        try {
            where.put("and", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        progressDialog.setMessage("Getting your fine and penalty...");
        progressDialog.show();

        JSONObject filterobj = new JSONObject();
        try {
            filterobj.put("where", where);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Customer and order travel in the path; for custid "12" and orderid "abc" the URL ends in
        // getPenaltydetailview/12/abc.
        String url = Config.API + "trippenalties/getPenaltydetailview/" + custid+"/"+orderid;
        Log.e(TAG, "checkpendingpenalty"+ url);
        Log.i(TAG, "checkpendingpenalty :" + url);

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        Log.i(TAG, "checkpendingpenalty response" + response);
                        JSONArray responseArray;
                        JSONObject resobj;
                        try {
                            resobj= new JSONObject(response);
                            // The top-level id, amount and orderno replace the stored order values
                            // only when present and non-null; absent fields keep their earlier
                            // values.
                            if (resobj.has("id"))
                                if (!resobj.isNull("id"))
                                    orderid = resobj.getString("id");

                            if (resobj.has("amount"))
                                if (!resobj.isNull("amount"))
                                    order_amt = resobj.getString("amount");
                            if (resobj.has("orderno"))
                                if (!resobj.isNull("orderno"))
                                    order_no = resobj.getString("orderno");
                            if (resobj.has("trippenalty"))
                                if (!resobj.isNull("trippenalty")) {
                                    responseArray = resobj.getJSONArray("trippenalty");
                                    // An empty trippenalty list leaves nothing to show, so only
                                    // the error message appears and the summary layout stays
                                    // hidden.
                                    if (responseArray.length() == 0) {
                                        showWrongmsg(getString(R.string.wrongmsg));
                                    } else {
                                        // With items present, the pay button replaces OK and the
                                        // invoice card is hidden until payment completes.
                                        btnnext.setVisibility(View.VISIBLE);
                                        btnok.setVisibility(View.GONE);
                                        invoice_view.setVisibility(View.GONE);
                                        for (int i = 0; i < responseArray.length(); i++) {
                                            JSONObject resitem = responseArray.getJSONObject(i);
                                            String id = "";
                                            String title = "";
                                            // Defaults used when an item lacks the field: an empty
                                            // title and amount "0".
                                            String amt = "0";
                                            // Items whose status is missing or not "Activated" are
                                            // skipped, so there can be fewer rows than array
                                            // entries.
                                            if (resitem.has("status"))
                                                if (!resitem.isNull("status"))
                                                    if (resitem.getString("status").equals("Activated")) {
                                                        if (resitem.has("id"))
                                                            if (!resitem.isNull("id"))
                                                                id = resitem.getString("id");
                                                        if (resitem.has("title"))
                                                            if (!resitem.isNull("title"))
                                                                title = resitem.getString("title");

                                                        if (resitem.has("amount"))
                                                            if (!resitem.isNull("amount"))
                                                                amt = resitem.getString("amount");
                                                        // Inflated without a parent because addView attaches
                                                        // it below. Each row shows the title, then the Rs
                                                        // string, a space and the amount, so an amount of
                                                        // "150" shows the Rs string followed by " 150".
                                                        @SuppressLint("InflateParams") View penaltyitemview = LayoutInflater.from(TripPenaltyView.this).inflate(R.layout.penaltyitem, null);
                                                        TextView trppenalitemtxt = (TextView) penaltyitemview.findViewById(R.id.penaltyitemtxt);
                                                        TextView trppenalitemamt = (TextView) penaltyitemview.findViewById(R.id.penaltyitemamt);
                                                        trppenalitemtxt.setText(title);
                                                        trppenalitemamt.setText(getString(R.string.Rs) + " " + amt);
                                                        finepenaltylayout.addView(penaltyitemview);
                                                    }
                                        }
                                        // The whole summary layout becomes visible only after the
                                        // rows have been added.
                                        trippenaltyviewlayout.setVisibility(View.VISIBLE);
                                    }
                                    // The total shows "-" unless the response carries a non-null
                                    // amount; this step runs even when the list is empty.
                                    order_amttxt.setText("-");
                                    if (resobj.has("amount"))
                                        if (!resobj.isNull("amount")) {
                                            order_amttxt.setText(getString(R.string.Rs) +" "+resobj.getString("amount"));
                                        }
                                }
                        } catch (JSONException e) {
                            // A JSON error part-way through leaves any rows already added in place
                            // and shows the generic message.
                            showWrongmsg(getString(R.string.wrongmsg));
                            Log.i(TAG, "CheckPendingTrip JSONException" + e.getMessage());
                            progressDialog.dismiss();
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i(TAG, "checkpendingpenalty err " + error.getMessage());
                String msg = error.getMessage();
                // Uses the same error-to-message mapping as checkpendingOrder, but here every
                // error is shown, including one whose message is null.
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
        RequestQueue requestQueue = ((GlobalMainClass) context.getApplicationContext()).getRequestQueue();
        requestQueue.add(stringRequest);
    }
    @Override
    public void onBackPressed() {
        // An open drawer is closed first, so Back does not leave the screen while the drawer is
        // showing.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // When this activity is the only one in its task, Back opens the home page instead of
            // closing the app.
            if (isTaskRoot()) {
                Intent intent = new Intent(TripPenaltyView.this, HomePage4.class);
                startActivity(intent);
            } else {
                super.onBackPressed();
                // Not task root
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home_page4, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the notification action is handled here; other items get the default handling.
        if (id == R.id.action_notification) {
            Intent intent = new Intent(TripPenaltyView.this, NotificationList.class);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Each drawer entry opens its own screen; the FAQ, terms and contact entries open a web
        // page through a browser chooser.
        if (id == R.id.nav_home) {
            Intent intent = new Intent(TripPenaltyView.this, HomePage4.class);
            startActivity(intent);
        } else if (id == R.id.nav_trips) {
            Intent intent = new Intent(TripPenaltyView.this, TripList.class);
            startActivity(intent);
        } else if (id == R.id.nav_profile) {
            Intent intent = new Intent(TripPenaltyView.this, Profile.class);
            startActivity(intent);
        } else if (id == R.id.nav_rsa) {
            Intent intent = new Intent(TripPenaltyView.this, RSAList.class);
            startActivity(intent);
        }  else if (id == R.id.nav_faq) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://rider.example/faqs/"));
                // A missing browser raises ActivityNotFoundException, which is caught below and
                // reported with a toast.
                startActivity(Intent.createChooser(intent, "Choose browser"));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(getApplicationContext(), "No application can handle this request. Please install a webbrowser",
                        Toast.LENGTH_LONG).show();
                ex.printStackTrace();
            }
        } else if (id == R.id.nav_termsnew) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://rider.example/rider-agreement/"));
                startActivity(Intent.createChooser(intent, "Choose browser"));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(getApplicationContext(), "No application can handle this request. Please install a webbrowser",
                        Toast.LENGTH_LONG).show();
                ex.printStackTrace();
            }
        } else if (id == R.id.nav_contactus) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://rider.example/contact-us/"));
                startActivity(Intent.createChooser(intent, "Choose browser"));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(getApplicationContext(), "No application can handle this request. Please install a webbrowser",
                        Toast.LENGTH_LONG).show();
                ex.printStackTrace();
            }
        } else if (id == R.id.nav_referral) {
            Intent intent = new Intent(TripPenaltyView.this, ReferralCode.class);
            startActivity(intent);
        } else if (id == R.id.nav_notification) {
            Intent intent = new Intent(TripPenaltyView.this, NotificationList.class);
            startActivity(intent);
        } else if (id == R.id.nav_rate) {
            Intent browserintent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://bit.ly/2H0OrXg"));
            startActivity(browserintent);
        } else if (id == R.id.nav_logout) {
            session.logoutUser();
        }else if (id == R.id.nav_penalty) {
            Intent intent = new Intent(TripPenaltyView.this, PenaltyList.class);
            startActivity(intent);
        }
        // The drawer closes after any selection, including one that starts no screen; returning
        // true marks the item as selected.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Shows msg in a red Snackbar that stays until the user taps OK; the empty listener is enough
     * because tapping a Snackbar action dismisses it.
     */
    public void showWrongmsg(String msg) {
        Snackbar snackbar = Snackbar.make(findViewById(R.id.trippenaltyviewlayout), msg, Snackbar.LENGTH_INDEFINITE)
                .setAction("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                }).setActionTextColor(getResources().getColor(android.R.color.holo_blue_dark));
        View subview = snackbar.getView();
        subview.setBackgroundColor(getResources().getColor(android.R.color.holo_red_light));
        snackbar.show();
    }

    /**
     * Shows a modal message that the user can close only with OK; used after the invoice mail has
     * been sent.
     */
    public void showInfoAlert(String infomsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog);
        builder.setMessage(infomsg)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 444 is the request code used when the pay button starts PaymentOptions.
        if (requestCode == 444) {
            if (resultCode == RESULT_OK) {
                // PaymentOptions reports success with successflag 1; a missing extra reads as 0
                // and counts as a failure.
                if (Integer.valueOf(data.getIntExtra("successflag", 0)) == 1) {
                    // On success the status turns to a green "Paid", and OK replaces the pay
                    // button so the user leaves the screen with OK.
                    order_paymenttxt.setText("Paid");
                    order_paymenttxt.setTextColor(ContextCompat.getColor(context, R.color.green_bar));
                    btnnext.setVisibility(View.GONE);
                    btnok.setVisibility(View.VISIBLE);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Payment Successful");
                    builder.setCancelable(false);
                    builder.setIcon(R.drawable.greenchk);
                    // The invoice mail is sent only after the user confirms the success dialog.
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            sendinvoiceflag = "1";
                            sendInvoiceemail(cuseremailid);
                        }
                    });
                    builder.create().show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.paymentfailed));
                    builder.setIcon(R.drawable.block_helper_gray);
                    builder.setCancelable(false);
                    // The button is added to the already-created dialog; its click reloads the
                    // pending order so the screen reflects the server's state.
                    final AlertDialog dialog = builder.create();
                    dialog.setButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int arg1) {
                            checkpendingOrder();
                        }
                    });
                    dialog.show();
                }
            }
            // A cancelled payment gets the same failure dialog and reload as a reported failure.
            if (resultCode == RESULT_CANCELED) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Payment Failed");
                builder.setIcon(R.drawable.block_helper_gray);
                builder.setCancelable(false);
                final AlertDialog dialog = builder.create();
                dialog.setButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int arg1) {
                        checkpendingOrder();
                    }
                });
                dialog.show();
            }
        }
    }
    /**
     * Asks the server, with a PATCH, to mail the invoice for tripid to the given address, sending
     * email and ordersId as form parameters.
     */
    public void sendInvoiceemail(String email) {
        progressDialog.setMessage("Sending invoice...");
        progressDialog.show();
        // Copied to a final local so the listener and getParams can both read it.
        final String invemailid = email;
        String url = Config.API + "trips/sendMail/" + tripid;

        Log.i(TAG, "sendInvoiceemail " + url);
        StringRequest stringRequest = new StringRequest(Request.Method.PATCH, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i(TAG, "RES " + response);
                        progressDialog.dismiss();
                        // The confirmation names the address the invoice was sent to.
                        showInfoAlert(getString(R.string.tripinvoicesent) +" "+invemailid);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i(TAG, " err " + error.getMessage());
                progressDialog.dismiss();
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
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> parrms = new HashMap<>();
                parrms.put("email", invemailid);
                parrms.put("ordersId", orderid);

                Log.i(TAG, " param " + parrms);
                return parrms;
            }
        };
        // Queued on the shared application queue, like the other requests.
        RequestQueue requestQueue = ((GlobalMainClass) context.getApplicationContext()).getRequestQueue();
        requestQueue.add(stringRequest);
    }
}
