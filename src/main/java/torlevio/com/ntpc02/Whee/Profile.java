/*
 * Shows the signed-in customer's profile. It first fills the mobile, customer-number and email
 * rows from the values SessionManager stored. It then asks the server for the customer record with
 * its documents, and fills the name, date of birth, gender, selfie and document row from the
 * reply. A row and its divider are only ever made visible here, and only once a non-empty value
 * arrives. Editing runs in EditProfile under request code 666, and a RESULT_OK return reloads
 * everything through the same getProfile path.
 */
package torlevio.com.ntpc02.Whee;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Profile extends AppCompatActivity {

    TextView profilename;
    CircleImageView profile_image;
    FloatingActionButton fab;
    SessionManager session;
    ProgressDialog progressDialog;
    RelativeLayout profilecontentlayout;
    /**
     * Kept so the anonymous callbacks can reach the application object that owns the shared Volley
     * queue.
     */
    final Context context = this;
    /**
     * Row containers that start out as they are in the layout and are switched to VISIBLE once
     * their value is known.
     */
    LinearLayout mobilenumlayout,custnumlayout,custemaillayout,custdoclayout,custdoblayout,custgenderlayout;
    /**
     * tvNumber1 holds the customer number, tvNumber2 the username, tvNumber3 the email, and
     * tvNumber4 is the tap target that opens the document image.
     */
    TextView tvNumber1,tvNumber2,tvNumber3,tvNumber4,dobNumber4,genderbNumber4;

    View custnumdivider,mobilenumdivider,custemaildivider,custdocdivider,custdobdivider,custgenderdivider;

    /**
     * Seeded from the session in onCreate; custnum and custemail are overwritten by the server
     * reply when it carries those fields.
     */
    String usernameid="", custnum="",custId="",custemail="";
    /**
     * Empty until the server returns the matching document, and the tap handlers treat empty as no
     * image available.
     */
    String DocBase64="",SelfieBase64="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The session values are read before the views are found but only applied after, because
        // the rows must exist before their text and visibility are set.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_view);

        session = new SessionManager(getApplicationContext());

        HashMap<String, String> user = session.getUserDetails();
        usernameid = user.get("username");
        custnum = user.get("custNum");
        custId = user.get("userId");
        custemail=user.get("custemailid");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        progressDialog =new ProgressDialog(this);
        // Not cancelable, so the spinner blocks the screen until the response or error callback
        // dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Loading...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent editprofileintent= new Intent(Profile.this, EditProfile.class);
                // Request code 666 must match the check in onActivityResult, otherwise a saved
                // edit would not trigger a reload.
                startActivityForResult(editprofileintent, 666);
            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        custnumdivider=findViewById(R.id.custnumdivider);
        mobilenumdivider=findViewById(R.id.mobilenumdivider);
        custemaildivider=findViewById(R.id.custemaildivider);
        custdocdivider=findViewById(R.id.custdocdivider);
        custdobdivider=findViewById(R.id.custdobdivider);
        custgenderdivider=findViewById(R.id.custgenderdivider);

        profilename = (TextView) findViewById(R.id.profilename);
        profile_image = (CircleImageView) findViewById(R.id.profile_image);
        profilecontentlayout = (RelativeLayout) findViewById(R.id.profilecontentlayout);
        mobilenumlayout= (LinearLayout) findViewById(R.id.mobilenumlayout);
        custnumlayout= (LinearLayout) findViewById(R.id.custnumlayout);
        custemaillayout= (LinearLayout) findViewById(R.id.custemaillayout);
        custdoclayout= (LinearLayout) findViewById(R.id.custdoclayout);
        custdoblayout= (LinearLayout) findViewById(R.id.custdoblayout);
        custgenderlayout= (LinearLayout) findViewById(R.id.custgenderlayout);
        tvNumber1= (TextView) findViewById(R.id.tvNumber1);
        tvNumber2= (TextView) findViewById(R.id.tvNumber2);
        tvNumber3= (TextView) findViewById(R.id.tvNumber3);
        tvNumber4= (TextView) findViewById(R.id.tvNumber4);
        dobNumber4= (TextView) findViewById(R.id.dobNumber4);
        genderbNumber4= (TextView) findViewById(R.id.genderbNumber4);

        // Shows session values at once so the rows are filled while the network call is still
        // pending.
        if(!usernameid.equals("")){
            tvNumber2.setText(usernameid);
            mobilenumlayout.setVisibility(View.VISIBLE);
            mobilenumdivider.setVisibility(View.VISIBLE);
        }
        if(!custnum.equals("")){
            tvNumber1.setText(custnum);
            custnumlayout.setVisibility(View.VISIBLE);
            custnumdivider.setVisibility(View.VISIBLE);
        }
        if(!custemail.equals("")){
            tvNumber3.setText(custemail);
            custemaillayout.setVisibility(View.VISIBLE);
            custemaildivider.setVisibility(View.VISIBLE);
        }
        // Called after every view is bound, because the response callback writes straight into
        // these fields.
        getProfile();

        tvNumber4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored until getProfile has stored a document, so an early tap does nothing.
                if(!DocBase64.equals("")){
                    Intent profileintent= new Intent(Profile.this, Viewimg.class);
                    // The imgtype extra tells Viewimg which kind of image it receives: 22 here for
                    // the document and 11 for the selfie.
                    profileintent.putExtra("imgtype", 22);
                    profileintent.putExtra("imgstr", DocBase64);
                    startActivity(profileintent);
                }
            }
        });

        profile_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!SelfieBase64.equals("")){
                    Intent profileintent= new Intent(Profile.this, Viewimg.class);
                    profileintent.putExtra("imgtype", 11);
                    profileintent.putExtra("imgstr", SelfieBase64);
                    startActivity(profileintent);
                }else{
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Profile.this);
                    alertDialogBuilder.setMessage( getString( R.string.updateprofiletobook))
                            .setCancelable(true)
                            .setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                            Intent editprofileintent= new Intent(Profile.this, EditProfile.class);
                                            startActivityForResult(editprofileintent, 666);

                                        }
                                    });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();

                }
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar up arrow behaves like the system back button.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A cancelled edit or any other request code leaves the shown data untouched.
        if (requestCode == 666 && resultCode == RESULT_OK) {
            getProfile();
        }
    }

    /**
     * Loads one customer with its documents and fills the views. For custId "42" the filter is
     * {"include":"customerdocuments","where":{"custId":"42"}}, URL-encoded into the query string.
     */
    public void getProfile(){
        progressDialog.setMessage("Getting profile details...");
        progressDialog.show();

        JSONObject whereobject = new JSONObject();
        try {
            whereobject.put("custId",custId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("include","customerdocuments");
            jsonObject.put("where",whereobject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = Config.API + "customers/findOne?filter?="+jsonObject.toString();
        try {
            // The encoded URL replaces the plain one built above. If encoding throws, the plain
            // form is what gets requested.
            url = Config.API + "customers/findOne?filter="+ URLEncoder.encode(jsonObject.toString(),"utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Log.i("getProfile","********************************"+ url);
        // Volley calls both listeners on the main thread, so they may touch views directly.
        StringRequest postRequest = new StringRequest( Request.Method.GET,url,new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                try {
                    Log.i("getProfile", "********************************" + response);
                    JSONObject jsonobject = new JSONObject(response);

                    // The name is only replaced when the reply has a non-empty fname, so an empty
                    // value keeps whatever the layout shows.
                    if (jsonobject.has("fname") && !jsonobject.isNull("fname")  && !jsonobject.getString("fname").isEmpty() ) {
                        profilename.setText(jsonobject.getString("fname"));
                    }
                    if (jsonobject.has("customer_no") && !jsonobject.isNull("customer_no")) {
                        custnum =jsonobject.getString("customer_no");
                        if (!custnum.equals("")) {
                            tvNumber1.setText(custnum);
                            custnumlayout.setVisibility(View.VISIBLE);
                            custnumdivider.setVisibility(View.VISIBLE);
                        }
                    }
                    if (jsonobject.has("email") && !jsonobject.isNull("email")) {
                        custemail =jsonobject.getString("email");
                        if (!custemail.equals("")) {
                            tvNumber3.setText(custemail);
                            custemaillayout.setVisibility(View.VISIBLE);
                            custemaildivider.setVisibility(View.VISIBLE);
                        }
                    }
                    // An ISO timestamp such as "1990-05-14T00:00:00.000Z" is parsed in GMT and
                    // reformatted as "1990-05-14". If parsing fails, the raw string is shown
                    // unchanged.
                    if (jsonobject.has("dob") && !jsonobject.isNull("dob")) {
                        String dob =jsonobject.getString("dob");
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                        // Parsing in GMT matches the literal Z suffix, so the date is not shifted
                        // by the device time zone.
                        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                        Date date = null;
                        try {
                            date = sdf.parse(dob);
                            SimpleDateFormat sdfnew = new SimpleDateFormat("yyyy-MM-dd");
                            dob = sdfnew.format(date);
                            Log.e("*****currenttime", "********************************" + System.currentTimeMillis());
                            Log.e("*****startTime", "********************************" + dob);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        if (!dob.equals("")) {
                            dobNumber4.setText(dob);
                            custdoblayout.setVisibility(View.VISIBLE);
                            custdobdivider.setVisibility(View.VISIBLE);
                        }
                    }
                    if (jsonobject.has("gender") && !jsonobject.isNull("gender")) {
                        String gender =jsonobject.getString("gender");
                        if (!gender.equals("")) {
                            genderbNumber4.setText(gender);
                            custgenderlayout.setVisibility(View.VISIBLE);
                            custgenderdivider.setVisibility(View.VISIBLE);
                        }
                    }

                    // Every document is examined in order, so when several share a doctype the
                    // last one wins.
                    if (jsonobject.has("customerdocuments") && !jsonobject.isNull("customerdocuments")) {
                        JSONArray json_array = jsonobject.getJSONArray("customerdocuments");
                        if(json_array.length()>0) {
                            for (int j = 0; j < json_array.length(); j++) {
                                JSONObject json_objectdetail = json_array.getJSONObject(j);
                                if (json_objectdetail.has("doctype") && !json_objectdetail.isNull("doctype") && !json_objectdetail.getString("doctype").isEmpty() && json_objectdetail.getString("doctype").equals("Profile")) {
                                    if (json_objectdetail.has("base64") && !json_objectdetail.isNull("base64") && !json_objectdetail.getString("base64").isEmpty()) {

                                        SelfieBase64= json_objectdetail.getString("base64");
                                        if (!SelfieBase64.equals("")) {
                                            Log.i("ProfileCall","imgstr "+SelfieBase64);

                                            // If the bytes are not a decodable image,
                                            // BitmapFactory returns null and setImageBitmap(null)
                                            // leaves the view with no image.
                                            byte[] decodedString = Base64.decode(SelfieBase64, Base64.DEFAULT);

                                            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                                            profile_image.setImageBitmap(decodedByte);
                                        }

                                    }

                                }else if (json_objectdetail.has("doctype") && !json_objectdetail.isNull("doctype") && !json_objectdetail.getString("doctype").isEmpty() && json_objectdetail.getString("doctype").equals("Document")) {
                                    if (json_objectdetail.has("base64") && !json_objectdetail.isNull("base64") && !json_objectdetail.getString("base64").isEmpty()) {
                                        DocBase64= json_objectdetail.getString("base64");
                                        if (!DocBase64.equals("")) {
                                            Log.i("ProfileCall","imgstr "+DocBase64);
                                            // Only the row is revealed here; the document string
                                            // is decoded later by Viewimg when tvNumber4 is
                                            // tapped.
                                            custdoclayout.setVisibility(View.VISIBLE);
                                            custdocdivider.setVisibility(View.VISIBLE);
                                        }

                                    }
                                }
                            }
                        }

                    }




                    // The edit button is shown again on every load and then hidden if the server
                    // or the session flag reports status "2". Both checks only run when
                    // verifiedStatus is present in the reply.
                    fab.show();
                    HashMap<String, String> user = session.getUserDetails();

                    if (jsonobject.has("verifiedStatus") && !jsonobject.isNull("verifiedStatus")) {
                        String varifiedstatus =jsonobject.getString("verifiedStatus");
                        if(varifiedstatus.equals("2")){
                            fab.hide();
                        }else if(user.get("docvarifiedflag").equals("2")){
                            fab.hide();
                        }
                    }
                    // The content is only revealed after the whole reply parsed. A JSONException
                    // skips this and shows the error snackbar instead.
                    profilecontentlayout.setVisibility(View.VISIBLE);
                    progressDialog.dismiss();
                }catch (JSONException e) {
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
                        // NoConnectionError is tested before NetworkError because it is a subclass
                        // of it, so reversing the order would always give the generic network
                        // message.
                        Log.i("getProfile","********************************"+ error.getMessage());
                        String errmsg=error.getMessage();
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
                        }
                        showWrongmsg(errmsg);
                        progressDialog.dismiss();
                    }
                }
        );

        // Uses the application-wide queue rather than a per-activity one.
        RequestQueue rQueue = ((GlobalMainClass) context.getApplicationContext()).getRequestQueue();
        rQueue.add(postRequest);
    }

    /**
     * Indefinite red snackbar that stays until the user taps OK; tapping the action dismisses it,
     * so the empty listener is enough.
     */
    public void showWrongmsg(String text){
        Snackbar mSnackbar = Snackbar.make(findViewById(R.id.profilereglayout), text, Snackbar.LENGTH_INDEFINITE)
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

}
