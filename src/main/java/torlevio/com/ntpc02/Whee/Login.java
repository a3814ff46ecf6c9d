/*
 * Signs a user in with mobile number and password in two chained requests. login POSTs the
 * credentials plus the device's ANDROID_ID, and the token id and userId from its response feed
 * getCustomerdetails, which fetches the customer record with its documents. Success stores
 * everything through SessionManager.createLoginSession and replaces the task with HomePage4. The
 * spinner is shown once before the first request and dismissed only at the end of the chain or on
 * failure. Both requests share errorListener, which maps Volley errors, including a login from
 * another device, to a red Snackbar.
 */
package torlevio.com.ntpc02.Whee;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Login extends AppCompatActivity {

    private static final String TAG = "LoginResult";
    final Context context = this;
    ProgressDialog progressDialog;
    SessionManager session;
    Button btnlogin;
    TextView signup, logoutdevice;
    private EditText mobilenum, password;
    private TextInputLayout inputLayoutUserName, inputLayoutPassword;
    /**
     * Read in onCreate. It is sent with the login and later stored in the session.
     */
    private String android_id = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Settings.Secure.ANDROID_ID identifies this device to the server.
        android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        session = new SessionManager(getApplicationContext());

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Loading...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        btnlogin = (Button) findViewById(R.id.btnlogin);
        signup = (TextView) findViewById(R.id.signup);
        logoutdevice = (TextView) findViewById(R.id.logoutdevice);
        mobilenum = (EditText) findViewById(R.id.mobilenum);
        password = (EditText) findViewById(R.id.password);
        inputLayoutUserName = (TextInputLayout) findViewById(R.id.text_input_layout);
        inputLayoutPassword = (TextInputLayout) findViewById(R.id.text_input_password);

        btnlogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mobile number is checked first, so its error and focus take precedence over
                // the password's.
                if (!validate_mobilenum()) {
                    return;
                }
                if (!validate_password()) {
                    return;
                }
                progressDialog.show();
                login();
            }
        });
        signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Login.this, PhoneNumber.class));
            }
        });
        logoutdevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Login.this, LogoutOTP.class));
            }
        });
    }

    private void login() {
        // Captured as finals for getParams. The same username is later passed along to be stored
        // in the session.
        final String username = mobilenum.getText().toString();
        final String pwd = password.getText().toString();
        String url = Config.API + "custs/login";
        Log.i(TAG, "login " + url);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // On success the spinner stays up because getCustomerdetails continues the
                        // chain. Only a parse failure dismisses it here.
                        try {
                            JSONObject token = new JSONObject(response);
                            // id becomes the session token. userId becomes the custId filter in
                            // the next request.
                            getCustomerdetails(token.getString("id"), token.getString("userId"), username);
                        } catch (JSONException e) {
                            showWrongmsg(getString(R.string.wrongmsg));
                            progressDialog.dismiss();
                            e.printStackTrace();
                        }
                    }
                }, errorListener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("username", username);
                params.put("password", pwd);
                params.put("deviceId", android_id);
                return params;
            }
        };
        RequestQueue requestQueue = ((GlobalMainClass) context.getApplicationContext()).getRequestQueue();
        requestQueue.add(stringRequest);
    }

    private void getCustomerdetails(final String tokenid, final String userId, final String username) {
        // Builds a filter of the form {"include":"customerdocuments","where":{"custId":userId}},
        // so the customer record comes back with its documents embedded.
        JSONObject filter = new JSONObject();
        try {
            filter.put("include", "customerdocuments");
            filter.put("where", new JSONObject().put("custId", userId));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The unencoded URL is kept only if UTF-8 encoding throws. Otherwise the encoded form
        // replaces it, turning braces and quotes into percent escapes so the JSON survives as a
        // query value.
        String url = Config.API + "customers/findOne?filter=" + filter.toString();
        try {
            url = Config.API + "customers/findOne?filter=" + URLEncoder.encode(filter.toString(), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Log.i(TAG, "getCustomerdetails " + url);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // End of the chain, so the spinner is dismissed whether parsing succeeds
                        // or fails.
                        progressDialog.dismiss();
                        try {
                            JSONObject customer = new JSONObject(response);
                            String profileImg = "";
                            // optJSONArray yields null when the key is absent, and the loop
                            // condition guards that case. If several documents have doctype
                            // "Profile", the last one wins.
                            JSONArray documents = customer.optJSONArray("customerdocuments");
                            for (int i = 0; documents != null && i < documents.length(); i++) {
                                JSONObject document = documents.getJSONObject(i);
                                if (str(document, "doctype", "").equals("Profile")) {
                                    profileImg = str(document, "base64", "");
                                }
                            }
                            // The three name parts are joined with no separator: "A", null and "B"
                            // become "AB". Missing numeric-like fields default to "0": id,
                            // profileFlag and verifiedStatus.
                            session.createLoginSession(tokenid, userId, str(customer, "id", "0"), username,
                                    str(customer, "fname", "") + str(customer, "mname", "") + str(customer, "lname", ""),
                                    str(customer, "email", ""), str(customer, "customer_no", ""),
                                    str(customer, "profileFlag", "0"), str(customer, "status", ""),
                                    str(customer, "verifiedStatus", "0"), str(customer, "referralcode", ""),
                                    profileImg, android_id);
                            Intent intent = new Intent(Login.this, HomePage4.class);
                            // Clears the task so back from the home screen cannot return to Login.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        } catch (JSONException e) {
                            // A bad record leaves the user on Login. The spinner was already
                            // dismissed above.
                            showWrongmsg(getString(R.string.wrongmsg));
                            e.printStackTrace();
                        }
                    }
                }, errorListener);
        RequestQueue requestQueue = ((GlobalMainClass) context.getApplicationContext()).getRequestQueue();
        requestQueue.add(stringRequest);
    }

    /**
     * Returns the default when the key is absent or holds JSON null, since isNull is true for
     * both. getString converts other values to text, so a number 5 becomes "5".
     */
    private static String str(JSONObject json, String key, String empty) throws JSONException {
        return json.isNull(key) ? empty : json.getString(key);
    }

    /**
     * One listener serves both requests. Its getString calls run only when an error arrives, after
     * the activity exists.
     */
    final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.i(TAG, "err " + error.getMessage());
            String msg = error.getMessage();
            if (error instanceof NoConnectionError) {
                msg = getString(R.string.NoConnectionError);
            } else if (error instanceof ServerError) {
                msg = getString(R.string.ServerError);
            } else if (error instanceof AuthFailureError) {
                // Volley raises AuthFailureError for HTTP 401 and 403. The response body is then
                // scanned for the LOGIN_FAILED_OTHER_DEVICE marker to choose the more specific
                // message, and networkResponse is checked for null first.
                msg = getString(R.string.loginfailed);
                if (error.networkResponse != null && new String(error.networkResponse.data).contains("LOGIN_FAILED_OTHER_DEVICE")) {
                    msg = getString(R.string.otherdevicelogin);
                }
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
    };

    /**
     * Only checks for non-empty text after trimming. No format or length rule is applied to the
     * number.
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
     * Only checks for non-empty text. The 6 to 20 length rule used when changing a password is not
     * applied at login.
     */
    private boolean validate_password() {
        if (password.getText().toString().trim().isEmpty()) {
            inputLayoutPassword.setError(getString(R.string.hint_password));
            requestFocus(password);
            return false;
        } else {
            inputLayoutPassword.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * Forces the keyboard visible only when the view accepted focus.
     */
    private void requestFocus(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * An indefinite red Snackbar anchored on the login layout. The empty OK handler exists so the
     * user can dismiss it.
     */
    public void showWrongmsg(String msg) {
        Snackbar snackbar = Snackbar.make(findViewById(R.id.loginlayout), msg, Snackbar.LENGTH_INDEFINITE)
                .setAction("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                }).setActionTextColor(getResources().getColor(android.R.color.holo_blue_dark));
        View sbView = snackbar.getView();
        sbView.setBackgroundColor(getResources().getColor(android.R.color.holo_red_light));
        snackbar.show();
    }
}
