/*
 * Lets a user set a new password for the account id passed in the launching intent. The button
 * runs validate_password and then validate_cpassword, and only when both pass does it show the
 * blocking spinner and call updatePassword. updatePassword sends a PATCH carrying the new password
 * through the app-wide request queue. Success opens a non-cancellable alert whose OK button
 * restarts the app at Login on a fresh task. Any failure is mapped to a localized message and
 * shown in a red Snackbar. Both outcomes dismiss the spinner that was shown before the request.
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

import java.util.HashMap;
import java.util.Map;

public class ChangePassword extends AppCompatActivity {

    /**
     * Log tag for the request URL and for error messages.
     */
    private static final String TAG = "ChangePasswordResult";
    /**
     * Held so the anonymous listeners can reach the Application and fetch the shared request
     * queue.
     */
    final Context context = this;
    /**
     * Built in onCreate as non-cancellable, so the user cannot dismiss it while the request is in
     * flight.
     */
    ProgressDialog progressDialog;
    Button btnnext;
    /**
     * These defaults hold only when the intent has no extras. With uid "0" the PATCH goes to
     * custs/0.
     */
    String mobilenum = "", uid = "0";
    private EditText password, cpassword;
    private TextInputLayout inputLayoutPassword, inputLayoutCPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Loading...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // If extras exist but lack a key, Bundle.getString returns null, and that null replaces
        // the default.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mobilenum = extras.getString("mobilenum");
            uid = extras.getString("uid");
        }
        // Shows which mobile number the password is being changed for.
        getSupportActionBar().setSubtitle(mobilenum);

        btnnext = (Button) findViewById(R.id.btnnext);
        password = (EditText) findViewById(R.id.password);
        cpassword = (EditText) findViewById(R.id.cpassword);
        inputLayoutPassword = (TextInputLayout) findViewById(R.id.text_input_password);
        inputLayoutCPassword = (TextInputLayout) findViewById(R.id.text_input_cpassword);

        btnnext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first field is checked first, so its error and focus win when both fields
                // are wrong.
                if (!validate_password()) {
                    return;
                }
                if (!validate_cpassword()) {
                    return;
                }
                // Shown before the request is queued. Each callback dismisses it, so it never
                // stays up after a reply.
                progressDialog.show();
                updatePassword();
            }
        });
    }

    private void updatePassword() {
        // Captured as a final so that getParams can still read it when Volley builds the body
        // later, on another thread.
        final String pwd = password.getText().toString();
        // For example, uid "42" gives Config.API + "custs/42".
        String url = Config.API + "custs/" + uid;
        Log.i(TAG, "updatePassword " + url);
        StringRequest stringRequest = new StringRequest(Request.Method.PATCH, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Dismissed before the alert opens, so the two dialogs never stack.
                        progressDialog.dismiss();
                        showInfoAlert(getString(R.string.pwdchanged));
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i(TAG, "updatePassword err " + error.getMessage());
                // Volley's own message is the fallback. The chain overrides it for known
                // subclasses. NoConnectionError is tested before NetworkError because it is a
                // subclass of it and would otherwise get the generic network text.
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
                progressDialog.dismiss();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("password", pwd);
                return params;
            }
        };
        // The cast requires the app's Application to be GlobalMainClass. Every screen shares its
        // one lazily created queue.
        RequestQueue requestQueue = ((GlobalMainClass) context.getApplicationContext()).getRequestQueue();
        requestQueue.add(stringRequest);
    }

    /**
     * Measures the trimmed text. Empty text gets the hint message. Otherwise the length must be 6
     * to 20 inclusive: "abc" (3) fails, "abcdef" (6) passes, and 21 characters fail. Both failures
     * move focus to the field.
     */
    private boolean validate_password() {
        int passlen = password.getText().toString().trim().length();

        if (password.getText().toString().trim().isEmpty()) {
            inputLayoutPassword.setError(getString(R.string.hint_password));
            requestFocus(password);
            return false;
        } else if (passlen < 6 || passlen > 20) {
            inputLayoutPassword.setError(getString(R.string.err_validemsg_password));
            requestFocus(password);
            return false;
        } else {
            // Clears the error and also removes the space the layout reserved for it.
            inputLayoutPassword.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * The confirmation must be non-empty and equal to the password once both are trimmed. So
     * "pass12 " matches "pass12", but "pass12" does not match "Pass12".
     */
    private boolean validate_cpassword() {
        if (cpassword.getText().toString().trim().isEmpty()) {
            inputLayoutCPassword.setError(getString(R.string.hint_cpassword));
            requestFocus(cpassword);
            return false;
        } else if (!password.getText().toString().trim().equals(cpassword.getText().toString().trim())) {
            inputLayoutCPassword.setError(getString(R.string.err_validemsg_cpassword));
            requestFocus(cpassword);
            return false;
        } else {
            inputLayoutCPassword.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * The keyboard is forced visible only when the view actually accepted focus.
     */
    private void requestFocus(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Non-cancellable, so OK is the only way out. The new-task and clear-task flags drop this
     * screen and everything under it, so back cannot return here.
     */
    public void showInfoAlert(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(ChangePassword.this, Login.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Stays up until the user acts. The OK action has an empty handler because tapping a Snackbar
     * action already dismisses it. The red background marks it as an error.
     */
    public void showWrongmsg(String msg) {
        Snackbar snackbar = Snackbar.make(findViewById(R.id.changepwdlayout), msg, Snackbar.LENGTH_INDEFINITE)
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
        // The toolbar's up arrow behaves like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
