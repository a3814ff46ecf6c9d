/*
 * Runs the bike pickup screen, where the customer proves they are at an assigned bike by scanning
 * or typing its QR code before a trip is opened. At start it reads the bike, bay and assignment
 * ids from the launching intent and loads the bike's brand and model for display. A scanned or
 * typed code goes to checkQRcode, which asks the server for a bike matching both the id and the
 * code with a GPS device number set; only then does createTrip post a new trip and
 * startTripdashboard hand over to the trip screen. A one-minute inactivity timer, restarted on
 * resume, pause and failed scans and stopped on a scan, submit or destroy, releases the bike
 * assignment in the background if nothing happens. Back, once confirmed, releases the assignment
 * at once through makeBikeAvailable.
 */
package torlevio.com.ntpc02.Whee;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.vision.barcode.Barcode;

import customfonts.MyTextView_Roboto_Regular;

import info.androidhive.barcode.BarcodeReader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import torlevio.com.ntpc02.Whee.ActivityDrawer.TripDashboardnew;

/**
 * Acts as the BarcodeReader fragment's listener, so scans arrive through onScanned and the other
 * callbacks below.
 */
public class ScanBikeQR extends AppCompatActivity implements  BarcodeReader.BarcodeReaderListener{

    /**
     * Activity context used for dialogs, inflation and reaching the application's shared request
     * queue.
     */
    final Context context = this;
    private static final String TAG = "ebikerentalcall";
    /**
     * Application object holding the assigned bike and bay ids, which are cleared whenever the
     * screen releases the bike or starts a trip.
     */
    GlobalMainClass globalVariable;
    SessionManager session;
    /**
     * One shared spinner reused by every request; each request sets its own message and shows it,
     * and each callback path dismisses it.
     */
    ProgressDialog progressDialog;

    /**
     * Coupon sent with the trip; it stays empty with value "0" unless checkforfirstride's
     * callbacks change it.
     */
    String couponcode = "";
    String couponcodeval = "0";
    FloatingActionButton qrfab;
    TextView bikename;

    BarcodeReader barcodeReader;
    /**
     * Read from the intent and only passed on to the trip dashboard.
     */
    Boolean firsttrip = false;

    /**
     * Same object as context, used to post scan results onto the UI thread.
     */
    protected ScanBikeQR maincontext = this;
    /**
     * Ids come from the intent as strings and are sent unchanged in URLs and form parameters; "0"
     * is what they hold when there are no extras.
     */
    String bikeid = "0";
    String bayid = "0";
    String bname = "";

    MyTextView_Roboto_Regular brandname,modelname;
    String custid = "0";
    String assignid = "0";
    String customerId = "0";
    /**
     * At most one pending release timer exists; starttimer cancels the old one before making a new
     * one, and stoptimer clears it.
     */
    private Timer inactivetimer;
    /**
     * GPS device number taken from the matched bike in checkQRcode; a trip is created only when it
     * is non-empty.
     */
    String devicePhoneno = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.testscan);
        // Fixed to portrait so the camera view and layout are not recreated by rotation mid-scan.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Lifts StrictMode's main-thread checks, so disk or network access on the UI thread is not
        // flagged.
        android.os.StrictMode.ThreadPolicy policy = new android.os.StrictMode.ThreadPolicy.Builder().permitAll().build();
        android.os.StrictMode.setThreadPolicy(policy);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Loading...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        globalVariable = (GlobalMainClass) context.getApplicationContext();
        bikename = (TextView)findViewById(R.id.bikename);

        modelname = (MyTextView_Roboto_Regular)findViewById(R.id.modelname);
        brandname = (MyTextView_Roboto_Regular)findViewById(R.id.brandname);
        qrfab = (FloatingActionButton)findViewById(R.id.qrfab);
        Bundle extras = getIntent().getExtras();
        // With no extras all ids fall back to "0"; with extras, any missing key comes back as null
        // from the Bundle.
        if (extras == null) {
            bikeid = "0";
            bayid = "0";
            assignid = "0";
            bname = "";
            firsttrip = false;

        } else {
            // These values must be set before getBikeinfo runs at the end of onCreate, since it
            // builds its URL from bikeid.
            bikeid = extras.getString("bikeid");
            bayid = extras.getString("bayid");
            assignid = extras.getString("assignid");
            bname = extras.getString("bikename");
            firsttrip = extras.getBoolean("firsttrip");
        }

        // A null name hides the label entirely; getBikeinfo can still fill it later if the server
        // returns a bikename.
        if(bname!=null){
            bikename.setText("BIKE NO. - "+bname);
        }else{
            bikename.setText("");
            bikename.setVisibility(View.GONE);
        }
        // Session class instance
        session = new SessionManager(getApplicationContext());
        // userId is sent as custId in every request; customerid is sent only when releasing the
        // bike.
        HashMap<String, String> user = session.getUserDetails();
        custid = user.get("userId");
        customerId = user.get("customerid");

        qrfab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                promptqrcode();
            }
        });

        // The scanner fragment is declared in the layout; this reference is used to pause, resume
        // and beep.
        barcodeReader = (BarcodeReader) getSupportFragmentManager().findFragmentById(R.id.barcode_scanner);
        getBikeinfo();
    }

    /**
     * Asks whether the customer already has a trip with the FIRSTRIDE coupon, via a findOne query
     * whose filter is {"where":{"and":[{"custId":…,"couponcode":"FIRSTRIDE"}]}}. A successful
     * reply clears couponcode; any error response instead sets couponcode to FIRSTRIDE and its
     * value to "15", which createTrip then sends with the trip.
     */
    private void checkforfirstride() {
        JSONObject whereparams = new JSONObject();
        try {
            whereparams.put("custId", custid);
            whereparams.put("couponcode", "FIRSTRIDE");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONArray jsonarray = new JSONArray();
        jsonarray.put(whereparams);

        JSONObject andcond = new JSONObject();
        try {
            andcond.put("and", jsonarray);

        } catch (JSONException e) {
            e.printStackTrace();
        }


        JSONObject myfilter = new JSONObject();
        try {
            myfilter.put("where", andcond);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The raw filter is the fallback URL if UTF-8 encoding throws; since UTF-8 is always
        // available, the encoded form below is the one used.
        String rooturl = Config.API + "trips/findOne" + "?filter=" + myfilter.toString();

        try {

            rooturl = Config.API + "trips/findOne" + "?filter=" + URLEncoder.encode(myfilter.toString(), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


        Log.i(TAG, "checkforfirstride " + rooturl);
        // Volley delivers both callbacks on the main thread, so they can set the coupon fields
        // without locking.
        StringRequest strreq = new StringRequest(Request.Method.GET, rooturl,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        couponcode = "";
                        Log.i(TAG, "checkforfirstride res " + response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i(TAG, "checkforfirstride err" + error.getMessage());
                couponcode = "FIRSTRIDE";
                couponcodeval = "15";
            }
        });
        RequestQueue requestQueue = ((GlobalMainClass) context.getApplicationContext()).getRequestQueue();
        requestQueue.add(strreq);
    }
    /**
     * Loads the bike record with its brand included, as GET
     * bikes/{bikeid}?filter={"include":["brand"]}, and fills the name, model and brand labels.
     * Each label is set only when its field is present and not null, so missing data leaves the
     * layout text as it was. The spinner is dismissed on every path, and failures show the red
     * snackbar.
     */
    private void getBikeinfo() {
        progressDialog.setMessage("Getting bike details...");
        progressDialog.show();

        JSONArray includearray = new JSONArray();
        includearray.put("brand");

        JSONObject myfilter = new JSONObject();
        try {
            myfilter.put("include", includearray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String rooturl = Config.API + "bikes" +"/"+bikeid  + "?filter=" + myfilter.toString();

        try {
            // The filter JSON is URL-encoded because its braces and quotes cannot appear raw in a
            // query string.
            rooturl = Config.API + "bikes" +"/"+bikeid  + "?filter=" + URLEncoder.encode(myfilter.toString(), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


        Log.i(TAG, "getBikeinfo " + rooturl);
        StringRequest strreq = new StringRequest(Request.Method.GET, rooturl,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.i(TAG, "getBikeinfo res" + response);
                        try {
                            // The endpoint returns a single object, not an array, because the id
                            // is in the path.
                            JSONObject bikeobj= new JSONObject(response);
                            if(bikeobj.has("bikename")&&!bikeobj.isNull("bikename")) {
                                bikename.setText("BIKE NO. - "+bikeobj.getString("bikename"));
                            }

                            if(bikeobj.has("model")&&!bikeobj.isNull("model")) {
                                modelname.setText(bikeobj.getString("model"));
                            }

                            if(bikeobj.has("brand")&&!bikeobj.isNull("brand")) {

                                // brand is an embedded object from the include; its name goes to
                                // the brand label.
                                JSONObject brandobj = bikeobj.getJSONObject("brand");
                                if(brandobj.has("name")&&!brandobj.isNull("name")) {
                                    brandname.setText(brandobj.getString("name"));
                                }
                            }


                            progressDialog.dismiss();
                        } catch (JSONException e) {
                            showWrongmsg(getString(R.string.wrongmsg));
                            progressDialog.dismiss();
                            e.printStackTrace();

                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i(TAG, "getBikeinfo err " + error.getMessage());
                // Falls back to Volley's own message and swaps in a string resource for each known
                // error type; the first matching instanceof wins, so subclass checks placed after
                // their parents would never be reached.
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
                showWrongmsg(message);
                progressDialog.dismiss();
            }
        });
        RequestQueue requestQueue = ((GlobalMainClass) context.getApplicationContext()).getRequestQueue();
        requestQueue.add(strreq);
    }

    /**
     * Lets the user type the bike's code when the camera can't read it. The camera is paused while
     * the dialog is open; Cancel resumes it. Submit trims the text and, if it is non-blank, stops
     * the release timer and checks the code. Blank input only closes the dialog, and scanning is
     * resumed only through Cancel.
     */
    public void promptqrcode() {
        barcodeReader.pauseScanning();
        LayoutInflater li = LayoutInflater.from(context);
        View promptsView = li.inflate(R.layout.promptsqr, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                context);
        alertDialogBuilder.setView(promptsView);
        final EditText userInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);

        // Not cancelable, so the user must pick Submit or Cancel, and the resume on Cancel always
        // runs.
        alertDialogBuilder.setCancelable(false)
                .setPositiveButton("Submit", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (!userInput.getText().toString().trim().equals("")) {
                            String qrcode = userInput.getText().toString().trim();
                            stoptimer("onSubmit");
                            checkQRcode(qrcode);
                        }
                    }
                })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                barcodeReader.resumeScanning();
                                dialog.cancel();
                            }
                        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Back never closes the screen directly: it asks for confirmation, and only Yes releases the
     * assignment through makeBikeAvailable, which finishes the activity once the server confirms.
     * No dismisses the dialog and leaves the screen as it is.
     */
    @Override
    public void onBackPressed()
    {
            new android.app.AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Whee")
                    .setMessage("Are you sure you want to cancel the ride?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                                makeBikeAvailable();

                        }
                    })
                    .setNegativeButton("No", null)
                    .show();

    }

    /**
     * Verifies that the code belongs to this bike by querying bikes with
     * {"where":{"and":[{"id":bikeid,"qrcode":code}]},"include":["gpsdevice"]}. An empty array
     * means a wrong code. A match continues to createTrip only if its gpsdevice has a non-empty
     * mobileno; otherwise an alert is shown. The spinner stays up into createTrip, whose callbacks
     * dismiss it. Every failure path either resumes scanning directly or through the alert's OK
     * button.
     */
    public void checkQRcode(final String qrcode) {
        Log.i(TAG, "Matching the qr code with bike...");
        progressDialog.setMessage("Matching the qr code with bike...");
        progressDialog.show();
        JSONObject whereparams = new JSONObject();
        try {
            whereparams.put("id", bikeid);
            whereparams.put("qrcode", qrcode);


        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONArray jsonarray = new JSONArray();
        jsonarray.put(whereparams);

        JSONObject andcond = new JSONObject();
        try {
            andcond.put("and", jsonarray);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONArray includearray = new JSONArray();
        includearray.put("gpsdevice");

        JSONObject myfilter = new JSONObject();
        try {
            myfilter.put("where", andcond);
            myfilter.put("include", includearray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String rooturl = Config.API + "bikes"  + "?filter=" + myfilter.toString();
        try {
             rooturl = Config.API + "bikes"  + "?filter=" + URLEncoder.encode(myfilter.toString(), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


        Log.i(TAG, "checkQRcode " + rooturl);
        StringRequest strreq = new StringRequest(Request.Method.GET, rooturl,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.i(TAG, "checkQRcode res " + response);
                        try {
                            JSONArray bikearray = new JSONArray(response);
                            // No bike matched both id and code; showInfoAlert also restarts the
                            // release timer, and its OK button resumes scanning.
                            if(bikearray.length()==0){
                                showInfoAlert(getString(R.string.wrongQR),getString(R.string.title_qrerror));
                                progressDialog.dismiss();
                            }else {
                                // Only the first match is used; an id filter can match at most one
                                // bike.
                                JSONObject bikeobj = bikearray.getJSONObject(0);
                                if (bikeobj.has("gpsdevice") && !bikeobj.isNull("gpsdevice")) {

                                    JSONObject gpsobj = bikeobj.getJSONObject("gpsdevice");
                                    if (gpsobj.has("mobileno") && !gpsobj.isNull("mobileno")) {

                                        devicePhoneno = gpsobj.getString("mobileno");
                                    }
                                    // devicePhoneno is a field and keeps any value from an earlier
                                    // scan; an empty value means there is no device number to
                                    // reach, so no trip is opened.
                                    if (!devicePhoneno.equals("")) {

                                        createTrip(bikeobj);
                                    } else {
                                        progressDialog.dismiss();
                                        showInfoAlert(getString(R.string.nodevicetobike), getString(R.string.iot_error));
                                    }

                                } else {
                                    progressDialog.dismiss();
                                    showInfoAlert(getString(R.string.nodevicetobike), getString(R.string.iot_error));
                                }
                            }
                        } catch (JSONException e) {
                            // Unparseable replies resume scanning right away so the user can try
                            // again.
                            barcodeReader.resumeScanning();
                             showWrongmsg(getString(R.string.wrongmsg));
                            e.printStackTrace();
                            progressDialog.dismiss();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Transport errors dismiss the spinner and resume scanning before the message is
                // worked out.
                progressDialog.dismiss();
                barcodeReader.resumeScanning();
                Log.i(TAG, "checkQRcode err " + error.getMessage());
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
                showWrongmsg(message);
            }
        });
        RequestQueue requestQueue = ((GlobalMainClass) context.getApplicationContext()).getRequestQueue();
        requestQueue.add(strreq);
    }

    /**
     * Shows msg in a red snackbar that stays until its OK action is tapped; the action's empty
     * listener is enough, because tapping a Snackbar action dismisses it.
     */
    public void showWrongmsg(String msg) {
        Snackbar snackbar = Snackbar
                .make(findViewById(R.id.qrlayout), msg, Snackbar.LENGTH_INDEFINITE)
                .setAction("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                })
                .setActionTextColor(getResources().getColor(android.R.color.holo_blue_dark));

        View sbarview = snackbar.getView();
        sbarview.setBackgroundColor(getResources().getColor(android.R.color.holo_red_light));
        snackbar.show();
    }

    /**
     * Posts a new trip to trips/TripStart and opens the dashboard when the reply carries an id.
     * Start time is the current time in the Asia/Calcutta zone plus one minute: a clock reading
     * 10:29:30 there is sent as 10:30:30. The same "yyyy-MM-dd HH:mm:ss" string goes as both
     * startdate and starttime. Every failure path resumes scanning, dismisses the spinner and
     * shows the red snackbar.
     */
    private void createTrip (final JSONObject bikeobj ) {
        Calendar mydate = Calendar.getInstance();
        Log.d("Time zone: ", "" + mydate.getTimeZone().getDisplayName());
        mydate.setTimeZone(TimeZone.getTimeZone("Asia/Calcutta"));
        TimeZone tzAndroid = mydate.getTimeZone();
        // The one-minute shift is applied before formatting, so the date part rolls over too when
        // the time is within a minute of midnight.
        mydate.add(Calendar.MINUTE, 1);
        Date d = mydate.getTime();

        SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd");
        // All formatters share the calendar's zone; without it they would format in the device's
        // default zone.
        format1.setTimeZone(tzAndroid);

        SimpleDateFormat time1 = new SimpleDateFormat("HH:mm:ss");
        time1.setTimeZone(tzAndroid);

        SimpleDateFormat datett = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        datett.setTimeZone(tzAndroid);

        final String datestr = format1.format(d);
        final String timestr = time1.format(d);
        final String datetimeval = datett.format(d);

        // Three letters plus seven digits, for example "QXB0004217".
        final String tripnum = generateTripnum(3);

        Log.i(TAG, "createTrip "  + Config.API + "trips/TripStart");

        StringRequest strreq = new StringRequest(Request.Method.POST, Config.API + "trips/TripStart",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        Log.i(TAG, "createTrip res " + response);
                        try {
                            // The outer catch handles a reply that is not a JSON object; the inner
                            // one handles errors while reading the id.
                            JSONObject tripobj = new JSONObject(response);
                            try {
                                // A reply without an id is treated as a failed start, even if the
                                // HTTP status was a success.
                                if(tripobj.has("id")) {
                                    startTripdashboard(tripobj.getString("id"));
                                }else{
                                    barcodeReader.resumeScanning();
                                    showWrongmsg(getString(R.string.wrongmsg));
                                    progressDialog.dismiss();
                                }
                            } catch (JSONException e) {
                                barcodeReader.resumeScanning();
                                showWrongmsg(getString(R.string.wrongmsg));
                                e.printStackTrace();
                                progressDialog.dismiss();
                            }
                        } catch (JSONException e) {
                            showWrongmsg(getString(R.string.wrongmsg));
                            e.printStackTrace();
                            barcodeReader.resumeScanning();
                            progressDialog.dismiss();
                        }


                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        barcodeReader.resumeScanning();
                        progressDialog.dismiss();
                        Log.i(TAG, "createTrip err " + error.getMessage());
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
                        showWrongmsg(message);
                    }
                }) {
            //adding parameters to send
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("pickupstandId", bayid);
                params.put("startdate", datetimeval);
                params.put("starttime", datetimeval);
                params.put("bikeId", bikeid);
                params.put("custId", custid);
                params.put("tripnumber", tripnum);
                params.put("tripstatus", "On Going");
                params.put("paymentstatus", "");
                params.put("ignitionstatus", "");
                params.put("couponcode", couponcode);
                params.put("couponcodevalue", couponcodeval);
                Log.i(TAG,params.toString());

                return params;
            }

        };
        // These log lines print fixed text; the policy actually used is built below.
        Log.i(TAG, "DEFAULT_TIMEOUT_MS:  2500");
        Log.i(TAG, "DEFAULT_MAX_RETRIES:  1");
        Log.i(TAG, "DEFAULT_BACKOFF_MULT:  1.0");

        int socketTimeout = DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;
        // no retries: a repeated POST could start the trip twice
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        strreq.setRetryPolicy(policy);
        //adding the string request to request queue
        RequestQueue requestQueue = ((GlobalMainClass) context.getApplicationContext()).getRequestQueue();
        requestQueue.add(strreq);
    }

    /**
     * Releases the bike assignment when the user confirms cancelling. It posts to
     * bikeassignhistories/updateBikeAssignment/{assignid} with tripassignstatus "0", checkstatus
     * "1" and a cancellation comment. Only a reply whose count is above 0 counts as success: that
     * path clears the global assigned bike and bay, pauses the camera and finishes the screen.
     * Anything else keeps the user here with scanning resumed and an error snackbar.
     */
    public void makeBikeAvailable() {
        progressDialog.setMessage("Cancelling the ride...");
        progressDialog.show();
        JSONObject jsonparams = new JSONObject();
        try {
            jsonparams.put("tripassignstatus", "1");
            jsonparams.put("bikeid", bikeid);
            jsonparams.put("bikestandid", bayid);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        String finalurl = Config.API + "bikeassignhistories/updateBikeAssignment" + "/" + assignid;
        Log.i(TAG, "makeBikeAvailable url " + finalurl);
        StringRequest strreq = new StringRequest(Request.Method.POST, finalurl,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                       Log.i(TAG, "makeBikeAvailable res " + response);
                        progressDialog.dismiss();
                        try {
                            JSONObject jres = new JSONObject(response);
                            // A reply such as {"count":1} passes; {"count":0} or a reply with no
                            // count falls to the error branch.
                            if (jres.has("count") && jres.getInt("count") > 0) {
                                globalVariable.setAssignbikeid("");
                                globalVariable.setAssignbayid("");
                                try {
                                    System.out.println("onBackPressed.");
                                    // The camera is paused before finish so it stops feeding scans
                                    // while the activity shuts down.
                                    barcodeReader.pauseScanning();
                                    finish();

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                barcodeReader.resumeScanning();
                                showWrongmsg(getString(R.string.wrongmsg));
                                Log.i(TAG, "assignBike count 0");

                            }
                        }catch (JSONException e) {
                            barcodeReader.resumeScanning();
                            Log.i(TAG, "assignBike JSONException 0"+e.getMessage());
                            showWrongmsg(getString(R.string.wrongmsg));
                            e.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        barcodeReader.resumeScanning();
                        Log.i(TAG, "makeBikeAvailable err " + error.getMessage());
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
                        showWrongmsg(message);
                    }
                }) {
            //adding parameters to send
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("comment", "Available because of cancelling the booking.");
                params.put("checkstatus", "1");
                params.put("tripassignstatus", "0");
                params.put("bikestandId", bayid);
                params.put("bikeId", bikeid);
                params.put("custId", custid);
                params.put("customerId", customerId);
                return params;
            }

        };
        //adding the string request to request queue
        RequestQueue requestQueue = ((GlobalMainClass) context.getApplicationContext()).getRequestQueue();
        requestQueue.add(strreq);
    }

    /**
     * Builds a trip number from length random capital letters followed by a zero-padded
     * seven-digit number from Config.RANDOM. nextInt(10000000) gives 0 to 9999999, and %07d pads
     * it, so 4217 becomes "0004217" and the result is always length + 7 characters, for example
     * "KZP0004217" when length is 3.
     */
    public static String generateTripnum(int length) {
        StringBuilder ranno = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            ranno.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(Config.RANDOM.nextInt("ABCDEFGHIJKLMNOPQRSTUVWXYZ".length())));
        }
        String randomnum = String.format("%07d", Config.RANDOM.nextInt(10000000));
        return ranno.toString() + randomnum;
    }

    /**
     * Sends a GET to an SMS gateway addressed to the device number devicephno. A successful reply
     * records ignition status "7" for the trip through updateIngitionstatus, which then opens the
     * dashboard. A failed reply dismisses the spinner and opens the dashboard directly, so either
     * outcome moves on to the trip.
     */
    private void IgnitionTrip(String flockid, String fkey, String slockid, String devicephno, JSONObject bikeobj, String tripid) {


        // Copied to a final local so the anonymous listeners can read it.
        final String finaltripid = tripid;
        final String url =  "https://2factor.in/API/R1/?module=TRANS_SMS&apikey=YOUR_2FACTOR_API_KEY&to="+devicephno+"&from=TSTLCK&templatename=lock&var1=20";
        Log.i(TAG, "IgnitionTrip " + url);

        StringRequest strreq = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.i(TAG, "IgnitionTrip res" + response);
                        updateIngitionstatus(finaltripid,"7");
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i(TAG, "IgnitionTrip " + error.getMessage());
                progressDialog.dismiss();
                startTripdashboard(finaltripid);
            }
        });
        RequestQueue requestQueue = ((GlobalMainClass) context.getApplicationContext()).getRequestQueue();
        requestQueue.add(strreq);
    }

    /**
     * Posts ignitionstatus to trips/updateIgnitionStatus/{tripid} together with the bike and stand
     * ids and an empty comment. Both success and failure open the dashboard, so a failed status
     * update never blocks the trip.
     */
    private void updateIngitionstatus(String tripid,String docstatus) {
        final String finaltrupid = tripid;
        final String finaldocstatus = docstatus;

        JSONObject jsonparams = new JSONObject();
        try {
            jsonparams.put("id", tripid);


        } catch (JSONException e) {
            e.printStackTrace();
        }
        String finalurl = Config.API + "trips/updateIgnitionStatus" + "/" + tripid;

        Log.i(TAG, "updateIngitionstatus url " + finalurl);
        StringRequest strreq = new StringRequest(Request.Method.POST, finalurl,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.i(TAG, "updateIngitionstatus res " + response);
                        startTripdashboard(finaltrupid);
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i(TAG, "updateIngitionstatus err" + error.getMessage());
                        startTripdashboard(finaltrupid);

                    }
                }) {
            //adding parameters to send
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("ignitionstatus", finaldocstatus);
                params.put("comment", "");
                params.put("bikestandId", bayid);
                params.put("bikeId", bikeid);
                Log.i(TAG, "ignitionstatus " + params);
                return params;
            }

        };
        //adding the string request to request queue
        RequestQueue requestQueue = ((GlobalMainClass) context.getApplicationContext()).getRequestQueue();
        requestQueue.add(strreq);
    }
    /**
     * Posts only ignitionstatus to trips/update, selecting the trip with a URL-encoded where
     * clause {"id":tripid} in the query string. Like updateIngitionstatus, it opens the dashboard
     * whatever the outcome.
     */
    private void updateIngitionstatusold(String tripid,String docstatus) {
        final String finaltrupid = tripid;
        final String finaldocstatus = docstatus;

        JSONObject whereparams = new JSONObject();
        try {
            whereparams.put("id", tripid);


        } catch (JSONException e) {
            e.printStackTrace();
        }
        String finalurl = Config.API + "trips/update" + "?where=" + whereparams.toString();
        Log.i(TAG,"********************************"+finalurl);
        try {
            finalurl = Config.API + "trips/update" + "?where=" + URLEncoder.encode(whereparams.toString(), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Log.i(TAG,"********************************"+finalurl);


        StringRequest strreq = new StringRequest(Request.Method.POST, finalurl,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.i(TAG,"********************************"+response);
                        startTripdashboard(finaltrupid);
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i(TAG,"********************************"+error.getMessage());
                        startTripdashboard(finaltrupid);

                    }
                }) {
            //adding parameters to send
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> params = new HashMap<String, String>();
                params.put("ignitionstatus", finaldocstatus);

                Log.i(TAG, "ignitionstatus " + params);
                return params;
            }

        };
        //adding the string request to request queue
        RequestQueue requestQueue = ((GlobalMainClass) context.getApplicationContext()).getRequestQueue();
        requestQueue.add(strreq);
    }

    /**
     * Hands off to the trip dashboard. It clears the global assignment, because the bike now
     * belongs to the trip, then passes the trip, bike and bay ids and the first-trip flag along.
     * finish removes this screen from the back stack. The onPause that follows restarts the
     * release timer, and the onDestroy after it cancels that timer again.
     */
    private void startTripdashboard(final String tripid) {
        globalVariable.setAssignbikeid("");
        globalVariable.setAssignbayid("");
        progressDialog.dismiss();
        Intent dashboardnew = new Intent(this, TripDashboardnew.class);
        dashboardnew.putExtra("tripid", tripid);
        dashboardnew.putExtra("bikeid", bikeid);
        dashboardnew.putExtra("bayid", bayid);
        dashboardnew.putExtra("firsttrip", firsttrip);
        startActivity(dashboardnew);
        finish();
    }

    /**
     * Called for a decoded code. It stops the release timer, beeps and pauses the camera so no
     * second scan arrives while this one is checked. The lookup is posted to the UI thread because
     * checkQRcode shows the progress dialog, whichever thread delivers the callback.
     */
    @Override
    public void onScanned(final Barcode barcodescan) {
        stoptimer("onScanned");
        Log.i(TAG, "onScanned");
        Log.i(TAG, String.valueOf(barcodescan));
        Log.i(TAG, String.valueOf(barcodescan.displayValue));
        // playing barcode reader beep sound
        barcodeReader.playBeep();
        barcodeReader.pauseScanning();
       maincontext.runOnUiThread(new Runnable() {
            public void run() {
                checkQRcode(String.valueOf(barcodescan.displayValue));
            }
        });
    }

    /**
     * Multi-code and bitmap results are only logged; only onScanned leads to a trip.
     */
    @Override
    public void onScannedMultiple(List<Barcode> list) {
        Log.i(TAG, "onScannedMultiple");
    }

    @Override
    public void onBitmapScanned(SparseArray<Barcode> sparseArray) {
        Log.i(TAG, "onBitmapScanned");
    }

    /**
     * Scan errors show a short toast and restart the one-minute release countdown.
     */
    @Override
    public void onScanError(String errorMessage) {
        Log.i(TAG, "onScanError");
        Toast.makeText(getApplicationContext(), "Error occurred while scanning " + errorMessage, Toast.LENGTH_SHORT).show();
        starttimer("onScanError");
    }

    /**
     * Only logged; the screen keeps its release timer, which still frees the bike after a minute.
     */
    @Override
    public void onCameraPermissionDenied() {
        Log.i(TAG, "onCameraPermissionDenied");
    }

    /**
     * Shows a non-cancelable alert for a wrong code or a bike without a device. Showing it
     * restarts the release timer, and OK resumes the camera and restarts the timer again, so the
     * minute counts from the last interaction.
     */
    public void showInfoAlert(String alertmsg,String title) {

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this,R.style.Theme_AppCompat_Light_Dialog);
        builder.setMessage(alertmsg)
                .setTitle(title)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        barcodeReader.resumeScanning();
                        starttimer("onInvalidScanOK");
                    }
                });
        android.app.AlertDialog alert11 = builder.create();
        alert11.show();
        starttimer("onInvalidScan");
    }

    /**
     * Starting the timer here means leaving the screen, for example by switching apps, still
     * releases the bike after a minute unless the user comes back and scans.
     */
    @Override
    protected void onPause() {
        super.onPause();
        starttimer("onPause");
    }

    /**
     * Cancels any pending release, so a finished activity's timer cannot fire after the screen is
     * gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stoptimer("onDestroy");
    }

    /**
     * Each resume gives a fresh full minute, because starttimer discards any earlier countdown.
     */
    @Override
    protected void onResume() {
        super.onResume();
        starttimer("onResume");
    }


    /**
     * Timer-driven release with the same endpoint and fields as makeBikeAvailable but a time-out
     * comment. It shows no spinner or messages. Any successful reply, whatever its count, clears
     * the global assignment and finishes the screen; errors are silently dropped, leaving the user
     * on this screen.
     */
    public void makeBikeAvailable_inbackground() {

        JSONObject jsonparams = new JSONObject();
        try {
            jsonparams.put("tripassignstatus", "1");
            jsonparams.put("bikeid", bikeid);
            jsonparams.put("bikestandid", bayid);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        String finalurl = Config.API + "bikeassignhistories/updateBikeAssignment" + "/" + assignid;
        Log.i(TAG, "url " + finalurl);
        // This is called from the Timer's thread, but Volley runs the listeners on the main
        // thread, so finish and the global setters run there.
        StringRequest strreq = new StringRequest(Request.Method.POST, finalurl,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.i(TAG, " res " + response);
                        globalVariable.setAssignbikeid("");
                        globalVariable.setAssignbayid("");
                        try {
                            System.out.println("onBackPressed.");
                            barcodeReader.pauseScanning();
                            finish();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }) {
            //adding parameters to send
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("comment", "Available because of QR code scanning timed out.");
                params.put("checkstatus", "1");
                params.put("tripassignstatus", "0");
                params.put("bikestandId", bayid);
                params.put("bikeId", bikeid);
                params.put("custId", custid);
                params.put("customerId", customerId);
                return params;
            }

        };
        //adding the string request to request queue
        RequestQueue requestQueue = ((GlobalMainClass) context.getApplicationContext()).getRequestQueue();
        requestQueue.add(strreq);
    }

    /**
     * Runs once on the Timer's background thread when the minute elapses, and only enqueues the
     * background release.
     */
    private class ReleaseBikeTimerTask extends TimerTask {

        @Override
        public void run() {

            Log.i(TAG,"back");
            makeBikeAvailable_inbackground();

        }
    }

    /**
     * Replaces any pending countdown with a new one-minute countdown. Calling it repeatedly never
     * stacks timers: each call cancels and discards the previous Timer, so only the last call's
     * minute can fire. type is used only in the log lines.
     */
    private void starttimer(String type) {
        if (inactivetimer != null) {
            inactivetimer.cancel();
            Log.i(TAG, "cancel timer "+type);
            inactivetimer = null;
        }
        inactivetimer = new Timer();
        Log.i(TAG, "Invoking back timer "+type);
        ReleaseBikeTimerTask releaseBikeTask = new ReleaseBikeTimerTask();
        // DateUtils.MINUTE_IN_MILLIS is 60000 ms; the task runs once and does not repeat.
        inactivetimer.schedule(releaseBikeTask, DateUtils.MINUTE_IN_MILLIS); //release the bike after 1 minute
    }

    /**
     * Safe to call with no timer pending; type is used only for logging.
     */
    private void stoptimer(String type) {
        if (inactivetimer != null) {
            inactivetimer.cancel();
            Log.i(TAG, "cancel timer "+type);
            inactivetimer = null;
        }
    }

    /**
     * Each time the window gains focus, the device settings are checked in a fixed order: airplane
     * mode must be off, then automatic time zone on, then automatic date and time on. Only the
     * first failing setting is prompted, so a device with airplane mode on and auto time off sees
     * only the airplane prompt; the next prompt appears when focus returns from Settings. Both SDK
     * branches check the same settings and differ only in logging.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        Log.i(TAG,"hasFocus "+hasFocus);
        if(hasFocus)
        {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Log.i(TAG, ">= 23");
                Log.i(TAG, "checkPermission ");
                if (checkairoplanemode()) {
                    if (checkautotimezone()) {
                        if (checkautodatetime()) {
                            Log.i(TAG, "inside if == ");
                        } else {
                            enable_auodatetime();
                        }
                    } else {
                        enable_timezone();
                    }
                } else {
                    disable_airoplanemode();
                }
            }else{
                Log.i(TAG, "< 23");
                if (checkairoplanemode()) {
                    if (checkautotimezone()) {
                        if (!checkautodatetime()) {
                            enable_auodatetime();
                        }
                    } else {
                        enable_timezone();
                    }
                } else {
                    disable_airoplanemode();
                }
            }
        }
    }

    /**
     * Returns true only when the global AUTO_TIME setting reads 1; a missing setting leaves 0 and
     * counts as off.
     */
    public boolean checkautodatetime() {

        int autotime = 0;
        try {
            autotime = Settings.Global.getInt(getContentResolver(), Settings.Global.AUTO_TIME);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        if (autotime == 1) {
            return true;
        }else{
            return false;
        }
    }

    /**
     * Returns true only when AUTO_TIME_ZONE reads 1; a missing setting counts as off.
     */
    public boolean checkautotimezone() {

        int autotimezone = 0;
        try {
            autotimezone = Settings.Global.getInt(getContentResolver(), Settings.Global.AUTO_TIME_ZONE);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        if (autotimezone == 1) {
            return true;
        }else{
            return false;
        }
    }

    /**
     * Returns true when airplane mode is off, inverted from the setting's value. The default of 1
     * means a missing setting is treated as airplane mode on, which leads to the disable prompt.
     */
    public boolean checkairoplanemode() {
        int airoplanemode = 1;
        try {
            airoplanemode = Settings.Global.getInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        if (airoplanemode == 0) {
            return true;
        }else{
            return false;
        }
    }

    /**
     * Cancelable prompt whose OK opens the system airplane mode settings; dismissing it does
     * nothing, and the check repeats on the next focus gain.
     */
    public void disable_airoplanemode() {
        android.app.AlertDialog.Builder alertDialogBuilders = new android.app.AlertDialog.Builder(this);

        alertDialogBuilders.setMessage(getString(R.string.disable_airoplanemode))
                .setCancelable(true)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startActivity(new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS));

                    }
                });
        android.app.AlertDialog alert = alertDialogBuilders.create();
        alert.show();
    }

    /**
     * OK opens the system date settings, where the automatic time zone option is turned on.
     */
    public void enable_timezone() {
        android.app.AlertDialog.Builder alertDialogBuilders = new android.app.AlertDialog.Builder(this);

        alertDialogBuilders.setMessage(getString(R.string.enable_timezone))
                .setCancelable(true)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));

                    }
                });
        android.app.AlertDialog alert = alertDialogBuilders.create();
        alert.show();
    }

    /**
     * Same date settings screen as enable_timezone, prompted with a different message for
     * automatic date and time.
     */
    public void enable_auodatetime() {
        android.app.AlertDialog.Builder alertDialogBuilders = new android.app.AlertDialog.Builder(this);

        alertDialogBuilders.setMessage(getString(R.string.enable_auodatetime))
                .setCancelable(true)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));

                    }
                });
        android.app.AlertDialog alert = alertDialogBuilders.create();
        alert.show();
    }

}
