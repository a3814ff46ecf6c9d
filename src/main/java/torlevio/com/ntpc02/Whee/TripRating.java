/*
 * Runs the screen where a customer rates one trip. On create it reads a trip id and two string
 * flags from the extras, then loads the activated feedback reasons from the server and adds them
 * as radio buttons. Once that list is built it fetches any rating already saved for the trip to
 * prefill the form, and only then shows the screen and its buttons. Next posts an upsert keyed on
 * the trip id. Skip, Up and Back all leave the same way: open TripView when ratingflag is "1",
 * otherwise return sendinvoiceflag to the caller as the activity result.
 */
package torlevio.com.ntpc02.Whee;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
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

import torlevio.com.ntpc02.Whee.ActivityDrawer.TripView;

/**
 * Registers itself as the rating bar's listener, so onRatingChanged keeps ratetext in step with
 * the stars, whether the user sets them or the server prefill does.
 */
public class TripRating extends AppCompatActivity implements RatingBar.OnRatingBarChangeListener {

    private static final String TAG = "TripRatingResult";
    RatingBar ratingbar;
    TextView ratetext;
    /**
     * Replaced in onCreate by the session's "userId", so "0" only lasts until then.
     */
    String custid="0";
    SessionManager session;

    ProgressDialog progressDialog;
    private String tripid="0";
    /**
     * Both flags are strings, and only the exact value "1" is ever tested; any other value,
     * including the default "0", takes the return-to-caller path.
     */
    private String ratingflag="0",sendinvoiceflag="0";
    EditText comment;
    Button btnnext, btnskip;
    ConstraintLayout ratingscreen;
    RadioGroup rgp;
    /**
     * Used to reach the application object, whose request queue every request goes through.
     */
    final Context context = this;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_rating);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Bundle extras = getIntent().getExtras();
        // With no extras at all, the trip id and both flags fall back to "0".
        if (extras == null) {
            tripid="0";
            ratingflag="0";
            sendinvoiceflag="0";
        } else {
            tripid = extras.getString("tripid");
            // Each flag keeps its "0" default unless the extra is present, so a caller may pass
            // only the trip id.
            if (extras.getString("ratingflag") != null) {
                ratingflag = extras.getString("ratingflag");
            }
            if (extras.getString("sendinvoiceflag") != null) {
                sendinvoiceflag = extras.getString("sendinvoiceflag");
            }
        }
        // One dialog is shared by all three requests, and each one changes its message before
        // showing it. Because it cannot be cancelled, the screen stays blocked until a callback
        // dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Loading...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        session = new SessionManager(getApplicationContext());
        custid=session.getUserDetails().get("userId");
        ratingbar=(RatingBar)findViewById(R.id.ratingbar);
        ratetext=(TextView)findViewById(R.id.ratetext);
        comment=(EditText)findViewById(R.id.comment);
        btnnext=(Button) findViewById(R.id.btnnext);
        btnskip=(Button) findViewById(R.id.btnskip);
        ratingscreen=(ConstraintLayout)findViewById(R.id.ratingscreen);
        ratingbar.setOnRatingBarChangeListener(this);
        rgp=(RadioGroup)findViewById(R.id.radiogroup);
        // The buttons stay hidden until the feedback list loads, so the user cannot save before
        // the reason radio buttons exist.
        btnnext.setVisibility(View.INVISIBLE);
        btnskip.setVisibility(View.INVISIBLE);
        // Starts the load chain: listFeedback adds the reasons and then calls getRating, which
        // depends on those buttons already being in rgp.
        listFeedback();
        // Picking a reason copies its label into the comment box and replaces whatever the user
        // had typed there.
        rgp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int selectedId=rgp.getCheckedRadioButtonId();
                RadioButton rbtn=(RadioButton)findViewById(selectedId);
                comment.setText(rbtn.getText());
            }
        });
        btnnext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A rating of 0 means no star was chosen, so the user gets an alert and nothing is
                // sent.
                if (ratingbar.getRating() == 0) {
                    showWrongAlert(getString(R.string.ratingalert));
                } else {
                    saveRating();

                }
            }
        });
        btnskip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skip saves nothing; in the caller-return branch it reports RESULT_CANCELED,
                // unlike the RESULT_OK sent after a successful save.
                if(ratingflag.equals("1")){
                    Intent trpintent = new Intent(TripRating.this, TripView.class);
                    trpintent.putExtra("tripid", tripid);
                    trpintent.putExtra("sendinvoiceflag", sendinvoiceflag);
                    startActivity(trpintent);
                    finish();
                }else {
                    Intent output1 = new Intent();
                    output1.putExtra("sendinvoiceflag",sendinvoiceflag);
                    setResult(RESULT_CANCELED, output1);
                    finish();
                }
            }
        });

    }

    /**
     * Posts the rating as an upsert: the where clause {"tripId": id} goes URL-encoded in the query
     * string, and the fields come as form parameters from getParams. On success, the info dialog's
     * OK button is what leaves the screen.
     */
    private void saveRating() {
        progressDialog.setMessage("Saving your rating...");
        progressDialog.show();
        JSONObject where = new JSONObject();
        try {
            where.put("tripId", tripid);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        // This unencoded form is only logged; it is rebuilt encoded below and is sent as-is only
        // if UTF-8 encoding throws.
        String url = Config.API + "tripratings/upsertWithWhere?where="+where.toString();
        Log.i(TAG, "saveRating :"+url);
        try {
            url = Config.API + "tripratings/upsertWithWhere?where="+ URLEncoder.encode(where.toString(), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Log.i(TAG, "saveRating url :"+url);
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {

                        Log.i(TAG, "res "+response);
                        progressDialog.dismiss();
                        showInfoAlert(getString(R.string.ratingsaved));

                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showWrongmsg(getString(R.string.wrongmsg));
                        Log.i(TAG, "err "+ error.getMessage() );
                        progressDialog.dismiss();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                // The float rating is cut to an int, so a bar value of 3.5 would be sent as "3".
                params.put("rating", String.valueOf((int)ratingbar.getRating()));
                params.put("comment", comment.getText().toString());
                String selectedId="0";
                int checkedId=rgp.getCheckedRadioButtonId();
                // getCheckedRadioButtonId returns -1 when nothing is picked, so feedbackId stays
                // "0". The tag read here is the feedback id string that listFeedback stored on
                // each button.
                if(checkedId>0){
                    RadioButton rbtn=(RadioButton)findViewById(checkedId);
                    selectedId=rbtn.getTag().toString();
                }
                params.put("feedbackId",selectedId);
                params.put("tripId",tripid);
                params.put("custId",custid);
                Log.i(TAG, "saveRating param "+params );
                return params;
            }
        };
        // Volley runs the response and error listeners on the main thread, so they can touch views
        // and dialogs directly.
        RequestQueue queue = ((GlobalMainClass) context.getApplicationContext()).getRequestQueue();
        queue.add(postRequest);
    }
    /**
     * Shows a blocking alert whose OK button only closes it; used when Next is pressed with no
     * stars set.
     */
    public void showWrongAlert(String msg){
        AlertDialog.Builder alDialog = new AlertDialog.Builder(this,R.style.Theme_AppCompat_Light_Dialog);
        alDialog.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                    }
                });
        AlertDialog alert = alDialog.create();

        alert.show();
    }
    /**
     * Shown after a successful save; its OK button performs the same exit as Skip but reports
     * RESULT_OK to the caller.
     */
    public void showInfoAlert(String msg){
        AlertDialog.Builder alDialog = new AlertDialog.Builder(this,R.style.Theme_AppCompat_Light_Dialog);
        alDialog.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        if(ratingflag.equals("1")){
                            Intent trpintent = new Intent(TripRating.this, TripView.class);
                            trpintent.putExtra("tripid", tripid);
                            trpintent.putExtra("sendinvoiceflag", sendinvoiceflag);
                            startActivity(trpintent);
                            finish();
                        }else {
                            Intent output1 = new Intent();
                            output1.putExtra("sendinvoiceflag",sendinvoiceflag);
                            setResult(RESULT_OK, output1);
                            finish();
                        }
                    }
                });
        AlertDialog alert = alDialog.create();

        alert.show();
    }
    /**
     * Looks up the saved rating for this trip with a filter of the form {"where":{"tripId":id}}
     * and copies rating, feedback and comment into the form. It is called only from listFeedback's
     * success path, so the reason buttons it looks up already exist.
     */
    private void getRating() {
        progressDialog.setMessage("Loading...");
        progressDialog.show();
        JSONObject where = new JSONObject();
        try {
            where.put("tripId", tripid);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject filter = new JSONObject();
        try {
            filter.put("where", where);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        String url = Config.API + "tripratings/findOne?filter="+filter.toString();
        Log.i(TAG, "getRating :"+url);
        try {
            url = Config.API + "tripratings/findOne?filter="+ URLEncoder.encode(filter.toString(), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Log.i(TAG, "getRating url :"+url);
        StringRequest postRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {

                        Log.i(TAG, "getRating res :"+response);
                        try {
                            JSONObject res = new JSONObject(response);
                            if (res.has("rating") && !res.isNull("rating")) {
                                // The rating is read as a string and parsed, so both numeric and
                                // quoted values from the server work.
                                ratingbar.setRating(Float.parseFloat(res.getString("rating")));
                            }
                            // A feedbackId of "0" means no reason was saved. The button is found
                            // by view id, because listFeedback gave each button its feedback id as
                            // its id. A reason no longer "Activated" has no button, which is why
                            // rb is checked for null.
                            if (res.has("feedbackId") && !res.isNull("feedbackId") && !res.getString("feedbackId").equals("0")) {
                                RadioButton rb = (RadioButton) findViewById(Integer.parseInt(res.getString("feedbackId")));
                                if(rb != null) {
                                    // Checking the button fires onCheckedChanged, which puts the
                                    // reason's label into the comment box. The saved comment is
                                    // set after this, so the stored text wins over the label.
                                    rb.setChecked(true);
                                }
                            }
                            if (res.has("comment") && !res.isNull("comment")) {
                                comment.setText(res.getString("comment"));
                            }
                            progressDialog.dismiss();
                        } catch (JSONException e) {
                            showWrongmsg(getString(R.string.wrongmsg));
                            progressDialog.dismiss();
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i(TAG, "getRating err :"+ error.getMessage() );
                        // When Volley gives no message, no snackbar is shown and the dialog is
                        // only dismissed. Otherwise the message is swapped for a localized string
                        // chosen by error type.
                        String err=error.getMessage();
                        if(err!=null){
                            // NoConnectionError is a subclass of NetworkError in Volley, so it
                            // must be tested first or it would get the generic network text.
                            if (error instanceof NoConnectionError) {
                                err=getString(R.string.NoConnectionError);
                            } else if (error instanceof ServerError) {
                                err=getString(R.string.ServerError);
                            } else if (error instanceof AuthFailureError) {
                                err=getString(R.string.AuthFailureError);
                            } else if (error instanceof ParseError) {
                                err=getString(R.string.ParseError);

                            } else if (error instanceof NetworkError) {
                                err=getString(R.string.NetworkError);
                            } else if (error instanceof TimeoutError) {
                                err=getString(R.string.TimeoutError);
                            }
                            showWrongmsg(err);
                        }
                        progressDialog.dismiss();
                    }
                }
        );
        RequestQueue queue = ((GlobalMainClass) context.getApplicationContext()).getRequestQueue();
        queue.add(postRequest);
    }
    /**
     * Fetches the feedbacks whose status is "Activated" and adds one radio button per entry. Each
     * button's view id is the parsed feedback id and its tag is the same id as a string. For
     * example, {"id":"7","title":"Late"} gives a button with id 7 and tag "7", and saveRating then
     * sends feedbackId "7".
     */
    private void listFeedback() {
        progressDialog.setMessage("Getting feedback list...");
        progressDialog.show();
        JSONObject where = new JSONObject();
        try {
            where.put("status", "Activated");
        }catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject filter = new JSONObject();
        try {
            filter.put("where", where);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        String url = Config.API + "feedbacks?filter="+filter.toString();
        Log.i(TAG, "listFeedback :"+url);
        try {
            url = Config.API + "feedbacks?filter="+ URLEncoder.encode(filter.toString(), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Log.i(TAG, "listFeedback url :"+url);
        StringRequest postRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {

                        Log.i(TAG, "res :"+response);
                        try {
                            JSONArray res = new JSONArray(response);
                            for(int i=0;i<res.length();i++){
                                JSONObject resObj=res.getJSONObject(i);
                                // An entry with no id gets "0", and therefore view id 0. Since
                                // saveRating only reads buttons with an id above 0, picking that
                                // reason sends feedbackId "0".
                                String fid="0", title="";
                                if (resObj.has("id") && !resObj.isNull("id")) {
                                    fid = resObj.getString("id");
                                }
                                if (resObj.has("title") && !resObj.isNull("title")) {
                                    title = resObj.getString("title");
                                }
                                RadioButton rb=new RadioButton(TripRating.this);
                                rb.setId(Integer.parseInt(fid));
                                rb.setTextSize(15);
                                rb.setTextColor(getResources().getColor(R.color.dest_text_gray));
                                // setBottom sets the view's bottom edge directly; it is not a
                                // margin or padding.
                                rb.setBottom(15);
                                rb.setText(title);
                                rb.setTag(fid);
                                rgp.addView(rb);
                            }
                            // The prefill request is only queued here. The screen and buttons
                            // appear right away, without waiting for its reply.
                            getRating();
                            ratingscreen.setVisibility(View.VISIBLE);
                            btnnext.setVisibility(View.VISIBLE);
                            btnskip.setVisibility(View.VISIBLE);
                            progressDialog.dismiss();
                        } catch (JSONException e) {
                            showWrongmsg(getString(R.string.wrongmsg));
                            progressDialog.dismiss();
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i(TAG, "err :"+ error.getMessage() );
                        // Error types not matched below keep Volley's own message, which is shown
                        // as it is.
                        String err=error.getMessage();
                        if (error instanceof NoConnectionError) {
                            err=getString(R.string.NoConnectionError);
                        } else if (error instanceof ServerError) {
                            err=getString(R.string.ServerError);
                        } else if (error instanceof AuthFailureError) {
                            err=getString(R.string.AuthFailureError);
                        } else if (error instanceof ParseError) {
                            err=getString(R.string.ParseError);

                        } else if (error instanceof NetworkError) {
                            err=getString(R.string.NetworkError);
                        } else if (error instanceof TimeoutError) {
                            err=getString(R.string.TimeoutError);
                        }
                        showWrongmsg(err);
                        progressDialog.dismiss();
                    }
                }
        );
        RequestQueue queue = ((GlobalMainClass) context.getApplicationContext()).getRequestQueue();
        queue.add(postRequest);
    }


    /**
     * Shows errors as a red snackbar that stays until its OK action is tapped. The empty click
     * handler is enough, because tapping a Snackbar action dismisses it. It needs the
     * tripratingreglayout view to be present in the current layout.
     */
    public void showWrongmsg(String msg){

        View view = this.findViewById(R.id.tripratingreglayout);

        // Create snackbar
        Snackbar snackbar = Snackbar.make(view,msg, Snackbar.LENGTH_INDEFINITE)
                .setAction("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                })
                .setActionTextColor(getResources().getColor(android.R.color.holo_blue_dark ));

        // Change snackbar background color
        snackbar.getView().setBackgroundColor(getResources().getColor(android.R.color.holo_red_light ));

        snackbar.show();
    }

    /**
     * Matches on the float's string form, so 3 stars become "3.0" and show rate3. Values such as
     * "0.0" or half stars like "2.5" match no case and leave the previous text in place.
     */
    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        Log.i(TAG, "New Rating: " +rating);
        String str=String.valueOf(rating);
        switch(str){
            case "1.0":
                ratetext.setText(getString(R.string.rate1));
                break;
            case "2.0":
                ratetext.setText(getString(R.string.rate2));
                break;
            case "3.0":
                ratetext.setText(getString(R.string.rate3));
                break;
            case "4.0":
                ratetext.setText(getString(R.string.rate4));
                break;
            case "5.0":
                ratetext.setText(getString(R.string.rate5));
                break;
            default:

        }
    }
    /**
     * The Up arrow behaves like Skip. In the caller-return branch it also calls onBackPressed,
     * which runs this class's override again: it sets the same result a second time and then calls
     * super.onBackPressed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if(ratingflag.equals("1")){
                    Intent trpintent = new Intent(TripRating.this, TripView.class);
                    trpintent.putExtra("tripid", tripid);
                    trpintent.putExtra("sendinvoiceflag", sendinvoiceflag);
                    startActivity(trpintent);
                    finish();
                }else {
                    Intent output1 = new Intent();
                    output1.putExtra("sendinvoiceflag",sendinvoiceflag);
                    setResult(RESULT_CANCELED, output1);
                    finish();
                    this.onBackPressed();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    /**
     * Sets the result or starts TripView before super.onBackPressed finishes the activity, so the
     * caller always receives sendinvoiceflag when back is pressed.
     */
    @Override
    public void onBackPressed() {
        if(ratingflag.equals("1")){
            Intent trpintent = new Intent(TripRating.this, TripView.class);
            trpintent.putExtra("tripid", tripid);
            trpintent.putExtra("sendinvoiceflag", sendinvoiceflag);
            startActivity(trpintent);
            finish();
        }else {
            Intent output1 = new Intent();
            output1.putExtra("sendinvoiceflag",sendinvoiceflag);
            setResult(RESULT_CANCELED, output1);
            finish();
        }
        super.onBackPressed();
    }
}
