/*
 * Lets a rider confirm a reserved bike by scanning its QR code with the camera, or typing it in,
 * and then starts a trip for that bike. onCreate reads the bike, bay and assignment ids from the
 * intent and the user id from the session, sets up the scanner when camera permission allows, and
 * loads bike details for display. A code goes to checkQRcode, which asks the API for a bike
 * matching both id and code. A match leads to createTrip, then, for bikes with a GPS device,
 * IgnitionTrip and updateIngitionstatus, and ends in startTripdashboard. Every request uses the
 * application's shared Volley queue and the one progress dialog.
 */
package torlevio.com.ntpc02.Whee;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import customfonts.MyTextView_Roboto_Regular;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.zxing.Result;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

import torlevio.com.ntpc02.Whee.ActivityDrawer.TripDashboardnew;

import static android.Manifest.permission.CAMERA;

public class ScanQR extends AppCompatActivity implements ZXingScannerView.ResultHandler {
    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult, so only this
     * activity's camera request builds the scanner.
     */
    private static final int QR_REQUEST_CODE = 333;
    /**
     * Stays null until camera permission is available, so every lifecycle method and callback
     * checks for null before touching it.
     */
    private ZXingScannerView mScannerView;
    GlobalMainClass globalVariable;
    ProgressDialog progressDialog;
    MyTextView_Roboto_Regular bikename, modelname, brandname;
    RelativeLayout rl;
    /**
     * Sent as the coupon fields of the TripStart request; nothing in this class assigns them after
     * initialisation.
     */
    String couponcode = "", couponcodeval = "0";
    /**
     * Defaults of "0" and "" apply only when the intent has no extras at all; with extras, a
     * missing key yields null from Bundle.getString.
     */
    String bikeid = "0", bayid = "0", assignid = "0", bname = "", custid = "0";
    Boolean firsttrip = false;
    SessionManager session;
    FloatingActionButton qrfab;
    /**
     * Holds this activity so dialogs and the application-context casts in the request methods
     * share one reference.
     */
    final Context context = this;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.scan_qr);
        // Portrait is forced, so the scanner view is not rebuilt by rotation while a request is in
        // flight.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // One non-cancelable dialog is reused by every request; each step only changes its
        // message, and the user cannot dismiss it mid-request.
        progressDialog = new ProgressDialog(ScanQR.this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Loading...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        globalVariable = (GlobalMainClass) context.getApplicationContext();
        bikename = (MyTextView_Roboto_Regular) findViewById(R.id.bikename);
        modelname = (MyTextView_Roboto_Regular) findViewById(R.id.modelname);
        brandname = (MyTextView_Roboto_Regular) findViewById(R.id.brandname);
        qrfab = (FloatingActionButton) findViewById(R.id.qrfab);
        Bundle extras = getIntent().getExtras();
        // Without extras the ids stay "0", and getBikeinfo then requests bikes/0.
        if (extras == null) {
            bikeid = "0";
            bayid = "0";
            assignid = "0";
            bname = "";
            firsttrip = false;
        } else {
            bikeid = extras.getString("bikeid");
            bayid = extras.getString("bayid");
            assignid = extras.getString("assignid");
            bname = extras.getString("bikename");
            firsttrip = extras.getBoolean("firsttrip");
        }
        // Shows the passed bike name at once; getBikeinfo may overwrite it with the server's
        // value.
        bikename.setText(bname);
        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        // The session's "userId" becomes the custId sent when the trip is created.
        custid = user.get("userId");
        // Runtime permission only exists from Android M; below it, camera permission is granted at
        // install, so the scanner is built directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // If permission is missing, the scanner is built later by onRequestPermissionsResult
            // or onWindowFocusChanged, not here.
            if (checkPermission()) {
                mScannerView = new ZXingScannerView(this);
                rl = (RelativeLayout) findViewById(R.id.scanlayout);
                rl.addView(mScannerView);
                // Registers this activity so decoded codes arrive in handleResult.
                mScannerView.setResultHandler(this);
                mScannerView.setAutoFocus(true);
                mScannerView.startCamera();
            } else {
                requestPermission();
            }
        } else {
            mScannerView = new ZXingScannerView(this);
            rl = (RelativeLayout) findViewById(R.id.scanlayout);
            rl.addView(mScannerView);
            mScannerView.setResultHandler(this);
            mScannerView.setAutoFocus(true);
            mScannerView.startCamera();
        }
        // Manual entry lets the rider type the code when the camera cannot read it; both paths end
        // in checkQRcode.
        qrfab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                promptqrcode();
            }
        });
        // Runs whether or not the camera was granted, so bike details appear even while permission
        // is pending.
        getBikeinfo();
    }

    private void getBikeinfo() {
        progressDialog.setMessage("Getting bike details...");
        progressDialog.show();
        // Builds the filter {"include":["brand"]}, so the server embeds the bike's brand object in
        // the response.
        JSONArray include = new JSONArray();
        include.put("brand");
        JSONObject filter = new JSONObject();
        try {
            filter.put("include", include);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This unencoded URL is only a fallback; UTF-8 is always supported, so the encoded form on
        // the next lines replaces it.
        String getbikeurl = Config.API + "bikes/" + bikeid + "?filter=" + filter.toString();
        try {
            getbikeurl = Config.API + "bikes/" + bikeid + "?filter=" + URLEncoder.encode(filter.toString(), "utf-8");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Log.i("ScanQRDetails", "********************************" + getbikeurl);
        StringRequest allreq = new StringRequest(com.android.volley.Request.Method.GET, getbikeurl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("ScanQRDetails", "********************************" + response);
                        try {
                            JSONObject objinfo = new JSONObject(response);
                            // Each field is set only when present and not null; otherwise the text
                            // already shown stays, for example the name from the intent.
                            if (objinfo.has("bikename") && !objinfo.isNull("bikename"))
                                bikename.setText(objinfo.getString("bikename"));
                            if (objinfo.has("model") && !objinfo.isNull("model"))
                                modelname.setText(objinfo.getString("model"));
                            // The brand name comes from the nested object requested through the
                            // include filter.
                            if (objinfo.has("brand") && !objinfo.isNull("brand")) {
                                JSONObject branddetails = objinfo.getJSONObject("brand");
                                if (branddetails.has("name") && !branddetails.isNull("name"))
                                    brandname.setText(branddetails.getString("name"));
                            }
                            progressDialog.dismiss();
                        } catch (JSONException e) {
                            // A body that is not a JSON object shows the generic error snackbar
                            // and still dismisses the dialog.
                            showWrongmsg(getString(R.string.wrongmsg));
                            progressDialog.dismiss();
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("ScanQRDetails", "********************************" + error.getMessage());
                // Falls back to Volley's raw message, which can be null, when the error matches
                // none of the known subclasses.
                String errorMessage = error.getMessage();
                // The first matching class wins. NoConnectionError is a subclass of NetworkError
                // in Volley, so it has to be tested before NetworkError to get its own message.
                if (error instanceof NoConnectionError) {
                    errorMessage = getString(R.string.NoConnectionError);
                } else if (error instanceof ServerError) {
                    errorMessage = getString(R.string.ServerError);
                } else if (error instanceof AuthFailureError) {
                    errorMessage = getString(R.string.AuthFailureError);
                } else if (error instanceof ParseError) {
                    errorMessage = getString(R.string.ParseError);
                } else if (error instanceof NetworkError) {
                    errorMessage = getString(R.string.NetworkError);
                } else if (error instanceof TimeoutError) {
                    errorMessage = getString(R.string.TimeoutError);
                }
                showWrongmsg(errorMessage);
                progressDialog.dismiss();
            }
        }
        );
        // Requests go to the queue owned by the application object, which is shared across
        // screens.
        RequestQueue queue = ((GlobalMainClass) context.getApplicationContext()).getRequestQueue();
        queue.add(allreq);
    }

    /**
     * Builds a non-cancelable dialog around an EditText. Only Submit or Cancel can close it, and
     * only non-blank input reaches checkQRcode.
     */
    public void promptqrcode() {
        LayoutInflater li = LayoutInflater.from(context);
        View promptsView = li.inflate(R.layout.promptsqr, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                context);
        alertDialogBuilder.setView(promptsView);
        final EditText userInput = (EditText) promptsView
                .findViewById(R.id.editTextDialogUserInput);
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("Submit",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Input that is blank after trimming is ignored without any
                                // message; "  AB12 " is sent as "AB12".
                                if (!userInput.getText().toString().trim().equals("")) {
                                    String qrcode = userInput.getText().toString().trim();
                                    checkQRcode(qrcode);
                                }
                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Returns true only when the camera permission is granted right now; onCreate and
     * onWindowFocusChanged call it before building the scanner.
     */
    public boolean checkPermission() {
        return (ContextCompat.checkSelfPermission(getApplicationContext(), CAMERA) == PackageManager.PERMISSION_GRANTED);
    }

    private void requestPermission() {
        ActivityCompat.requestPermissions(this, new String[]{CAMERA}, QR_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes fall through with no action.
        switch (requestCode) {
            case QR_REQUEST_CODE:
                // An interrupted permission request returns an empty result array, and nothing
                // happens in that case.
                if (grantResults.length > 0) {
                    boolean cameraAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    if (cameraAccepted) {
                        // Builds and starts the scanner exactly as onCreate does when permission
                        // was already held.
                        mScannerView = new ZXingScannerView(this);
                        rl = (RelativeLayout) findViewById(R.id.scanlayout);
                        rl.addView(mScannerView);
                        mScannerView.setResultHandler(this);
                        mScannerView.setAutoFocus(true);
                        mScannerView.startCamera();
                    } else {
                        // After a denial the screen has no scanner, but manual entry through the
                        // floating button still works.
                        Toast.makeText(this, "Permission Denied", Toast.LENGTH_LONG).show();
                        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(
                                this,
                                R.style.Theme_AppCompat_Light_Dialog);
                        alertDialogBuilder
                                .setMessage(
                                        "Denying permission may cause this app to no longer function as intended." + "Please grant all permision.")
                                .setCancelable(false)
                                .setPositiveButton("OK",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // OK opens this package's system settings page so
                                                // the rider can grant the camera there; NEW_TASK
                                                // starts it as a separate task.
                                                Intent i = new Intent(
                                                        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                                        Uri.parse("package:" + getPackageName()));
                                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startActivity(i);
                                            }
                                        });

                        android.app.AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    }
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the camera released in onPause; it stays null while permission has not been
        // granted.
        if (mScannerView != null) {
            mScannerView.setResultHandler(this);
            mScannerView.startCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the camera whenever the activity leaves the foreground, so other apps can use
        // it.
        if (mScannerView != null)
            mScannerView.stopCamera();
    }

    @Override
    protected void onDestroy() {
        // Exceptions from stopping the camera are caught, so super.onDestroy always runs.
        try {
            System.out.println("onDestroy.");
            if (mScannerView != null)
                mScannerView.stopCamera();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
            // Does not call super, so Back never closes the screen directly. Only Yes leaves,
            // through makeBikeAvailable, and only after the server accepts the change; No keeps
            // the scanner open.
            new android.app.AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Whee")
                    .setMessage("Are you sure you want to cancel the ride?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            makeBikeAvailable();
                        }

                    })
                    .setNegativeButton("No", null)
                    .show();
    }

    @Override
    public void handleResult(final Result rawResult) {
        // The scanner pauses its preview after delivering a result; checkQRcode resumes it on a
        // mismatch or a network error so the rider can scan again.
        Log.w("ScanQRDetails", rawResult.getText());
        checkQRcode(rawResult.getText());

    }

    @Override
    public void onWindowFocusChanged(boolean hasFoucus) {
        super.onWindowFocusChanged(hasFoucus);
        // After the window is loaded
        if (hasFoucus) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkPermission()) {
                    if (mScannerView != null)
                        mScannerView.resumeCameraPreview(this);
                    else {
                        mScannerView = new ZXingScannerView(this);
                        rl = (RelativeLayout) findViewById(R.id.scanlayout);
                        rl.addView(mScannerView);
                        mScannerView.setResultHandler(this);
                        mScannerView.setAutoFocus(true);
                        mScannerView.startCamera();
                    }
                } else {
                    // While permission is still missing, every focus gain asks for it again.
                    requestPermission();
                }
            } else if (mScannerView != null)
                mScannerView.resumeCameraPreview(this);
            else {
                mScannerView = new ZXingScannerView(this);
                rl = (RelativeLayout) findViewById(R.id.scanlayout);
                rl.addView(mScannerView);
                mScannerView.setResultHandler(this);
                mScannerView.setAutoFocus(true);
                mScannerView.startCamera();
            }
        }
    }

    public void checkQRcode(String qrcodeval) {
        progressDialog.setMessage("Matching the qr code with bike...");
        progressDialog.show();
        // With bikeid "12" and code "AB12", the filter becomes
        // {"where":{"and":[{"id":"12","qrcode":"AB12"}]},"include":["gpsdevice"]}. A bike
        // therefore matches only if the code belongs to the reserved bike.
        JSONObject condition = new JSONObject();
        try {
            condition.put("id", bikeid);
            condition.put("qrcode", qrcodeval);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONArray including = new JSONArray();
        including.put(condition);
        JSONObject wherecondition = new JSONObject();
        try {
            wherecondition.put("and", including);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONArray include = new JSONArray();
        // Including gpsdevice puts the tracker details in the matched bike, and createTrip reads
        // them to decide on the ignition step.
        include.put("gpsdevice");
        JSONObject filter = new JSONObject();
        try {
            filter.put("where", wherecondition);
            filter.put("include", include);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Unencoded fallback URL; the encoded form below replaces it because UTF-8 encoding does
        // not fail.
        String getbikeurl = Config.API + "bikes?filter=" + filter.toString();
        try {
            getbikeurl = Config.API + "bikes?filter=" + URLEncoder.encode(filter.toString(), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Log.i("******ScanQRDetails", "********************************" + getbikeurl);
        StringRequest allreq = new StringRequest(com.android.volley.Request.Method.GET, getbikeurl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("******ScanQRDetails", "********************************" + response);
                        try {
                            JSONArray jarr = new JSONArray(response);
                            // An empty array means the code does not belong to this bike, so
                            // scanning resumes and the wrong-QR alert is shown.
                            if (jarr.length() == 0) {
                                if (mScannerView != null)
                                    mScannerView.resumeCameraPreview(ScanQR.this);
                                progressDialog.dismiss();
                                showInfoAlert(getString(R.string.wrongQR));
                            } else {
                                // Only the first match is used; with both id and code in the
                                // filter, at most one bike is expected.
                                JSONObject bikeobject = jarr.getJSONObject(0);
                                createTrip(bikeobject);
                            }
                        } catch (JSONException e) {
                            // On a parse failure the preview is not resumed here; it resumes again
                            // when the window regains focus.
                            showWrongmsg(getString(R.string.wrongmsg));
                            e.printStackTrace();
                            progressDialog.dismiss();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network failure the dialog is dismissed and scanning resumes, so the same
                // code can be tried again.
                progressDialog.dismiss();
                if (mScannerView != null)
                    mScannerView.resumeCameraPreview(ScanQR.this);
                Log.i("*****ScanQRDetails", "********************************" + error.getMessage());
                String errorMessage = error.getMessage();
                if (error instanceof NoConnectionError) {
                    errorMessage = getString(R.string.NoConnectionError);
                } else if (error instanceof ServerError) {
                    errorMessage = getString(R.string.ServerError);
                } else if (error instanceof AuthFailureError) {
                    errorMessage = getString(R.string.AuthFailureError);
                } else if (error instanceof ParseError) {
                    errorMessage = getString(R.string.ParseError);
                } else if (error instanceof NetworkError) {
                    errorMessage = getString(R.string.NetworkError);
                } else if (error instanceof TimeoutError) {
                    errorMessage = getString(R.string.TimeoutError);
                }
                showWrongmsg(errorMessage);
            }
        }
        );
        RequestQueue queue = ((GlobalMainClass) context.getApplicationContext()).getRequestQueue();
        queue.add(allreq);
    }

    /**
     * Shows an indefinite red snackbar on the qrlayout view. It stays until the rider taps OK,
     * whose empty listener only lets the snackbar close itself.
     */
    public void showWrongmsg(String infomsg) {
        Snackbar snackbar = Snackbar
                .make(findViewById(R.id.qrlayout), infomsg, Snackbar.LENGTH_INDEFINITE)
                .setAction("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                })
                .setActionTextColor(getResources().getColor(android.R.color.holo_blue_dark));
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(getResources().getColor(android.R.color.holo_red_light));
        snackbar.show();
    }

    private void createTrip(final JSONObject bikeobj) {
        // No show() is called here because the dialog is still visible from checkQRcode, which
        // calls this method only on a match.
        progressDialog.setMessage("Creating trip...");
        Calendar c = Calendar.getInstance();
        Log.d("Time zone: ", c.getTimeZone().getDisplayName());
        // Timestamps are formatted in the Asia/Calcutta zone whatever the device zone is, so the
        // server always gets that zone's local time.
        c.setTimeZone(TimeZone.getTimeZone("Asia/Calcutta"));
        TimeZone desiredZone = c.getTimeZone();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        df.setTimeZone(desiredZone);
        SimpleDateFormat tf = new SimpleDateFormat("HH:mm:ss");
        tf.setTimeZone(desiredZone);
        SimpleDateFormat currentdatetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        currentdatetime.setTimeZone(desiredZone);
        String dateval = df.format(new java.util.Date());
        String timeval = tf.format(new java.util.Date());
        // Gives a string like "yyyy-MM-dd HH:mm:ss" in the chosen zone; it is sent as both
        // startdate and starttime.
        String datetimeval = currentdatetime.format(new java.util.Date());
        // Three letters and seven digits, for example "KQZ0004521"; no uniqueness check is made
        // here.
        String tripnum = generateTripnum(3);
        Log.i("******ScanQRDetails", "********************************" + Config.API + "trips/TripStart");
        // POSTs form fields from getParams to TripStart; the response is expected to be the new
        // trip object with its id.
        StringRequest allreq = new StringRequest(com.android.volley.Request.Method.POST, Config.API + "trips/TripStart",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("******ScanQRDetails", "********************************" + response);
                        try {
                            JSONObject tripobj = new JSONObject(response);
                            // A bike with a GPS device goes through the ignition step before the
                            // dashboard; a bike without one goes straight to the dashboard.
                            if (bikeobj.has("gpsdevice") && !bikeobj.isNull("gpsdevice")) {
                                JSONObject gpsobj = bikeobj.getJSONObject("gpsdevice");
                                // deviceid stays "" when rpdeviceid is missing, null, "0" or
                                // empty, and that empty value is still passed on to IgnitionTrip.
                                String deviceid = "", phnnumber = "", ignitionmode = "1100", gpsservername = "";
                                if (gpsobj.has("rpdeviceid") && !gpsobj.isNull("rpdeviceid")
                                        && !gpsobj.getString("rpdeviceid").equals("0") && !gpsobj.getString("rpdeviceid").equals(""))
                                    deviceid = gpsobj.getString("rpdeviceid");
                                if (gpsobj.has("mobileno") && !gpsobj.isNull("mobileno"))
                                    phnnumber = gpsobj.getString("mobileno");
                                if (gpsobj.has("gpsserver") && !gpsobj.isNull("gpsserver"))
                                    gpsservername = gpsobj.getString("gpsserver");
                                IgnitionTrip(ignitionmode, deviceid, gpsservername, phnnumber, tripobj);
                            } else {
                                try {
                                    // If the trip object has no id, the dialog closes and the
                                    // rider stays on this screen.
                                    if (tripobj.has("id")) {
                                        startTripdashboard(tripobj.getString("id"));
                                    }
                                    progressDialog.dismiss();
                                } catch (JSONException e) {
                                    showWrongmsg(getString(R.string.wrongmsg));
                                    e.printStackTrace();
                                    progressDialog.dismiss();
                                }
                            }
                            // Runs after either branch, once IgnitionTrip has only queued its
                            // request.
                            progressDialog.dismiss();
                        } catch (JSONException e) {
                            showWrongmsg(getString(R.string.wrongmsg));
                            e.printStackTrace();
                            progressDialog.dismiss();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // If creating the trip fails, the rider stays here with the error snackbar; the
                // scanner preview is not resumed in this path.
                progressDialog.dismiss();
                Log.i("*****ScanQRDetails", "********************************" + error.getMessage());
                String errorMessage = error.getMessage();
                if (error instanceof NoConnectionError) {
                    errorMessage = getString(R.string.NoConnectionError);
                } else if (error instanceof ServerError) {
                    errorMessage = getString(R.string.ServerError);
                } else if (error instanceof AuthFailureError) {
                    errorMessage = getString(R.string.AuthFailureError);
                } else if (error instanceof ParseError) {
                    errorMessage = getString(R.string.ParseError);
                }else if (error instanceof NetworkError) {
                    errorMessage = getString(R.string.NetworkError);
                } else if (error instanceof TimeoutError) {
                    errorMessage = getString(R.string.TimeoutError);
                }
                showWrongmsg(errorMessage);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // The trip starts as "On Going" with payment and ignition status empty;
                // IgnitionTrip's follow-up later sets ignitionstatus.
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
                Log.i("ScanQRDetails", params.toString());
                return params;
            }
        };
        RequestQueue queue = ((GlobalMainClass) context.getApplicationContext()).getRequestQueue();
        queue.add(allreq);
    }

    /**
     * Sends a PATCH to this assignment with the form field tripassignstatus "0". On success it
     * stops the camera and closes the screen; on failure it shows the error and stays.
     */
    public void makeBikeAvailable() {
        progressDialog.setMessage("Cancelling the ride...");
        progressDialog.show();
        JSONObject data = new JSONObject();
        try {
            data.put("tripassignstatus", "1");
            data.put("bikeid", bikeid);
            data.put("bikestandid", bayid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String getbikeurl = Config.API + "bikeassignhistories/" + assignid;
        Log.i("******ScanQRDetails", "********************************" + getbikeurl);
        // The request body comes from getParams below; the local JSON object built above is not
        // attached to the request.
        StringRequest allreq = new StringRequest(com.android.volley.Request.Method.PATCH, getbikeurl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("******ScanQRDetails", "********************************" + response);
                        progressDialog.dismiss();
                        try {
                            // The camera is stopped before finish so it is released even before
                            // onPause runs.
                            System.out.println("onBackPressed.");
                            if (mScannerView != null)
                                mScannerView.stopCamera();
                            finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Log.i("*****ScanQRDetails", "********************************" + error.getMessage());
                String errorMessage = error.getMessage();
                if (error instanceof NoConnectionError) {
                    errorMessage = getString(R.string.NoConnectionError);
                } else if (error instanceof ServerError) {
                    errorMessage = getString(R.string.ServerError);
                } else if (error instanceof AuthFailureError) {
                    errorMessage = getString(R.string.AuthFailureError);
                } else if (error instanceof ParseError) {
                    errorMessage = getString(R.string.ParseError);
                } else if (error instanceof NetworkError) {
                    errorMessage = getString(R.string.NetworkError);
                } else if (error instanceof TimeoutError) {
                    errorMessage = getString(R.string.TimeoutError);
                }
                showWrongmsg(errorMessage);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("tripassignstatus", "0");
                return params;
            }
        };
        RequestQueue queue = ((GlobalMainClass) context.getApplicationContext()).getRequestQueue();
        queue.add(allreq);
    }

    /**
     * Builds `length` random letters A–Z, then a seven-digit zero-padded number from 0 to 9999999.
     * With length 3 and a drawn number of 4521, the result is letters like "KQZ" followed by
     * "0004521".
     */
    public static String generateTripnum(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(Config.RANDOM.nextInt("ABCDEFGHIJKLMNOPQRSTUVWXYZ".length())));
        }
        // %07d pads to seven digits, so the suffix length is fixed whatever number is drawn.
        String numb = String.format("%07d", Config.RANDOM.nextInt(10000000));
        return sb.toString() + numb;
    }

    /**
     * Sends one GET to either the GPS API or, for one server name, the SMS gateway. Whatever the
     * outcome, it records the ignition status through updateIngitionstatus, which then opens the
     * dashboard.
     */
    private void IgnitionTrip(String ignitionmode, String deviceid, String gpsservername, String phnumber, final JSONObject tripobj) {
        progressDialog.setMessage("Starting ignition of  bike...");
        progressDialog.show();
        // The default target is the GPS API, with the device id as the vehicle and ignitionmode as
        // the command.
        String getdeviceurl = Config.GPS + "?action=add&vehicle=" + deviceid + "&command=" + ignitionmode + "&user_name=user@example.com&hash_key=YOUR_HASH_KEY";
        // The comparison is exact and case-sensitive; createTrip defaults the name to "", so it is
        // never null here.
        if (gpsservername.equals("Gpsgate")) {
            try {
                // For this server the command goes as an SMS to the device's mobile number
                // instead; the message text is URL-encoded.
                getdeviceurl = Config.SMS + "?user=YOUR_SMS_USER&password=YOUR_SMS_PASSWORD&msisdn=" + phnumber + "&sid=YOUR_SENDER_ID&msg=" + URLEncoder.encode("whee whee setdigout 20", "utf-8") + "&fl=0&gwid=2";
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        StringRequest devicereq = new StringRequest(com.android.volley.Request.Method.GET, getdeviceurl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("******ScanQRDetails", "********************************" + response);
                        try {
                            // Any successful HTTP response counts as ignition "1"; the response
                            // body is not inspected.
                            if (tripobj.has("id"))
                                updateIngitionstatus(tripobj.getString("id"), "1");
                            progressDialog.dismiss();
                        } catch (JSONException e) {
                            showWrongmsg(getString(R.string.wrongmsg));
                            e.printStackTrace();
                            progressDialog.dismiss();
                        }
                    }
                }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                Log.i("*****ScanQRDetails", "********************************" + error.getMessage());
                progressDialog.dismiss();
                try {
                    // A failed command is recorded as "0", but the flow still continues to the
                    // dashboard.
                    if (tripobj.has("id"))
                        updateIngitionstatus(tripobj.getString("id"), "0");
                } catch (JSONException e) {
                    showWrongmsg(getString(R.string.wrongmsg));
                    e.printStackTrace();
                    // If the trip has no id, no status is recorded and the rider stays on this
                    // screen.
                    progressDialog.dismiss();
                }
            }
        });
        RequestQueue queue = ((GlobalMainClass) context.getApplicationContext()).getRequestQueue();
        queue.add(devicereq);
    }

    /**
     * POSTs ignitionstatus as a form field to trips/update, with where={"id":tripid} URL-encoded
     * in the query string.
     */
    private void updateIngitionstatus(final String tripid, final String ignitionstatus) {
        progressDialog.setMessage("Starting ignition of  bike...");
        progressDialog.show();
        JSONObject condition = new JSONObject();
        try {
            condition.put("id", tripid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String getupdateurl = Config.API + "trips/update?where=" + condition.toString();
        Log.i("******ScanQRDetails", "********************************" + getupdateurl);
        try {
            getupdateurl = Config.API + "trips/update?where=" + URLEncoder.encode(condition.toString(), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Log.i("******ScanQRDetails", "********************************" + getupdateurl);
        StringRequest allreq = new StringRequest(com.android.volley.Request.Method.POST, getupdateurl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("******ScanQRDetails", "********************************" + response);
                        // The dashboard opens whether the update succeeds or fails, so a failed
                        // status write never blocks the trip.
                        startTripdashboard(tripid);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("*****ScanQRDetails", "********************************" + error.getMessage());
                startTripdashboard(tripid);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("ignitionstatus", ignitionstatus);
                Log.i("******ScanQRDetails", "ignitionstatus " + params);
                return params;
            }
        };
        RequestQueue queue = ((GlobalMainClass) context.getApplicationContext()).getRequestQueue();
        queue.add(allreq);
    }

    /**
     * Hands the trip, bike and bay ids to the dashboard, then finishes, so Back from the dashboard
     * does not return to the scanner.
     */
    private void startTripdashboard(String tripid) {
        progressDialog.dismiss();
        Intent tripb = new Intent(ScanQR.this, TripDashboardnew.class);
        tripb.putExtra("tripid", tripid);
        tripb.putExtra("bikeid", bikeid);
        tripb.putExtra("bayid", bayid);
        startActivity(tripb);
        finish();
    }

    /**
     * Shows a non-cancelable light dialog whose OK button only closes it; checkQRcode uses it for
     * the wrong-QR message.
     */
    public void showInfoAlert(String infomsg) {
        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(
                this,
                R.style.Theme_AppCompat_Light_Dialog);
        alertDialogBuilder
                .setMessage(infomsg)
                .setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

        android.app.AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }


}
