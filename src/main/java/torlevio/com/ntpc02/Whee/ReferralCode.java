/*
 * Shows the customer's referral code and lets them share it. With no stored code, it shows a fixed
 * explanation and an OK button that closes the screen. With a code, it shows the code upper-cased
 * and fetches the active referral settings; their display message replaces the description and
 * their sharing message prefixes the shared text. The share button stays hidden until that fetch
 * succeeds, so sharingmessage is filled before it can be sent. Leaving by back or the up arrow
 * reports RESULT_CANCELED.
 */
package torlevio.com.ntpc02.Whee;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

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

import customfonts.MyTextView_Roboto_Medium;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ReferralCode extends AppCompatActivity {
    private static final String TAG = "ReferralCodeResult";
    String custid = "";
    /**
     * Starts as "0" but is overwritten from the session in onCreate.
     */
    String customerid = "0";
    ProgressDialog progressDialog;
    SessionManager session;
    final Context context = this;
    MyTextView_Roboto_Medium desc,refcode;
    Button btnok,btnnext;
    String custreferral="";
    /**
     * Filled only by a successful settings reply and prefixed to the shared text.
     */
    String sharingmessage="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_referral_code);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Loading...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        session = new SessionManager(getApplicationContext());

        HashMap<String, String> user = session.getUserDetails();
        custid = user.get("userId");
        customerid = user.get("customerid");
        custreferral= user.get("referralcode");

        desc = (MyTextView_Roboto_Medium) findViewById(R.id.desc);
        refcode = (MyTextView_Roboto_Medium) findViewById(R.id.refcode);

        btnnext = (Button) findViewById(R.id.btnnext);
        btnok = (Button) findViewById(R.id.btnok);
        // Hidden from the start in both branches; only a successful getReferralCode reveals it.
        btnnext.setVisibility(View.GONE);

        // An empty code means nothing to share, so no request is made and OK just closes the
        // screen.
        if(custreferral.isEmpty() ){
            btnnext.setVisibility(View.GONE);
            btnok.setVisibility(View.VISIBLE);
            desc.setText(getString(R.string.donthavereferralcode));
        }else{
            btnok.setVisibility(View.GONE);
            // Shown upper-cased here and in the shared text, so both always match.
            refcode.setText(custreferral.toUpperCase());
            getReferralCode();
        }

        btnnext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // With sharing message "Join with" and code "ab12", the text becomes "Join with
                // AB12" followed by a newline and the download line. An empty sharingmessage
                // leaves a leading space.
                sendIntent.putExtra(Intent.EXTRA_TEXT, sharingmessage+ " "+ custreferral.toUpperCase()+ " \n Download : https://bit.ly/2H0OrXg");
                // The MIME type given to the chooser decides which apps are offered as share
                // targets.
                sendIntent.setType("text/html");
                startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.sendreferral)));
            }
        });

        btnok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


    }

    /**
     * Fetches one referral setting whose status is "Activated", using the filter
     * {"where":{"status":"Activated"}}. The query does not depend on the customer.
     */
    public void getReferralCode(){
        progressDialog.setMessage("Getting referral setting...");
        progressDialog.show();

        JSONObject whereobject = new JSONObject();
        try {
            whereobject.put("status","Activated");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("where",whereobject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = Config.API + "referrals/findOne?filter="+jsonObject.toString();
        Log.i(TAG,"checkBeaconexist url"+url);
        try {
            // Replaces the plain URL with the encoded filter; if encoding throws, the plain one
            // built above is used.
            url = Config.API + "referrals/findOne?filter="+ URLEncoder.encode(jsonObject.toString(),"utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Log.i(TAG,"url :"+url);
        StringRequest postRequest = new StringRequest( Request.Method.GET,url,new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                try {

                    Log.i(TAG,"res "+response);
                    JSONObject jsonobject = new JSONObject(response);
                    if (jsonobject.has("displaymessage") && !jsonobject.isNull("displaymessage")) {
                        desc.setText(jsonobject.getString("displaymessage"));

                    }
                    if (jsonobject.has("sharingmessage") && !jsonobject.isNull("sharingmessage")) {
                        sharingmessage=jsonobject.getString("sharingmessage");
                    }
                    // Reached only after the reply parsed as JSON; missing message fields just
                    // keep the defaults.
                    btnnext.setVisibility(View.VISIBLE);

                    progressDialog.dismiss();
                } catch (JSONException e) {
                    // A bad reply hides sharing again so the user cannot send a message without
                    // the server text.
                    btnnext.setVisibility(View.GONE);
                    showWrongmsg(getString(R.string.wrongmsg));
                    progressDialog.dismiss();
                    e.printStackTrace();
                }
            }
        },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        btnnext.setVisibility(View.GONE);
                        Log.i(TAG,"********************************"+ error.getMessage());
                        String errmsg=error.getMessage();
                        // NoConnectionError is checked before its superclass NetworkError so it
                        // keeps its own message.
                        if( error instanceof NoConnectionError) {
                            errmsg =getString(R.string.NoConnectionError);
                        } else if( error instanceof ServerError) {
                            errmsg =getString(R.string.ServerError);
                        } else if( error instanceof AuthFailureError) {
                            errmsg =getString(R.string.AuthFailureError);
                        } else if( error instanceof ParseError) {
                            errmsg =getString(R.string.ParseError);
                        } else if( error instanceof NetworkError) {
                            errmsg =getString(R.string.NetworkError);
                        } else if( error instanceof TimeoutError) {
                            errmsg =getString(R.string.TimeoutError);
                        } else if(errmsg == null){
                            errmsg = getString(R.string.wrongmsg);
                        }
                        showWrongmsg(errmsg);
                        progressDialog.dismiss();
                    }
                }
        );

        RequestQueue rQueue = ((GlobalMainClass) context.getApplicationContext()).getRequestQueue();
        rQueue.add(postRequest);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow reports a cancelled result to the caller before closing, just like
                // back.
                setResult(RESULT_CANCELED, new Intent());
                finish();
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The caller always sees RESULT_CANCELED, whether or not the code was shared.
        setResult(RESULT_CANCELED, new Intent());
        finish();
        super.onBackPressed();
    }

    /**
     * Indefinite red snackbar that stays until the user taps OK, which dismisses it.
     */
    public void showWrongmsg(String text){
        Snackbar mSnackbar = Snackbar.make(findViewById(R.id.referrallayout), text, Snackbar.LENGTH_INDEFINITE)
                .setAction("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                })
                .setActionTextColor(getResources().getColor(android.R.color.holo_blue_dark));
        View snackbarView = mSnackbar.getView();
        snackbarView.setBackgroundColor(getResources().getColor(android.R.color.holo_red_light));
        mSnackbar.show();
    }

    /**
     * Shows a non-cancelable dialog; the OK button only closes it and changes no state.
     */
    public void showInfoAlert(String text){

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this,R.style.Theme_AppCompat_Light_Dialog);
        alertDialogBuilder.setMessage(text)
                .setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}
