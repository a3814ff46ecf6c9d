/*
 * Launch screen that decides where the app opens. With no stored login it goes to Login. Otherwise
 * it fetches the customer record with its documents and stores the refreshed profile through
 * SessionManager.updateProfile. On success, parse failure or network error alike, it then calls
 * CheckModue. After a one-second delay CheckModue logs out a session whose device id is empty or
 * not this phone's ANDROID_ID, and blocks deactivated accounts with a dialog and a full logout.
 * Otherwise checkredirectpage opens a screen chosen by a "module" extra on the launching intent,
 * or HomePage4.
 */
package torlevio.com.ntpc02.Whee;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import extra.OnClearFromRecentService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Splashscreen extends AppCompatActivity {

    Handler handler;
    SessionManager session;
    /**
     * Filled in onCreate before any request is made, and read later by CheckModue for the device
     * check.
     */
    private String android_id = "";

    /**
     * Activity context used to reach the GlobalMainClass request queue through
     * getApplicationContext.
     */
    final Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splashscreen);

        // ANDROID_ID identifies this device to the app; it is compared with the device id stored
        // for the session.
        android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        Log.i("ebikerentalcall", "Unique ID : " + android_id);

        // The manager gets the application context, so the activities it starts carry NEW_TASK.
        session = new SessionManager(getApplicationContext());
        if (session.isLoggedIn()) {
            HashMap<String, String> user = session.getUserDetails();
            // The stored userId is sent as the custId filter; CheckModue runs only after this
            // request answers or fails.
            getCustomerdetails(user.get(session.KEY_USERID));
        } else {
            // No session: go straight to Login, skipping the device and status checks.
            Intent in = new Intent(Splashscreen.this, Login.class);
            in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Closing all the Activities
            in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(in);
            finish();
        }
    }

    /**
     * Chooses the destination from the launching intent's "module" extra. "RSA" opens RSAResponse
     * and passes roadsideassistId on as "id", "Promo Code" opens NotificationList, and "Profile
     * Verification" opens EditProfile. A missing bundle, a missing or unknown module, or a class
     * that cannot be loaded all end in showhomepage.
     */
    private void checkredirectpage() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (getIntent().getExtras().getString("module") != null) {
                String module = this.getIntent().getExtras().getString("module");
                try {
                    Class<?> homepage = Class.forName("torlevio.com.ntpc02.Whee.HomePage4");
                    if (module.equals("RSA")) {
                        String requote = getIntent().getExtras().getString("roadsideassistId");
                        Class<?> notification = Class.forName("torlevio.com.ntpc02.Whee.RSAResponse");
                        Intent intnoti = new Intent(getApplicationContext(), notification);
                        // setFlags leaves only CLEAR_TOP here, unlike showhomepage, and
                        // OnClearFromRecentService is not started on these paths.
                        intnoti.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intnoti.putExtra("id", requote);
                        startActivity(intnoti);
                        // finish keeps the splash screen out of the back stack.
                        finish();
                    } else if (module.equals("Promo Code")) {
                        Class<?> promopage = Class.forName("torlevio.com.ntpc02.Whee.NotificationList");
                        Intent intnoti = new Intent(getApplicationContext(), promopage);
                        intnoti.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intnoti);
                        finish();
                    } else if (module.equals("Profile Verification")) {
                        Class<?> promopage = Class.forName("torlevio.com.ntpc02.Whee.EditProfile");
                        Intent intnoti = new Intent(getApplicationContext(), promopage);
                        intnoti.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intnoti);
                        finish();
                    } else {
                        showhomepage();
                    }
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    showhomepage();
                }
            } else {
                showhomepage();
            }
        } else {
            showhomepage();
        }
    }

    /**
     * Starts OnClearFromRecentService, then opens HomePage4 in a new task that replaces any
     * existing activities, and closes the splash.
     */
    private void showhomepage() {
        startService(new Intent(getBaseContext(), OnClearFromRecentService.class));
        Intent intent = new Intent(Splashscreen.this, HomePage4.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Closing all the Activities
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Runs the session checks one second later on the main thread through a Handler. The device
     * check comes first: if the stored device id, just refreshed from the server, differs from
     * ANDROID_ID or is empty, forcelogoutUser clears the session without contacting the server.
     * Only a matching device reaches the deactivation check.
     */
    private void CheckModue() {

        Log.i("ebikerentalcall", "user_id not exist ");
        handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // Read again after the delay rather than reusing the result from onCreate.
                if (session.isLoggedIn()) {
                    Log.d("ebikerentalcall", "isSamelogin [" + android_id+"]");
                    // Example: a stored id "" makes isemptydevicelogin true, so logout is forced
                    // even if android_id is also empty; a stored id equal to a non-empty
                    // android_id passes both tests.
                    if (!session.isSamedevicelogin(android_id) || session.isemptydevicelogin()) {

                        session.forcelogoutUser();
                        finish();

                    } else {
                        // Matches only the exact status "Deactivated" that updateProfile stored
                        // from the server's status field.
                        if (session.isDeactivated()) {

                            // The dialog cannot be cancelled, so OK is the only way out; it runs
                            // the full logout that notifies the server, then closes the splash.
                            AlertDialog.Builder builder = new AlertDialog.Builder(Splashscreen.this, R.style.Theme_AppCompat_Light_Dialog);
                            builder.setMessage(getString(R.string.custdeactive))
                                    .setCancelable(false)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {

                                            session.logoutUser();
                                            finish();
                                        }
                                    });
                            //Creating dialog box
                            AlertDialog alert = builder.create();
                            alert.show();
                        } else {
                            checkredirectpage();
                        }
                    }
                } else {
                    // Reached only if the login flag was cleared after onCreate found it set.
                    Intent intent = new Intent(Splashscreen.this, Login.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Closing all the Activities
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                }
            }
        }, 1000);

    }

    /**
     * Fetches one customer by custId, with customerdocuments included, and copies the result into
     * the session. The filter is JSON of the form
     * {"include":"customerdocuments","where":{"custId":...}}, URL-encoded as UTF-8 into the query
     * string. Missing or null fields keep the defaults declared in the listener.
     */
    private void getCustomerdetails(String custNumber) {
        JSONObject where = new JSONObject();
        try {
            where.put("custId", custNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject include = new JSONObject();
        try {
            include.put("include", "customerdocuments");
            include.put("where", where);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String URL = Config.API + "customers/findOne?filter?=" + include.toString();
        try {
            // The encoded filter replaces the URL built above; UTF-8 is a charset every Java
            // runtime must support, so this assignment is the one that takes effect.
            URL = Config.API + "customers/findOne?filter=" + URLEncoder.encode(include.toString(), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Log.d("ebikerentalcall", "getCustomerdetails" + URL);

        // Volley delivers these callbacks on the main thread, so the Handler created in CheckModue
        // is bound to the main looper.
        StringRequest requestcustomer = new StringRequest(Request.Method.GET, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("ebikerentalcall", "response " + response);

                        try {
                            // The body must be a single JSON object; anything else throws and goes
                            // to the catch below.
                            JSONObject statusRentjson = new JSONObject(response);
                            // A response without an id leaves the stored profile unchanged.
                            if (statusRentjson.has("id")) {


                                // Defaults used when a field is missing or JSON null.
                                String customer_no = "";
                                String id = "0";
                                String fname = "";
                                String email = "";
                                String flag = "0";
                                String custStatus = "";
                                String docverifiedflag = "0";
                                String referralcode = "";
                                // An absent deviceId stays empty, is stored that way, and makes
                                // CheckModue force a logout.
                                String deviceId = "";
                                String profileImg = "";
                                String sessionFlag = "";


                                if (statusRentjson.has("id")) {
                                    if (!statusRentjson.isNull("id")) {
                                        id = statusRentjson.getString("id");
                                    }
                                }
                                if (statusRentjson.has("verifiedStatus")) {
                                    if (!statusRentjson.isNull("verifiedStatus")) {
                                        docverifiedflag = statusRentjson.getString("verifiedStatus");
                                    }
                                }
                                if (statusRentjson.has("status")) {
                                    if (!statusRentjson.isNull("status")) {
                                        custStatus = statusRentjson.getString("status");
                                    }
                                }
                                if (statusRentjson.has("sessionflag")) {
                                    if (!statusRentjson.isNull("sessionflag")) {
                                        sessionFlag = statusRentjson.getString("sessionflag");
                                    }
                                }

                                if (statusRentjson.has("customer_no")) {
                                    if (!statusRentjson.isNull("customer_no")) {
                                        customer_no = statusRentjson.getString("customer_no");
                                    }
                                }

                                // Name parts are joined without separators: fname "Ann", no mname
                                // and lname "Lee" give "AnnLee".
                                if (statusRentjson.has("fname")) {
                                    if (!statusRentjson.isNull("fname")) {
                                        fname = fname + statusRentjson.getString("fname");
                                    }
                                }
                                if (statusRentjson.has("mname")) {
                                    if (!statusRentjson.isNull("mname")) {
                                        fname = fname + statusRentjson.getString("mname");
                                    }
                                }
                                if (statusRentjson.has("lname")) {
                                    if (!statusRentjson.isNull("lname")) {
                                        fname = fname + statusRentjson.getString("lname");
                                    }
                                }
                                if (statusRentjson.has("email")) {
                                    if (!statusRentjson.isNull("email")) {
                                        email = statusRentjson.getString("email");
                                    }
                                }

                                if (statusRentjson.has("profileFlag")) {
                                    if (!statusRentjson.isNull("profileFlag")) {
                                        flag = statusRentjson.getString("profileFlag");
                                    }
                                }

                                if (statusRentjson.has("referralcode")) {
                                    if (!statusRentjson.isNull("referralcode")) {
                                        referralcode = statusRentjson.getString("referralcode");
                                    }
                                }
                                if (statusRentjson.has("deviceId")) {
                                    if (!statusRentjson.isNull("deviceId")) {
                                        deviceId = statusRentjson.getString("deviceId");
                                    }
                                }

                                // Every document is scanned, so when several have doctype Profile
                                // with non-empty base64, the image of the last one is kept.
                                if (statusRentjson.has("customerdocuments")) {
                                    if (!statusRentjson.isNull("customerdocuments")) {

                                        JSONArray customerdocumentarray = statusRentjson.getJSONArray("customerdocuments");
                                        if (customerdocumentarray.length() > 0) {

                                            for (int i = 0; i < customerdocumentarray.length(); i++) {
                                                JSONObject customerdocument = customerdocumentarray.getJSONObject(i);

                                                if (customerdocument.has("doctype")) {
                                                    if (!customerdocument.isNull("doctype")) {

                                                        if ((!customerdocument.getString("doctype").isEmpty())) {
                                                            if (customerdocument.getString("doctype").equals("Profile")) {
                                                                if (customerdocument.has("base64")) {
                                                                    if (!customerdocument.isNull("base64")) {

                                                                        if ((!customerdocument.getString("base64").isEmpty())) {
                                                                            profileImg = customerdocument.getString("base64");

                                                                        }
                                                                    }
                                                                }

                                                            }
                                                        }


                                                    }
                                                }

                                            }
                                        }
                                    }
                                }

                                // The record's id is stored as the customer id; userId, username
                                // and custNum keep their login values.
                                session.updateProfile(id, fname, email, flag, custStatus, docverifiedflag, referralcode, profileImg, deviceId);
                            }
                        } catch (JSONException e) {
                            Log.e("ebikerentalcall", "getCustomerdetails JSONException " + e.getMessage());
                            e.printStackTrace();
                        }
                        // Runs whether or not the body parsed, so a reply of any kind moves the
                        // app past the splash.
                        CheckModue();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("ebikerentalcall", "getCustomerdetails volleyError " + error.getMessage());
                // On network failure the checks run against the profile stored earlier.
                CheckModue();
            }
        });
        // Requires the application class to be GlobalMainClass.
        com.android.volley.RequestQueue requestQueuecustomer = ((GlobalMainClass) context.getApplicationContext()).getRequestQueue();
        requestQueuecustomer.add(requestcustomer);
    }

    /**
     * Reads a custs/<id> record, with username and status at the top level and the profile in a
     * nested "customers" object. Unlike getCustomerdetails, it looks only at the first document
     * and does not call CheckModue afterwards.
     */
    private void getCustomerdetailswithcust(String custNumber) {
        String URL = Config.API + "custs/" + custNumber;
        StringRequest requestcustomer = new StringRequest(Request.Method.GET, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject statusRentjson = new JSONObject(response);
                            if (statusRentjson.has("id")) {
                                String username = "";
                                String customer_no = "";
                                String id = "0";
                                String fname = "";
                                String email = "";
                                String flag = "0";
                                String custStatus = "";
                                String docverifiedflag = "0";
                                String referralcode = "";
                                String deviceId = "";
                                String profileImg = "";
                                String sessionFlag = "";

                                if (statusRentjson.has("username")) {
                                    if (!statusRentjson.isNull("username")) {
                                        username = statusRentjson.getString("username");
                                    }
                                }

                                if (statusRentjson.has("status")) {
                                    if (!statusRentjson.isNull("status")) {
                                        custStatus = statusRentjson.getString("status");
                                    }
                                }
                                if (statusRentjson.has("sessionflag")) {
                                    if (!statusRentjson.isNull("sessionflag")) {
                                        sessionFlag = statusRentjson.getString("sessionflag");
                                    }
                                }

                                if (statusRentjson.has("customers")) {
                                    if (!statusRentjson.isNull("customers")) {
                                        // Profile fields come from this nested object; when it is
                                        // missing, id stays "0" and the other fields keep their
                                        // defaults.
                                        JSONObject customerJson = statusRentjson.getJSONObject("customers");


                                        if (customerJson.has("id")) {
                                            if (!customerJson.isNull("id")) {
                                                id = customerJson.getString("id");
                                            }
                                        }
                                        if (customerJson.has("verifiedStatus")) {
                                            if (!customerJson.isNull("verifiedStatus")) {
                                                docverifiedflag = customerJson.getString("verifiedStatus");
                                            }
                                        }

                                        if (customerJson.has("customer_no")) {
                                            if (!customerJson.isNull("customer_no")) {
                                                customer_no = customerJson.getString("customer_no");
                                            }
                                        }

                                        if (customerJson.has("fname")) {
                                            if (!customerJson.isNull("fname")) {
                                                fname = fname + customerJson.getString("fname");
                                            }
                                        }
                                        if (customerJson.has("mname")) {
                                            if (!customerJson.isNull("mname")) {
                                                fname = fname + customerJson.getString("mname");
                                            }
                                        }
                                        if (customerJson.has("lname")) {
                                            if (!customerJson.isNull("lname")) {
                                                fname = fname + customerJson.getString("lname");
                                            }
                                        }
                                        if (customerJson.has("email")) {
                                            if (!customerJson.isNull("email")) {
                                                email = customerJson.getString("email");
                                            }
                                        }

                                        if (customerJson.has("profileFlag")) {
                                            if (!customerJson.isNull("profileFlag")) {
                                                flag = customerJson.getString("profileFlag");
                                            }
                                        }

                                        if (customerJson.has("referralcode")) {
                                            if (!customerJson.isNull("referralcode")) {
                                                referralcode = customerJson.getString("referralcode");
                                            }
                                        }
                                        if (customerJson.has("deviceId")) {
                                            if (!customerJson.isNull("deviceId")) {
                                                deviceId = customerJson.getString("deviceId");
                                            }
                                        }
                                    }
                                }
                                if (statusRentjson.has("customerdocuments")) {
                                    if (!statusRentjson.isNull("customerdocuments")) {
                                        JSONArray customerdocumentarray = statusRentjson.getJSONArray("customerdocuments");


                                        // Only index 0 is examined, so a Profile image at a later
                                        // position is ignored.
                                        if (customerdocumentarray.length() > 0) {
                                            JSONObject customerdocument = customerdocumentarray.getJSONObject(0);

                                            if (customerdocument.has("doctype")) {
                                                if (!customerdocument.isNull("doctype")) {

                                                    if ((!customerdocument.getString("doctype").isEmpty())) {
                                                        if (customerdocument.getString("doctype").equals("Profile")) {
                                                            if (customerdocument.has("base64")) {
                                                                if (!customerdocument.isNull("base64")) {

                                                                    if ((!customerdocument.getString("base64").isEmpty())) {
                                                                        profileImg = customerdocument.getString("base64");

                                                                    }
                                                                }
                                                            }

                                                        }
                                                    }


                                                }
                                            }
                                        }
                                    }
                                }

                                session.updateProfile(id, fname, email, flag, custStatus, docverifiedflag, referralcode, profileImg, deviceId);
                            }
                        } catch (JSONException e) {
                            Log.e("ebikerentalcall", "JSONException " + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors are only logged, and the stored profile stays as it was.
                Log.e("ebikerentalcall", "volleyError " + error.getMessage());
            }
        });
        com.android.volley.RequestQueue requestQueuecustomer = ((GlobalMainClass) context.getApplicationContext()).getRequestQueue();
        requestQueuecustomer.add(requestcustomer);
    }
}
