/*
 * Verifies a four-digit one-time code sent to a mobile number, in one of three modes:
 * registration, forgot password or logout. The mode, number and id come from the launching intent.
 * The code is submitted automatically once four characters are typed, or when the next button is
 * pressed. Both routes go to verifyOTP or verifyOTPforlogout, each of which sends a Volley request
 * and then moves on to Login or ChangePassword, or shows an error. The resend button calls getotp,
 * which reads the newest customer record for the number, picks the code field that matches the
 * mode and passes it to sendOTP for delivery by an SMS gateway. All requests share the
 * application's queue and one progress dialog, and every outcome is reported through an alert
 * dialog or a snackbar.
 */
package torlevio.com.ntpc02.Whee;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.button.MaterialButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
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
import com.chaos.view.PinView;

import customfonts.MyTextView_Roboto_Regular;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OTP extends AppCompatActivity {
    /**
     * Shows the number the code is checked against, copied from the intent extras in onCreate.
     */
    MyTextView_Roboto_Regular mobilenumtxt;
    /**
     * One spinner shared by every server call. Each call sets its own message and shows it, and
     * each response or error path dismisses it. sendOTP and forcelogout never touch it, so their
     * results arrive with no spinner shown.
     */
    ProgressDialog progressDialog;
    // changepwd: "0" registration, "1" forgot password, "2" logout
    String mobilenum="",otp = "",changepwd = "0",uid = "0";
    /**
     * Kept so the anonymous listeners below can load drawables and reach the application object
     * for the request queue.
     */
    final Context context = this;
    /**
     * The four-cell input whose text is the only source of the code; its background is switched
     * between the normal and the error frame.
     */
    PinView otpnum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Loading...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        otpnum = (PinView) findViewById(R.id.pinView);
        mobilenumtxt = (MyTextView_Roboto_Regular) findViewById(R.id.mobilenum);

        MaterialButton resendotp = (MaterialButton) findViewById(R.id.resendotp);

        // With no extras the screen falls back to registration mode with an empty number.
        // Otherwise all three keys are read, and the "id" extra becomes uid.
        Bundle b=getIntent().getExtras();
        if (b==null){
            mobilenum = "";
            changepwd = "0";
            uid = "0";
        }else{
            mobilenum = b.getString("mobilenum");
            changepwd = b.getString("changepwd");
            uid = b.getString("id");
        }

        mobilenumtxt.setText(mobilenum);
        // Runs on every keystroke. It first restores the normal frame, which clears any earlier
        // error highlight, and then auto-submits once the trimmed text is exactly four characters.
        // For example, typing "123" only resets the frame, and typing the fourth digit to make
        // "1234" starts verification.
        TextWatcher fieldValidatorTextWatcher = new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // setBackground exists only from API 16 (Jelly Bean), so older devices get the
                // deprecated setBackgroundDrawable. The same split is repeated wherever the frame
                // is swapped.
                if (Config.sdk < Build.VERSION_CODES.JELLY_BEAN) {
                    otpnum.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.rectangle_et));
                } else {
                    otpnum.setBackground(ContextCompat.getDrawable(context, R.drawable.rectangle_et));
                }
                if (filterLongEnough()){
                    otp = otpnum.getText().toString();
                    // Only mode "2" goes to the logout endpoint; every other mode, including "0"
                    // and "1", is handled by verifyOTP.
                    if (changepwd.equals("2")){
                        verifyOTPforlogout();
                    }else{
                        verifyOTP();
                    }

                }
            }
            private boolean  filterLongEnough() {
                return otpnum.getText().toString().trim().length() == 4;
            }

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        };
        otpnum.addTextChangedListener(fieldValidatorTextWatcher);

        Button btnnext = (Button)findViewById(R.id.btnnext);
        // Manual submit. An empty entry or any length other than four, for example "12", gets the
        // error frame and the enter-code prompt. Exactly four characters take the same dispatch as
        // the text watcher.
        btnnext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (otpnum.getText().toString().trim().length() == 0){
                    if (Config.sdk < Build.VERSION_CODES.JELLY_BEAN) {
                        otpnum.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.rectangle_error));
                    } else {
                        otpnum.setBackground(ContextCompat.getDrawable(context, R.drawable.rectangle_error));
                    }
                    showInfoAlert(getString(R.string.enterotp));
                }else if (otpnum.getText().length() == 4) {
                    otp = otpnum.getText().toString();
                    if (changepwd.equals("2")){
                        verifyOTPforlogout();
                    }else {
                        verifyOTP();
                    }
                }else{
                    if (Config.sdk < Build.VERSION_CODES.JELLY_BEAN) {
                        otpnum.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.rectangle_error));
                    } else {
                        otpnum.setBackground(ContextCompat.getDrawable(context, R.drawable.rectangle_error));
                    }
                    showInfoAlert(getString(R.string.enterotp));
                }
            }
        });

        // Resending does not create a code here. It reads the code already stored for this number
        // and texts it again.
        resendotp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getotp();
            }
        });

    }
    /**
     * Confirms the code by POSTing an update whose filter holds the username plus the code under
     * the field name for the mode. The server's match count decides success. Registration then
     * leads to Login, and forgot-password leads to ChangePassword.
     */
    private void verifyOTP() {
        progressDialog.setMessage("Verifying OTP...");
        progressDialog.show();
        JSONObject wherefilter = new JSONObject();
        try {
            wherefilter.put("username",mobilenum);
            // Forgot-password codes are kept under forgototp, and registration codes under otp, so
            // the filter must name the field that belongs to the mode.
            if(changepwd.equals("1")){
                wherefilter.put("forgototp",otp);
            }else{
                wherefilter.put("otp",otp);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This unencoded URL is only a fallback kept if encoding throws. Because utf-8 is always
        // supported, the encoded form below is what is normally sent. For example,
        // {"username":"5550001111","otp":"1234"} becomes
        // %7B%22username%22%3A%225550001111%22%2C%22otp%22%3A%221234%22%7D.
        String urlpath = Config.API + "custs/update?where="+wherefilter.toString();

        try {
            urlpath = Config.API + "custs/update?where="+ URLEncoder.encode(wherefilter.toString(), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Log.i("ebikerentalcall","verifyOTP url"+urlpath);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, urlpath,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        Log.i("ebikerentalcall","verifyOTP res : " + response);
                        try {
                            JSONObject jobj = new JSONObject(response);
                            // Only a count of exactly 1 counts as a correct code, for example
                            // {"count":1}. A body such as {"count":0}, or one with no count key,
                            // gets the error frame and the wrong-code alert.
                            if (jobj.has("count") && jobj.getInt("count")==1){
                                    if (changepwd.equals("1")){
                                    // This activity is not finished here, so pressing back from
                                    // ChangePassword returns to this screen.
                                    Intent changepwdintent = new Intent(OTP.this,ChangePassword.class);
                                    changepwdintent.putExtra("mobilenum",mobilenum);
                                    changepwdintent.putExtra("uid",uid);
                                    startActivity(changepwdintent);
                                }else if (changepwd.equals("0")){
                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(OTP.this);
                                    alertDialog.setTitle(Html.fromHtml(getString(R.string.regsuccess)));
                                    alertDialog.setMessage(Html.fromHtml(getString(R.string.logintobookride)));

                                    final AlertDialog dialog = alertDialog.create();
                                    dialog.setCancelable(false);
                                    dialog.setButton("Ok",new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent loginintent = new Intent(OTP.this,Login.class);
                                            // NEW_TASK together with CLEAR_TASK empties the back
                                            // stack, so pressing back from Login cannot return to
                                            // this screen or to the registration screens behind
                                            // it.
                                            loginintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(loginintent);
                                            finish();
                                        }
                                    });
                                    dialog.show();

                                }
                            }else{
                                if (Config.sdk < Build.VERSION_CODES.JELLY_BEAN) {
                                    otpnum.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.rectangle_error));
                                } else {
                                    otpnum.setBackground(ContextCompat.getDrawable(context, R.drawable.rectangle_error));
                                }
                                showInfoAlert(getString(R.string.wrongotp));
                            }
                        } catch (JSONException e) {
                            showWrongmsg(getString(R.string.wrongmsg));
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        Log.i("ebikerentalcall", "verifyOTP err " + error.getMessage());
                        // Starts from Volley's own message, which may be null, and swaps in a
                        // readable string for known error types. NoConnectionError is a subclass
                        // of NetworkError in Volley, so it must be tested before NetworkError;
                        // otherwise it would get the generic network text.
                        String errormsg = error.getMessage();
                        if ( error instanceof NoConnectionError) {
                            errormsg = getString(R.string.NoConnectionError);
                        } else if (error instanceof ServerError) {
                            errormsg = getString(R.string.ServerError);
                        } else if (error instanceof AuthFailureError) {
                            errormsg = getString(R.string.AuthFailureError);
                        } else if (error instanceof ParseError) {
                            errormsg = getString(R.string.ParseError);
                        } else if (error instanceof NetworkError) {
                            errormsg = getString(R.string.NetworkError);
                        } else if (error instanceof TimeoutError) {
                            errormsg = getString(R.string.TimeoutError);
                        }
                        showWrongmsg(errormsg);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                if (changepwd.equals("1")){
                    params.put("forgototpVerified", "1");
                }else{
                    params.put("otpVerified", "1");
                    params.put("status", "Activated");
                }
                return params;
            }
        };
        // The request runs asynchronously on the app-wide queue, and Volley calls the listeners
        // above on the main thread, so they can touch views and dialogs directly.
        RequestQueue requestQueue = ((GlobalMainClass) context.getApplicationContext()).getRequestQueue();
        requestQueue.add(stringRequest);


    }
    /**
     * Checks a logout code by POSTing the username, the code and custId as form fields to a
     * separate endpoint, which answers with a JSON object instead of a count. On success it ends
     * the other sessions through forcelogout and then sends the user to Login.
     */
    private void verifyOTPforlogout() {
        progressDialog.setMessage("Verifying OTP...");
        progressDialog.show();
        JSONObject wherefilter = new JSONObject();
        try {
            wherefilter.put("username",mobilenum);
            wherefilter.put("logoutotp",otp);


        } catch (JSONException e) {
            e.printStackTrace();
        }
        String urlpath = Config.API + "custs/verifylogoutOTP";

        Log.i("ebikerentalcall","verifyOTP url"+ urlpath);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, urlpath,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        Log.i("ebikerentalcall","verifyOTP res : " + response);
                        try {
                            JSONObject jobj = new JSONObject(response);
                            Log.i("ebikerentalcall","res len" + jobj.length());
                            // An empty object {} means the code did not match. A non-empty object
                            // with a non-null id means success. Any other non-empty body, such as
                            // {"id":null}, gets the generic message instead of the wrong-code
                            // alert.
                            if (jobj.length()>0){
                                if (jobj.has("id") && !jobj.isNull("id")){

                                    // The force-logout call runs in the background and is not
                                    // awaited, so the success dialog appears whatever that call
                                    // returns.
                                    forcelogout(jobj.getString("id"));

                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(OTP.this);
                                    alertDialog.setTitle(Html.fromHtml(getString(R.string.logoutotpsuccess)));
                                    alertDialog.setMessage(Html.fromHtml(getString(R.string.logintobookride)));

                                    final AlertDialog dialog = alertDialog.create();
                                    dialog.setCancelable(false);
                                    dialog.setButton("Ok",new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent loginintent = new Intent(OTP.this,Login.class);
                                            loginintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(loginintent);
                                            finish();
                                        }
                                    });
                                    dialog.show();
                                }else{
                                    showWrongmsg(getString(R.string.wrongmsg));
                                }
                            }else{
                                Log.i("ebikerentalcall","res null" );
                                if (Config.sdk < Build.VERSION_CODES.JELLY_BEAN) {
                                    otpnum.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.rectangle_error));
                                } else {
                                    otpnum.setBackground(ContextCompat.getDrawable(context, R.drawable.rectangle_error));
                                }
                                showInfoAlert(getString(R.string.wrongotp));
                            }





                        } catch (JSONException e) {
                            Log.i("ebikerentalcall", "JSONException " + e.getMessage());
                            showWrongmsg(getString(R.string.wrongmsg));
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        Log.i("ebikerentalcall", "verifyOTP err " + error.getMessage());
                        String errormsg = error.getMessage();
                        if ( error instanceof NoConnectionError) {
                            errormsg = getString(R.string.NoConnectionError);
                        } else if (error instanceof ServerError) {
                            errormsg = getString(R.string.ServerError);
                        } else if (error instanceof AuthFailureError) {
                            errormsg = getString(R.string.AuthFailureError);
                        } else if (error instanceof ParseError) {
                            errormsg = getString(R.string.ParseError);
                        } else if (error instanceof NetworkError) {
                            errormsg = getString(R.string.NetworkError);
                        } else if (error instanceof TimeoutError) {
                            errormsg = getString(R.string.TimeoutError);
                        }
                        showWrongmsg(errormsg);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("username", mobilenum);
                params.put("logoutotp", otp);
                params.put("logoutotpVerified", "1");
                params.put("custId", uid);

                return params;
            }
        };
        RequestQueue requestQueue = ((GlobalMainClass) context.getApplicationContext()).getRequestQueue();
        requestQueue.add(stringRequest);
    }

    /**
     * Reads back the stored code for this number and texts it. It queries the customer list with a
     * JSON filter, takes the first record, picks the field that matches the mode and hands the
     * value to sendOTP.
     */
    public void getotp(){
        JSONObject wherefilter = new JSONObject();
        try {
            wherefilter.put("username",mobilenum);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        progressDialog.setMessage("Sending OTP...");
        progressDialog.show();
        JSONObject filterobj = new JSONObject();
        try {
            filterobj.put("where",wherefilter);
            // Sorting by id in descending order with a limit of 1 picks the newest record for the
            // username. For example, the filter is {"where":{"username":"5550001111"},"order":"id
            // DESC","limit":"1"}, URL-encoded as in verifyOTP.
            filterobj.put("order","id DESC");
            filterobj.put("limit","1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String urlpath = Config.API + "custs?filter="+filterobj.toString();
        try {
            urlpath = Config.API + "custs?filter="+URLEncoder.encode(filterobj.toString(), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Log.i("ebikerentalcall","getotp url"+ urlpath);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, urlpath,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("ebikerentalcall","getotp res " + response);
                        try {
                            JSONArray jarr = new JSONArray(response);
                            // An empty array means no customer has this username, so there is no
                            // code to send.
                            if (jarr.length() == 0){
                                showWrongmsg(getString(R.string.wrongmsg));
                            }else{
                                JSONObject jobj = jarr.getJSONObject(0);
                                // Mode "1" uses forgototp, mode "2" uses logoutotp, and every
                                // other mode uses otp. A record missing the chosen key throws
                                // JSONException and ends in the generic message.
                                if (changepwd.equals("1")){
                                    sendOTP(jobj.getString("forgototp"));
                                }else if (changepwd.equals("2")){
                                    sendOTP(jobj.getString("logoutotp"));
                                }else{
                                    sendOTP(jobj.getString("otp"));
                                }
                                progressDialog.dismiss();
                            }
                            // The spinner is dismissed on every branch, including an empty result,
                            // before the SMS gateway replies; the outcome of sendOTP shows up
                            // later as its own alert or snackbar.
                            progressDialog.dismiss();
                        } catch (JSONException e) {
                            showWrongmsg(getString(R.string.wrongmsg));
                            progressDialog.dismiss();
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i("ebikerentalcall", "getotp err " + error.getMessage());
                        String errormsg = error.getMessage();
                        if ( error instanceof NoConnectionError) {
                            errormsg = getString(R.string.NoConnectionError);
                        } else if (error instanceof ServerError) {
                            errormsg = getString(R.string.ServerError);
                        } else if (error instanceof AuthFailureError) {
                            errormsg = getString(R.string.AuthFailureError);
                        } else if (error instanceof ParseError) {
                            errormsg = getString(R.string.ParseError);
                        } else if (error instanceof NetworkError) {
                            errormsg = getString(R.string.NetworkError);
                        } else if (error instanceof TimeoutError) {
                            errormsg = getString(R.string.TimeoutError);
                        }
                        showWrongmsg(errormsg);
                        progressDialog.dismiss();
                    }
                }
        );
        RequestQueue requestQueue = ((GlobalMainClass) context.getApplicationContext()).getRequestQueue();
        requestQueue.add(stringRequest);
    }
    /**
     * Delivers the given code by a GET to the SMS gateway at Config.SMS. Only the message text is
     * URL-encoded; the number is put into the query as it stands.
     */
    private void sendOTP(String otp) {
        // For example, with code 1234 the text "OTP for Whee : 1234" is encoded as
        // "OTP+for+Whee+%3A+1234" before it goes into the msg parameter.
        String msg = "OTP for Whee : "+otp;
        try {
            msg = URLEncoder.encode(msg,"utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The query joins fixed account and sender parameters with the recipient as msisdn and the
        // encoded message as msg.
        String smsurl = Config.SMS + "?user=YOUR_SMS_USER&password=YOUR_SMS_PASSWORD&msisdn="+mobilenum+"&sid=YOUR_SENDER_ID&msg="+msg+"&fl=0&gwid=2";
        Log.i("ebikerentalcall","sendOTP msisdn "+mobilenum);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, smsurl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("ebikerentalcall",response);
                        try {
                            JSONObject jobj = new JSONObject(response);
                            // The gateway's reply counts as delivered only when its ErrorMessage
                            // field is exactly "Success". Any other value, a missing field or a
                            // body that is not JSON all give the generic message.
                            if (jobj.has("ErrorMessage") && jobj.getString("ErrorMessage").equals("Success")){
                                Log.i("send response", response);
                                showInfoAlert(getString(R.string.sentotp));
                            }else{
                                showWrongmsg(getString(R.string.wrongmsg));
                            }
                        } catch (JSONException e) {
                            showWrongmsg(getString(R.string.wrongmsg));
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i("ebikerentalcall", "sms err " + error.getMessage());
                        showWrongmsg(getString(R.string.wrongmsg));
                    }
                }
        );
        RequestQueue requestQueue = ((GlobalMainClass) context.getApplicationContext()).getRequestQueue();
        requestQueue.add(stringRequest);

    }
    /**
     * The toolbar's up arrow, enabled in onCreate, behaves like the back button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Shows a red snackbar on otplayout that stays until the user taps OK. The empty listener is
     * enough, because tapping a snackbar action dismisses it.
     */
    public void showWrongmsg(String msg){
        Snackbar snack = Snackbar.make(findViewById(R.id.otplayout), msg, Snackbar.LENGTH_INDEFINITE)
                .setAction("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                })
                .setActionTextColor(getResources().getColor(android.R.color.holo_blue_dark));
        View view = snack.getView();
        view.setBackgroundColor(getResources().getColor(android.R.color.holo_red_light));
        snack.show();
    }
    /**
     * Shows a modal message with one OK button. Since it cannot be cancelled, back and touches
     * outside do not close it, and only OK does.
     */
    public void showInfoAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * The same indefinite snackbar as showWrongmsg, but on an orange background for informational
     * text.
     */
    public void showInfomsg(String msg){
        Snackbar snack = Snackbar.make(findViewById(R.id.otplayout), msg, Snackbar.LENGTH_INDEFINITE)
                .setAction("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                })
                .setActionTextColor(getResources().getColor(android.R.color.holo_blue_dark));
        View view = snack.getView();
        view.setBackgroundColor(getResources().getColor(android.R.color.holo_orange_light));
        snack.show();
    }

    /**
     * Asks the web backend to end the sessions of the given customer id, which here is the id
     * returned by the logout check rather than the field uid. The call is fire-and-forget: the
     * response and any error are only logged, and nothing in the UI depends on them.
     */
    private void forcelogout(String uid) {
        String furl = Config.WEB + "api/forceLogout.php?custId="+uid;
        Log.i("ebikerentalcall","forcelogout :"+furl);
        StringRequest forcelogoutreq = new StringRequest(Request.Method.GET, furl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Log.i("ebikerentalcall","forcelogout response"+response);

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i("ebikerentalcall","forcelogout VolleyError"+error.getMessage());
                    }
                }
        );
        RequestQueue requestQueue = ((GlobalMainClass) context.getApplicationContext()).getRequestQueue();
        requestQueue.add(forcelogoutreq);
    }
}
