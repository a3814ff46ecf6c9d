/*
 * Keeps the signed-in user's session in the private SharedPreferences file named by PREF_NAME, and
 * sends the user to the screen that fits it. createLoginSession and updateProfile write the
 * profile fields and set the login flag. updateFIREBASETOKEN stores the push token on its own, and
 * getUserDetails and the is... checks read the values back. Both logout paths clear the whole file
 * through the one shared editor and open Login in a fresh task. logoutUser first reads the token,
 * device id and ids and posts a device-logout request, so those values are taken before the clear
 * erases them.
 */
package torlevio.com.ntpc02.Whee;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionManager {
    // Shared Preferences reference
    SharedPreferences pref;

    // Editor reference for Shared preferences
    SharedPreferences.Editor editor;

    // Context
    Context _context;

    // Shared pref mode
    int PRIVATE_MODE = 0;

    // Sharedpref file name
    private static final String PREF_NAME = "Whee";

    // All Shared Preferences Keys
    private static final String IS_LOGIN = "IsLoggedIn";


    /**
     * Public keys for the stored profile strings; callers use them to look up entries in the map
     * returned by getUserDetails, as Splashscreen does with KEY_USERID.
     */
    public static final String KEY_ID = "id";
    public static final String KEY_USERID = "userId";
    public static final String KEY_USERNAME = "username";
    public static final String KEY_PROFILENAME = "profilename";
    public static final String KEY_PROFILEIMG = "profileimg";
    public static final String KEY_EMAILID = "custemailid";
    public static final String KEY_CUSTNUM = "custNum";
    public static final String KEY_CUSTOMERID = "customerid";
    public static final String KEY_FLAG = "profileflag";

    public static final String KEY_STATUS = "custstatus";
    public static final String KEY_REFERRAL = "referralcode";
    public static final String KEY_VERIFIEDFLAG = "docvarifiedflag";
    /**
     * Holds the device id stored for this customer; Splashscreen compares it with the phone's
     * ANDROID_ID to decide whether the session may stay.
     */
    public static final String KEY_uniquedeviceId = "uniquedeviceId";
    /**
     * Written only by updateFIREBASETOKEN and wiped by either logout.
     */
    public static final String KEY_FIREBASETOKEN = "firebasetoken";


    // Constructor
    public SessionManager(Context context) {
        // Splashscreen passes an application context here, which is why every activity started
        // from this class carries FLAG_ACTIVITY_NEW_TASK.
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }

    /**
     * Check login method will check user login status
     * If false it will redirect user to login page
     * Else it will redirect user to the home page
     */
    public void checkLogin() {
        // Check login status
        if (!this.isLoggedIn()) {
            // user is not logged in redirect him to Login Activity
            Intent i = new Intent(_context, Login.class);
            // setFlags below replaces the whole flag set, so the started activity gets only
            // NEW_TASK and CLEAR_TASK, which drops every activity already in the task; NEW_TASK is
            // also required when _context is not an activity.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Closing all the Activities
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // Staring Login Activity
            _context.startActivity(i);
        } else {

            // Logged-in users go straight to HomePage4, with the same flag handling as the Login
            // branch.
            Intent i = new Intent(_context, HomePage4.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Closing all the Activities
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // Staring Home Activity
            _context.startActivity(i);
        }

    }


    /**
     * Get stored session data
     */
    public HashMap<String, String> getUserDetails() {
        // Every key is read with a null default, so a key never written, or erased by a logout, is
        // present in the map with a null value rather than absent.
        HashMap<String, String> user = new HashMap<String, String>();
        // user id
        user.put(KEY_ID, pref.getString(KEY_ID, null));
        user.put(KEY_USERID, pref.getString(KEY_USERID, null));
        user.put(KEY_USERNAME, pref.getString(KEY_USERNAME, null));
        user.put(KEY_PROFILENAME, pref.getString(KEY_PROFILENAME, null));
        user.put(KEY_PROFILEIMG, pref.getString(KEY_PROFILEIMG, null));

        user.put(KEY_EMAILID, pref.getString(KEY_EMAILID, null));
        user.put(KEY_CUSTNUM, pref.getString(KEY_CUSTNUM, null));
        user.put(KEY_CUSTOMERID, pref.getString(KEY_CUSTOMERID, null));
        user.put(KEY_FLAG, pref.getString(KEY_FLAG, null));
        user.put(KEY_STATUS, pref.getString(KEY_STATUS, null));
        user.put(KEY_REFERRAL, pref.getString(KEY_REFERRAL, null));
        user.put(KEY_VERIFIEDFLAG, pref.getString(KEY_VERIFIEDFLAG, null));
        user.put(KEY_uniquedeviceId, pref.getString(KEY_uniquedeviceId, null));

        // The token is written apart from the login data by updateFIREBASETOKEN, so it can be null
        // even while logged in.
        user.put(KEY_FIREBASETOKEN, pref.getString(KEY_FIREBASETOKEN, null));


        // return user
        return user;
    }

    /**
     * Clears the session and returns to Login without telling the server; Splashscreen uses it
     * when the stored device id is empty or differs from this phone's.
     */
    public void forcelogoutUser() {
        Log.i("ebikerentalcall", "logout from session");
        // Clearing all user data from Shared Preferences
        editor.clear();
        // commit writes to disk synchronously, so the cleared state is saved before the Login
        // activity is launched.
        editor.commit();

        // After logout redirect user to Login Activity
        Intent i = new Intent(_context, Login.class);
        // Closing all the Activities
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Add new Flag to start new Activity
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Staring Login Activity
        _context.startActivity(i);
    }

    /**
     * Clear session details
     */
    public void logoutUser() {
        // Unlike forcelogoutUser, this path also tells the server that the device has logged out.
        Log.i("ebikerentalcall", "logout from session");

        // These reads must come before editor.clear below. The device id defaults to empty and the
        // others to null, and logoutdevice skips the request when the token or customer id is
        // null.
        logoutdevice(pref.getString(KEY_FIREBASETOKEN, null), pref.getString(KEY_uniquedeviceId, ""), pref.getString(KEY_USERID, null), pref.getString(KEY_CUSTOMERID, null));

        // Clearing all user data from Shared Preferences
        editor.clear();
        editor.commit();

        // After logout redirect user to Login Activity
        Intent i = new Intent(_context, Login.class);
        // Closing all the Activities
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Add new Flag to start new Activity
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Staring Login Activity
        _context.startActivity(i);
    }

    /**
     * Quick check for login
     **/
    // Get Login State
    public boolean isLoggedIn() {
        // True only after createLoginSession or updateProfile has committed, and false again after
        // either logout clears the file.
        return pref.getBoolean(IS_LOGIN, false);
    }

    public boolean isDeactivated() {

        // Exact, case-sensitive match; a missing status reads as empty and counts as active.
        if (pref.getString(KEY_STATUS, "").equals("Deactivated")) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isemptydevicelogin() {

        // A missing device id reads as empty, so a session that never stored one also counts as
        // empty here.
        if (pref.getString(KEY_uniquedeviceId, "").isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isSamedevicelogin(String u_device_id) {

        // Compares the stored id with the caller's; when nothing is stored, only an empty argument
        // matches.
        if (pref.getString(KEY_uniquedeviceId, "").equals(u_device_id)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stores every profile field plus the login flag in one commit; the Firebase token is not
     * touched, so a value set earlier by updateFIREBASETOKEN survives.
     */
    public void createLoginSession(String id, String userId, String customerid,
                                   String username, String profilename,
                                   String emailid, String custNo, String flag,
                                   String custStatus, String docvarifiedflag,
                                   String referralcode, String profileImg, String deviceId) {
        // Storing login value as TRUE
        editor.putBoolean(IS_LOGIN, true);

        // Storing user details in pref
        editor.putString(KEY_ID, id);
        editor.putString(KEY_USERID, userId);
        editor.putString(KEY_USERNAME, username);
        editor.putString(KEY_PROFILENAME, profilename);
        editor.putString(KEY_PROFILEIMG, profileImg);
        editor.putString(KEY_EMAILID, emailid);
        editor.putString(KEY_CUSTNUM, custNo);
        editor.putString(KEY_CUSTOMERID, customerid);
        editor.putString(KEY_FLAG, flag);

        editor.putString(KEY_STATUS, custStatus);
        editor.putString(KEY_REFERRAL, referralcode);
        editor.putString(KEY_VERIFIEDFLAG, docvarifiedflag);
        editor.putString(KEY_uniquedeviceId, deviceId);
        // commit changes
        editor.commit();
    }

    /**
     * Commits at once; any other puts still pending on the shared editor are committed with it.
     */
    public void updateFIREBASETOKEN(String token) {
        editor.putString(KEY_FIREBASETOKEN, token);

        // commit changes
        editor.commit();
    }

    /**
     * Refreshes the fields the server returns and sets the login flag again, while userId,
     * username and custNum keep the values createLoginSession stored. Splashscreen passes the
     * customer record's id as customerid.
     */
    public void updateProfile(String customerid,
                              String profilename,
                              String emailid, String flag, String custStatus,
                              String docvarifiedflag,
                              String referralcode, String profileImg, String deviceId) {
        Log.d("ebikerentalcall", "updateProfile "+flag);
        // Storing login value as TRUE
        editor.putBoolean(IS_LOGIN, true);

        editor.putString(KEY_CUSTOMERID, customerid);
        editor.putString(KEY_PROFILENAME, profilename);
        editor.putString(KEY_PROFILEIMG, profileImg);
        editor.putString(KEY_EMAILID, emailid);
        editor.putString(KEY_FLAG, flag);

        editor.putString(KEY_STATUS, custStatus);
        editor.putString(KEY_REFERRAL, referralcode);
        editor.putString(KEY_VERIFIEDFLAG, docvarifiedflag);
        editor.putString(KEY_uniquedeviceId, deviceId);
        // commit changes
        editor.commit();
    }


    /**
     * Posts a logout for this device to customers/logoutcurrentdevice/<customerID> as form
     * parameters, and returns without sending anything when the token or customer id is null.
     */
    private void logoutdevice(String user_fbToken, final String ndeviceId, final String ncustId, final String customerID) {
        if (user_fbToken == null) {
            return;
        }
        if (customerID == null) {
            return;
        }

        // Copied into a final local because the anonymous request class reads it later, in
        // getParams.
        final String token = user_fbToken;


        String URL = Config.API + "customers/logoutcurrentdevice/" + customerID;
        Log.i("ebikerentalcall", URL);
        // The response is only logged and parsed, and the error listener does nothing, so the
        // outcome of this call never changes the local logout.
        StringRequest rrequestcustomer = new StringRequest(Request.Method.POST, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("ebikerentalcall", response);
                        try {
                            JSONObject profilejson = new JSONObject(response);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Posting params to logout url


                Map<String, String> params = new HashMap<String, String>();
                // ndeviceId may be empty, since logoutUser reads it with an empty default.
                params.put("deviceId", ndeviceId);
                params.put("status", "Logout");
                params.put("custId", ncustId);
                params.put("token", token);


                Log.i("ebikerentalcall", "params : " + params.keySet());
                return params;


            }

        };
        // Assumes the application object is GlobalMainClass, and the cast throws otherwise.
        // Queueing returns at once, so logoutUser clears the preferences while the request is
        // still pending; this works because every value was already captured in final locals.
        com.android.volley.RequestQueue requestQueuecustomer = ((GlobalMainClass) _context.getApplicationContext()).getRequestQueue();
        requestQueuecustomer.add(rrequestcustomer);


    }
}
