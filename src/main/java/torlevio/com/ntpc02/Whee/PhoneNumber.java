/*
 * Runs a sign-up screen that takes a phone number and a password entered twice, checks them
 * locally, then asks a REST backend whether a customer with that username already exists. An empty
 * lookup result leads to a POST that creates the customer, an existing but unverified record is
 * PATCHed with a fresh code and the new password, and a verified record sends the user to the
 * login screen. After a create or update, any code in the server's reply is texted to the number
 * through an SMS gateway and the OTP screen opens with the number and record id. All requests go
 * through the application's shared Volley queue, and failures end in a red Snackbar.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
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

public class PhoneNumber extends AppCompatActivity {

    private static final String TAG = "PhoneNumberResult";
    /**
     * Holds the activity itself so the anonymous listeners can reach the application object, which
     * must be a GlobalMainClass for the request-queue casts below to succeed.
     */
    final Context context = this;
    Button btnnext;
    ProgressDialog progressDialog;
    private EditText mobilenum,password,cpassword;
    private static final String PASSWORD_PATTERN = "^\\w{6,20}$";
    private TextInputLayout inputLayoutUserName,inputLayoutPassword, inputLayoutCPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup);

        // Built once and reused, and made non-cancelable so the spinner stays up until a listener
        // of the lookup request dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Loading...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        btnnext = (Button) findViewById(R.id.btnnext);

        mobilenum = (EditText)findViewById(R.id.mobilenum);
        password = (EditText)findViewById(R.id.password);
        cpassword = (EditText)findViewById(R.id.cpassword);

        inputLayoutUserName = (TextInputLayout) findViewById(R.id.text_input_layout);
        inputLayoutPassword = (TextInputLayout) findViewById(R.id.text_input_password);
        inputLayoutCPassword = (TextInputLayout) findViewById(R.id.text_input_cpassword);

        // The number may arrive prefilled from the launching screen under the "phoneno" extra;
        // without extras the field starts empty.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mobilenum.setText(extras.getString("phoneno"));
        }

        // Each watcher re-runs its field's validator on every edit, so an error shown after a
        // failed submit clears as soon as the input becomes valid.
        mobilenum.addTextChangedListener(new MyTextWatcher(mobilenum));
        password.addTextChangedListener(new MyTextWatcher(password));
        cpassword.addTextChangedListener(new MyTextWatcher(cpassword));

        btnnext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in field order and stop at the first failure, so only the first bad
                // field gets the error focus and no request is sent.
                if (!validate_mobilenum()) {
                    return;
                }
                if (!validate_password()) {
                    return;
                }
                if (!validate_cpassword()) {
                    return;
                }

                String username = mobilenum.getText().toString();

                // Builds a where-filter such as {"where":{"username":"5551234"}} that the backend
                // uses to look up a customer by the typed number.
                JSONObject where = new JSONObject();
                try {
                    where.put("username", username);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Shown before the request is queued; both the success and the error listener of
                // this lookup dismiss it.
                progressDialog.show();

                JSONObject filter = new JSONObject();
                try {
                    filter.put("where", where);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The unencoded URL is only a fallback for when encoding throws; UTF-8 is required
                // on every Java platform, so the encoded form below normally replaces it.
                String urlString = Config.API + "custs?filter="+filter.toString();
                try {
                    // The JSON braces, quotes and colons must be percent-encoded to be legal in a
                    // query string.
                    urlString = Config.API + "custs?filter=" + URLEncoder.encode(filter.toString(), "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                Log.i(TAG, "url: "+urlString);

                StringRequest stringRequest = new StringRequest(
                        Request.Method.GET, urlString,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                Log.i(TAG, "res : " + response);
                                try {
                                    JSONArray jsonArray = new JSONArray(response);
                                    // An empty array means no customer has this username yet, so a
                                    // new one is created.
                                    if (jsonArray.length() == 0) {
                                        createUser();
                                    } else {
                                        // Only the first match is examined; any further records
                                        // with the same username are ignored.
                                        JSONObject jsonObject = jsonArray.getJSONObject(0);
                                        checkUser(jsonObject);
                                    }
                                } catch (JSONException e) {
                                    showWrongmsg(getString(R.string.wrongmsg));
                                    e.printStackTrace();
                                }
                                // This runs once the next request has been queued, not when it
                                // finishes, because createUser and updateUser only enqueue their
                                // work.
                                progressDialog.dismiss();
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i(TAG, " url err " + error.getMessage());
                        String msg = error.getMessage();
                        // NoConnectionError is a subclass of NetworkError in Volley, so it has to
                        // be tested first or it would get the generic network message; an error of
                        // none of these types keeps its own message.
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
                // Requests share the application's single queue rather than one per activity.
                RequestQueue requestQueue = ((GlobalMainClass) context.getApplicationContext()).getRequestQueue();
                requestQueue.add(stringRequest);

            }
        });

    }

    /**
     * Length is measured after trimming, so "  abc12  " counts 5 characters and fails the 6 to 20
     * range; the untrimmed text is what later gets sent.
     */
    private boolean validate_password() {
        int passlen=password.getText().toString().trim().length();

        if (password.getText().toString().trim().isEmpty() ) {
            inputLayoutPassword.setError(getString(R.string.hint_password));
            requestFocus(password);
            return false;
        } else if (passlen<6 || passlen>20) {
            inputLayoutPassword.setError(getString(R.string.err_validemsg_password));
            requestFocus(password);
            return false;
        } else {
            inputLayoutPassword.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * Must run after validate_password in the submit chain, because it compares against the
     * password field's current text.
     */
    private boolean validate_cpassword() {
        if (cpassword.getText().toString().trim().isEmpty()) {
            inputLayoutCPassword.setError(getString(R.string.hint_cpassword));
            requestFocus(cpassword);
            return false;
        } else if (!password.getText().toString().trim().equals(cpassword.getText().toString().trim())){
            inputLayoutCPassword.setError(getString(R.string.err_validemsg_cpassword));
            requestFocus(cpassword);
            return false;
        } else {
            inputLayoutCPassword.setErrorEnabled(false);
        }

        return true;
    }


    /**
     * Only checks that the trimmed number is non-empty; length and digits are not checked here.
     */
    private boolean validate_mobilenum() {
        if (mobilenum.getText().toString().trim().isEmpty()) {
            inputLayoutUserName.setError(getString(R.string.enter_phone_number));
            requestFocus(mobilenum);
            return false;
        } else {
            inputLayoutUserName.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * The keyboard is forced visible only if the view actually accepted focus.
     */
    private void requestFocus(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * LENGTH_INDEFINITE keeps the message until the user taps OK; the empty click handler is
     * enough because a Snackbar dismisses itself when its action is tapped.
     */
    public void showWrongmsg(String msg) {
        Snackbar snackbar = Snackbar

                .make(findViewById(R.id.phonereglayout), msg, Snackbar.LENGTH_INDEFINITE)
                .setAction("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                }).setActionTextColor(getResources().getColor(android.R.color.holo_blue_dark));
        View sbView = snackbar.getView();
        sbView.setBackgroundColor(getResources().getColor(android.R.color.holo_red_light));
        snackbar.show();

    }

    /**
     * nextInt(10000) yields 0 to 9999 and %04d pads it, so 42 becomes "0042" and every code is
     * exactly four digits.
     */
    private String generateOTP() {
        return String.format("%04d", new SecureRandom().nextInt(10000));
    }

    /**
     * Called only when the lookup returned no match; the fields are read into finals because
     * getParams runs later on Volley's side and needs fixed values.
     */
    private void createUser() {
        final String username = mobilenum.getText().toString();
        final String pwd = password.getText().toString();
        // This locally made code is what goes to the server; the code texted later is whichever
        // one the server echoes back.
        final String otp = generateOTP();
        JSONObject user = new JSONObject();
        try {
            user.put("otp", otp);
            user.put("realm", "Customer");
            user.put("username", username);
            user.put("email", username + "@mail.example");
            user.put("password", pwd);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Volley sends the map from getParams as the form body of this POST, and the email is
        // derived from the phone number plus a fixed domain.
        final String url = Config.API + "custs/createCustomer_custom";
        Log.i(TAG, "CreateUSer " +url);
        StringRequest stringRequest = new StringRequest(
                Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i(TAG, "createUser resp" + response);
                        try {
                            // The create endpoint's reply is read as an array and its first
                            // element is used; a non-array reply or one without "id" lands in the
                            // JSONException branch.
                            JSONArray jsonArray = new JSONArray(response);
                            JSONObject jsonObject = jsonArray.getJSONObject(0);
                            // No SMS is sent when the reply lacks "otp", but the OTP screen still
                            // opens.
                            if (jsonObject.has("otp")) {
                                String otp = jsonObject.getString("otp");
                                sendOTP(otp);
                            }
                            // "changepwd" set to "0" passes the OTP screen a mode flag; the same
                            // three extras are sent after an update.
                            Intent i = new Intent(PhoneNumber.this, OTP.class);
                            i.putExtra("mobilenum", mobilenum.getText().toString());
                            i.putExtra("id", jsonObject.getString("id"));
                            i.putExtra("changepwd", "0");
                            startActivity(i);

                        } catch (JSONException e) {
                            showWrongmsg(getString(R.string.wrongmsg));
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i(TAG, "createUSer err " + error.getMessage());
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
                Map<String, String> params = new HashMap<String, String>();
                params.put("otp", otp);
                params.put("otpVerified", "0");
                params.put("realm", "Customer");
                params.put("username", username);
                params.put("email", username + "@mail.example");
                params.put("password", pwd);
                Log.i(TAG, "createusder param//" + params.keySet());
                return params;
            }
        };
        RequestQueue requestQueue = ((GlobalMainClass) context.getApplicationContext()).getRequestQueue();
        requestQueue.add(stringRequest);
    }

    /**
     * Decides between the verified and unverified cases for an existing record; a record without
     * "otpVerified" is treated as unverified and gets updated.
     */
    private void checkUser(JSONObject jsonObject) {
        try {
            // getBoolean throws if the value cannot be read as a boolean, which shows the generic
            // error instead of either branch.
            if (jsonObject.has("otpVerified") && jsonObject.getBoolean("otpVerified")) {
                showInfoAlert(getString(R.string.alreadyregister));
            } else {
                updateUser(jsonObject.getString("id"));
            }
        } catch (JSONException e) {
            showWrongmsg(getString(R.string.wrongmsg));
            e.printStackTrace();
        }
    }

    /**
     * The dialog cannot be dismissed by back or an outside tap; OK starts the login screen while
     * this activity stays on the back stack.
     */
    public void showInfoAlert(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                Intent i = new Intent(PhoneNumber.this, Login.class);
                startActivity(i);

            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Sends only the new code, a reset otpVerified flag and the new password, leaving username and
     * email on the record as they are.
     */
    private void updateUser(String id) {
        final String username = mobilenum.getText().toString();
        final String pwd = password.getText().toString();
        final String otp = generateOTP();
        JSONObject user = new JSONObject();
        try {
            user.put("otp", otp);
            user.put("realm", "Customer");
            user.put("username", username);
            user.put("email", username + "@mail.example");
            user.put("password", pwd);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The record id from the lookup forms the path, so the PATCH targets exactly the matched
        // customer.
        String url = Config.API + "custs/" + id;
        Log.i(TAG, "update user url " + url);
        StringRequest stringRequest = new StringRequest(
                Request.Method.PATCH, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i(TAG, "updateuser res " + response);
                        try {
                            // Unlike the create reply, this response is parsed as a single object,
                            // and its "id" is forwarded to the OTP screen.
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.has("otp")) {
                                String otp = jsonObject.getString("otp");
                                sendOTP(otp);
                            }
                            Intent i = new Intent(PhoneNumber.this, OTP.class);
                            i.putExtra("mobilenum", mobilenum.getText().toString());
                            i.putExtra("id", jsonObject.getString("id"));
                            i.putExtra("changepwd", "0");
                            startActivity(i);
                        } catch (JSONException e) {
                            showWrongmsg(getString(R.string.wrongmsg));
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i(TAG, "update user err " + error.getMessage());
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
                // Volley also sends these parameters as a form body for PATCH.
                Map<String, String> params = new HashMap<String, String>();
                params.put("otp", otp);
                params.put("otpVerified", "0");
                params.put("password", pwd);
                Log.i(TAG, "updateuser param//" + params.keySet());
                return params;
            }
        };
        RequestQueue requestQueue = ((GlobalMainClass) context.getApplicationContext()).getRequestQueue();
        requestQueue.add(stringRequest);
    }

    /**
     * Runs only after the server has answered a create or update, and texts the code it was given
     * to the number currently in the field.
     */
    private void sendOTP(String otp) {
        String message = "OTP for Whee : " + otp;
        String msisdn = mobilenum.getText().toString();
        try {
            message = URLEncoder.encode(message, "utf-8");
            msisdn = URLEncoder.encode(msisdn, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Both the message and the number are URL-encoded first so spaces and symbols such as "+"
        // survive in the query string.
        String url = Config.SMS + "?user=YOUR_SMS_USER&password=YOUR_SMS_PASSWORD&msisdn=" + msisdn + "&sid=YOUR_SENDER_ID&msg=" + message + "&fl=0&gwid=2";
        StringRequest stringRequest = new StringRequest(
                Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // A reply containing "OK" is only logged; any other reply is silently
                        // ignored, and only a transport error is shown to the user.
                        if (response != null) {
                            if (response.contains("OK")) {
                                Log.i(TAG, "send response" + response);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showWrongmsg(getString(R.string.wrongmsg));
            }
        });
        RequestQueue requestQueue = ((GlobalMainClass) context.getApplicationContext()).getRequestQueue();
        requestQueue.add(stringRequest);
    }

    /**
     * Builds length random capital letters followed by eight zero-padded digits, so length 3 might
     * give "QZK00451207", eleven characters in all.
     */
    public static String generateTripnum(final int length) {
        final StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(Config.RANDOM.nextInt("ABCDEFGHIJKLMNOPQRSTUVWXYZ".length())));
        }
        // nextInt(100000000) gives 0 to 99999999, and %08d pads it so the digit part is always
        // eight characters.
        String numpart = String.format("%08d", Config.RANDOM.nextInt(100000000));
        return sb.toString()+numpart;
    }

    /**
     * One watcher instance is attached to each input and remembers its view, so afterTextChanged
     * can pick the matching validator by view id.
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

        /**
         * Any view id other than the three inputs falls through the switch without validating.
         */
        public void afterTextChanged(Editable editable) {
            switch (view.getId()) {
                case R.id.mobilenum:
                    validate_mobilenum();
                    break;
                case R.id.password:
                    validate_password();
                    break;
                case R.id.cpassword:
                    validate_cpassword();
                    break;
            }
        }
    }
}
