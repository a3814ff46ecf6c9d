/*
 * Edits the signed-in customer's name and email. The fields are prefilled from the user map stored
 * by SessionManager. The save button validates name and then email, and only when both are
 * non-empty shows a spinner and PATCHes the trimmed values to the customer record. On success the
 * id, fname and email from the response are written back into the session alongside the other
 * stored fields, unchanged. The screen then finishes with RESULT_OK. JSON or network failures keep
 * the screen open and show a red Snackbar.
 */
package torlevio.com.ntpc02.Whee;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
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

import org.json.JSONException;
import org.json.JSONObject;

public class EditProfile extends AppCompatActivity {

    private static final String TAG = "EditProfileResult";
    final Context context = this;
    ProgressDialog progressDialog;
    /**
     * Both are set in onCreate. The user map is a snapshot taken when the screen opens, and
     * updateProfile takes its customerid and the unchanged fields from it.
     */
    SessionManager session;
    HashMap<String, String> user;
    Button btnsave;
    private EditText name, email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Loading...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        session = new SessionManager(getApplicationContext());
        user = session.getUserDetails();

        name = (EditText) findViewById(R.id.name);
        email = (EditText) findViewById(R.id.email);
        btnsave = (Button) findViewById(R.id.btnsave);
        // Keys as the session stores them. A missing key yields null, which setText shows as empty
        // text.
        name.setText(user.get("profilename"));
        email.setText(user.get("custemailid"));

        btnsave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!validate_name()) {
                    return;
                }
                if (!validate_email()) {
                    return;
                }
                progressDialog.show();
                updateProfile();
            }
        });
    }

    /**
     * Only checks for non-empty text after trimming. The error icon goes on the EditText itself,
     * and setError(null) removes it.
     */
    private boolean validate_name() {
        if (name.getText().toString().trim().isEmpty()) {
            name.setError(getString(R.string.err_msg_name));
            requestFocus(name);
            return false;
        } else {
            name.setError(null);
        }
        return true;
    }

    /**
     * Same rule as the name check: only emptiness is tested, after trimming.
     */
    private boolean validate_email() {
        if (email.getText().toString().trim().isEmpty()) {
            email.setError(getString(R.string.err_msg_email));
            requestFocus(email);
            return false;
        } else {
            email.setError(null);
        }
        return true;
    }

    private void requestFocus(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    private void updateProfile() {
        // Trimmed and captured as finals for getParams, which Volley calls later while building
        // the form body.
        final String fname = name.getText().toString().trim();
        final String emailid = email.getText().toString().trim();
        // For example, customerid "17" gives Config.API + "customers/17".
        String url = Config.API + "customers/" + user.get("customerid");
        Log.i(TAG, "updateProfile " + url);
        StringRequest stringRequest = new StringRequest(Request.Method.PATCH, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Dismissed before parsing, so the spinner goes away even when the
                        // response is not valid JSON.
                        progressDialog.dismiss();
                        try {
                            JSONObject customer = new JSONObject(response);
                            // Only id, fname and email come from the server. The other seven
                            // arguments are passed back from the snapshot so the session keeps
                            // them. A missing key in the response throws JSONException and lands
                            // in the catch below.
                            session.updateProfile(customer.getString("id"), customer.getString("fname"),
                                    customer.getString("email"), user.get("profileflag"), user.get("custstatus"),
                                    user.get("docvarifiedflag"), user.get("referralcode"), user.get("profileimg"),
                                    user.get("uniquedeviceId"));
                            // Lets an activity that started this screen for a result know the
                            // profile changed.
                            setResult(RESULT_OK);
                            finish();
                        } catch (JSONException e) {
                            // A bad response keeps the user on this screen with the values still
                            // typed in.
                            showWrongmsg(getString(R.string.wrongmsg));
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i(TAG, "updateProfile err " + error.getMessage());
                // Falls back to Volley's message. NoConnectionError is tested before its
                // superclass NetworkError.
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
                // Sent as form fields "fname" and "email", matching the keys read back from the
                // response.
                Map<String, String> params = new HashMap<String, String>();
                params.put("fname", fname);
                params.put("email", emailid);
                return params;
            }
        };
        // Uses the single queue owned by the Application object.
        RequestQueue requestQueue = ((GlobalMainClass) context.getApplicationContext()).getRequestQueue();
        requestQueue.add(stringRequest);
    }

    /**
     * An indefinite red Snackbar. The empty OK handler exists so the user can dismiss it.
     */
    public void showWrongmsg(String msg) {
        Snackbar snackbar = Snackbar.make(findViewById(R.id.editprofilelayout), msg, Snackbar.LENGTH_INDEFINITE)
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
        // The up arrow acts as back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
