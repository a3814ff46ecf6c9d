/*
 * Lets a customer enter a mobile number and starts the logout one-time-code flow for it. The Next
 * button validates the field, then checkUserexist fetches the newest customer record with that
 * number as username. Only if that record has otpVerified true is its id kept in uid and updateOTP
 * called. updateOTP stores a fresh four-digit code on the record. On a positive update count it
 * calls sendOTP and opens OTP with the number, uid and changepwd "2". Both requests share the one
 * ProgressDialog and the application's Volley queue, and every outcome ends in a dismiss plus a
 * snackbar, an alert or the next screen.
 */
package torlevio.com.ntpc02.Whee;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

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
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogoutOTP extends AppCompatActivity {
    Button btnnext;
    private EditText mobilenum;
    private TextInputLayout inputLayoutUserName;
    /**
     * The activity itself, later cast through getApplicationContext to GlobalMainClass to reach
     * the shared request queue.
     */
    final Context context = this;
    /**
     * One spinner is reused by every request; its message is swapped before each show.
     */
    ProgressDialog progressDialog;
    /**
     * Stays "0" until a verified record is found; it is read in updateOTP's success handler, so it
     * must be set before updateOTP runs.
     */
    String uid="0";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logout_otp);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        progressDialog=new ProgressDialog(LogoutOTP.this);
        // The user cannot close the spinner, so every response and error path below must call
        // dismiss, or the screen stays blocked.
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Loading...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        btnnext=(Button)findViewById(R.id.btnnext);
        mobilenum = (EditText) findViewById(R.id.mobilenum);
        inputLayoutUserName=(TextInputLayout)findViewById(R.id.text_input_layout);

        mobilenum.addTextChangedListener(new MyTextWatcher(mobilenum));


        btnnext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A blank or whitespace-only number stops here with the field error shown, and no
                // request is sent.
                if (!validate_mobilenum()) {
                    return;
                }

                final String mobile_number = mobilenum.getText().toString();
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("username", mobile_number);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                progressDialog.show();
                checkUserexist();
            }
        });
    }

    /**
     * Asks the customer endpoint for at most one record matching the typed number, newest id
     * first. For input 9876543210 the filter is {"where":{"username":"9876543210"},"order":"id
     * DESC","limit":"1"}, URL-encoded into the filter query parameter of a GET.
     */
    public void checkUserexist() {
        JSONObject whereClass=new JSONObject();
        try {
            whereClass.put("username",mobilenum.getText().toString());
        }catch(JSONException e)
        {
            e.printStackTrace();
        }

        progressDialog.setMessage("Checking for user...");
        progressDialog.show();

        JSONObject jsonrequest=new JSONObject();
        try {
            jsonrequest.put("where",whereClass);
            jsonrequest.put("order","id DESC");
            jsonrequest.put("limit","1");
        }catch (JSONException e)
        {
            e.printStackTrace();
        }
        // The unencoded URL is kept only if encoding throws, which cannot happen for UTF-8 since
        // every Java platform supports it.
        String url=Config.API + "custs?filter="+jsonrequest.toString();
        try {
            url=Config.API + "custs?filter="+URLEncoder.encode(jsonrequest.toString(),"utf-8");
        }catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        Log.i("ebikerentalcall","LogoutOTP "+url);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                Log.i("ebikerentalcall","LogoutOTP res "+response);
                try
                {

                    // The body must be a JSON array; any other shape throws JSONException and
                    // falls to the generic message in the catch.
                    JSONArray jsonArray = new JSONArray(response);
                    // An empty array means no customer has this username, and the alert's OK sends
                    // the user to PhoneNumber.
                    if(jsonArray.length() == 0)
                    {
                        progressDialog.dismiss();
                        showInfoAlert(getString(R.string.notregister));

                    }
                    else
                    {
                        JSONObject jsonObject = jsonArray.getJSONObject(0);

                        // The id is saved before updateOTP so the later intent carries it. The
                        // early return skips the dismisses below, because updateOTP keeps the
                        // spinner up with a new message.
                        if (jsonObject.has("otpVerified") && jsonObject.getBoolean("otpVerified")) {
                            uid=jsonObject.getString("id");
                            updateOTP(mobilenum.getText().toString());
                            return;
                        }
                        else if (jsonObject.has("otpVerified") && !jsonObject.getBoolean("otpVerified"))
                        {
                            progressDialog.dismiss();
                            showInfoAlert(getString(R.string.notregister));
                        }
                        else {
                            showWrongmsg(getString(R.string.wrongmsg));
                        }
                        progressDialog.dismiss();
                    }
                    progressDialog.dismiss();


                }catch (JSONException e)
                {
                    showWrongmsg(getString(R.string.wrongmsg));
                    progressDialog.dismiss();
                    e.printStackTrace();
                }


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError)
            {
                Log.i("ebikerentalcall","LogoutOTP err  "+volleyError.getMessage());
                // Starts as Volley's own message, which may be null, and is replaced when the
                // error type is recognised. NoConnectionError is tested before NetworkError
                // because it is a subclass of it in Volley; reversed, it would get the network
                // text.
                String message = volleyError.getMessage();
                if (volleyError instanceof NoConnectionError) {
                    message = getString(R.string.NoConnectionError);

                } else if (volleyError instanceof ServerError) {
                    message = getString(R.string.ServerError);

                } else if (volleyError instanceof AuthFailureError) {
                    message = getString(R.string.AuthFailureError);

                } else if (volleyError instanceof ParseError) {
                    message = getString(R.string.ParseError);

                } else if (volleyError instanceof NetworkError) {
                    message = getString(R.string.NetworkError);

                } else if (volleyError instanceof TimeoutError) {
                    message = getString(R.string.TimeoutError);

                }
                showWrongmsg(message);
                progressDialog.dismiss();
            }
        });
        // The queue comes from the application object, so requests outlive this screen's views.
        // Their callbacks still use the activity's dialog and views.
        RequestQueue requestQueue = ((GlobalMainClass) context.getApplicationContext()).getRequestQueue();
        requestQueue.add(stringRequest);
    }
    private String generateOTP()
    {
        // nextInt(10000) yields 0 to 9999, and %04d pads with zeros, so 42 becomes "0042" and the
        // code is always four digits.
        return String.format("%04d", new SecureRandom().nextInt(10000));
    }
    /**
     * An indefinite snackbar stays until its OK action is tapped; the empty listener only lets the
     * default dismiss happen. It needs R.id.logoutlayout in the current layout.
     */
    public void showWrongmsg(String msg)  {

        Snackbar snackbar=Snackbar.make(findViewById(R.id.logoutlayout), msg ,Snackbar.LENGTH_INDEFINITE).setAction("OK",new View.OnClickListener() {

            @Override
            public void onClick(View v) {


            }
        }).setActionTextColor(getResources().getColor(android.R.color.holo_blue_dark));

        View sbView = snackbar.getView();
        sbView.setBackgroundColor(getResources().getColor(android.R.color.holo_red_light));
        snackbar.show();
    }
    private void requestFocus(View view) {
        // The keyboard is forced visible only when the view actually took focus.
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }
    /**
     * Checks only that the trimmed text is non-empty; length and digits are not checked.
     */
    private boolean validate_mobilenum()
    {
        if (mobilenum.getText().toString().trim().isEmpty()) {
            // The field's hint string doubles as the error text.
            inputLayoutUserName.setError(getString(R.string.hint_username));
            requestFocus(mobilenum);
            return false;
        }
        else {
            inputLayoutUserName.setErrorEnabled(false);
        }
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow is handled as a back press, and the call still falls through to the
        // superclass handler.
        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked; goto parent activity.
                onBackPressed();
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Re-runs validation after every edit, so the error clears as soon as a character is typed.
     * The switch on view id allows other fields, but only mobilenum is handled.
     */
    private class MyTextWatcher implements TextWatcher {
        private View view;
        private MyTextWatcher(View view) {
            this.view = view;
        }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
        public void afterTextChanged(Editable editable) {
            switch (view.getId()) {

                case R.id.mobilenum:
                    validate_mobilenum();
                    break;

            }
        }
    }
    /**
     * Sends the code by SMS with a GET to Config.SMS, using the number currently in the field as
     * msisdn. Nothing waits on the result: a "Success" ErrorMessage is only logged and other
     * values are ignored. An unparsable body or a network error shows the generic snackbar, and
     * the spinner is not touched.
     */
    private void sendOTP(final String otp) {

        String smstext="OTP for Whee : "+otp;

        try {
            // Encoding keeps the spaces and colon valid in the query string; "OTP for Whee : 0042"
            // becomes "OTP+for+Whee+%3A+0042".
            smstext=URLEncoder.encode(smstext,"utf-8");
        }catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }


        String url=Config.SMS + "?user=exampleuser&password=YOUR_SMS_PASSWORD&msisdn="+mobilenum.getText().toString()+"&sid=EXMPLE&msg="+smstext+"&fl=0&gwid=2";

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                try {
                    JSONObject jsonObject=new JSONObject(response);

                    if (jsonObject.has("ErrorMessage") && jsonObject.getString("ErrorMessage").equals("Success"))
                    {
                        Log.i("ebikerentalcall","send response"+response);
                    }

                }catch (JSONException e)
                {
                    showWrongmsg(getString(R.string.wrongmsg));
                    e.printStackTrace();
                }


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError)
            {
                showWrongmsg(getString(R.string.wrongmsg));

            }
        });
        RequestQueue requestQueue = ((GlobalMainClass) context.getApplicationContext()).getRequestQueue();
        requestQueue.add(stringRequest);
    }
    /**
     * The code is generated once and captured as final, so the value stored on the server by
     * getParams is the same one later texted by sendOTP. The update targets records whose username
     * equals contact_number, passed as an encoded where parameter on a POST.
     */
    private void updateOTP(final String contact_number) {
        final String otp=generateOTP();
        progressDialog.setMessage("Sending OTP...");
        progressDialog.show();

        JSONObject jsonObject1=new JSONObject();
        try {
            jsonObject1.put("username",contact_number);
        }catch (JSONException e)
        {
            e.printStackTrace();
        }
        String url=Config.API + "custs/update?where="+jsonObject1.toString();

        try {
            url=Config.API + "custs/update?where="+URLEncoder.encode(jsonObject1.toString(),"utf-8");
        }catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        Log.i("ebikerentalcall","updateOTP "+url);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                // Dismissed first on success so neither the next screen nor a snackbar sits behind
                // the spinner.
                progressDialog.dismiss();

                try {

                    final JSONObject jsonObject=new JSONObject(response);

                    // count is the number of updated records. Any positive count triggers the SMS
                    // and opens OTP at once, without waiting for the SMS response.
                    if (jsonObject.has("count") && jsonObject.getInt("count")>0)
                    {
                        sendOTP(otp);
                        Intent intent=new Intent(LogoutOTP.this,OTP.class);
                        intent.putExtra("mobilenum",mobilenum.getText().toString());
                        intent.putExtra("changepwd","2");
                        intent.putExtra("id",uid);
                        startActivity(intent);

                    }
                    else if (jsonObject.has("count") && jsonObject.getInt("count")==0)
                    {
                        showWrongmsg(getString(R.string.wrongmsg));
                    }

                } catch (JSONException e) {
                    showWrongmsg(getString(R.string.wrongmsg));
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError)
            {
                Log.i("ebikerentalcall","updateOTP err "+volleyError.getMessage());
                String message = volleyError.getMessage();
                if (volleyError instanceof NoConnectionError) {
                    message = getString(R.string.NoConnectionError);

                } else if (volleyError instanceof ServerError) {
                    message = getString(R.string.ServerError);

                } else if (volleyError instanceof AuthFailureError) {
                    message = getString(R.string.AuthFailureError);

                } else if (volleyError instanceof ParseError) {
                    message = getString(R.string.ParseError);

                } else if (volleyError instanceof NetworkError) {
                    message = getString(R.string.NetworkError);

                } else if (volleyError instanceof TimeoutError) {
                    message = getString(R.string.TimeoutError);

                }
                showWrongmsg(message);
                progressDialog.dismiss();
            }
        })
        {
            // Stores the new OTP on the user record and marks it unverified
            @Override
            protected Map<String, String> getParams() throws AuthFailureError
            {
                // Because this is a POST, Volley sends these pairs as a form-encoded body. The
                // flag is the string "0" since the map holds only strings.
                Map<String,String> params=new HashMap<String, String>();

                params.put("logoutotp",otp);
                params.put("logoutotpVerified","0");
                return params;
            }
        };
        RequestQueue requestQueue = ((GlobalMainClass) context.getApplicationContext()).getRequestQueue();
        requestQueue.add(stringRequest);





    }
    /**
     * Shows a non-cancelable alert whose OK opens PhoneNumber with the typed number as phoneno.
     * This activity is not finished, so back returns to it.
     */
    public void showInfoAlert(String msg)
    {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent=new Intent(LogoutOTP.this, PhoneNumber.class);
                        intent.putExtra("phoneno",mobilenum.getText().toString());
                        startActivity(intent);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
