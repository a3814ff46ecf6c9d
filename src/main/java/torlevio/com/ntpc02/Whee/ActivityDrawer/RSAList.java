/*
 * Lists roadside assistance entries from the server. onCreate sets up the toolbar, a blocking
 * progress dialog and the views, then builds a Retrofit client with a Gson converter and queues
 * one call to APIService.getUserData, whose answer maps to a list of RSAModel. On success each
 * entry becomes a two-line platform row appended to rsalist, and an empty list shows the no-result
 * text. A null body or a failure shows a red indefinite Snackbar.
 */
package torlevio.com.ntpc02.Whee.ActivityDrawer;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import extra.retrofit.APIService;

import java.util.ArrayList;

import model.RSAModel;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import torlevio.com.ntpc02.Whee.Config;
import torlevio.com.ntpc02.Whee.R;

public class RSAList extends AppCompatActivity {
    private static final String TAG = "RSAListCall";
    ProgressDialog progressDialog;
    LinearLayout rsalist;
    TextView no_result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rsa_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        progressDialog = new ProgressDialog(this);
        // Not cancelable, so the dialog stays until onResponse or onFailure dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Getting roadside assistance...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        rsalist = (LinearLayout) findViewById(R.id.rsalist);
        no_result = (TextView) findViewById(R.id.no_result);

        // Answers on the main thread, which Retrofit picks by itself only on a Dalvik VM
        Retrofit retrofit = new Retrofit.Builder().baseUrl(Config.API).callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .addConverterFactory(GsonConverterFactory.create()).build();
        // Shown before the call is queued; both callbacks dismiss it first.
        progressDialog.show();
        retrofit.create(APIService.class).getUserData().enqueue(new Callback<ArrayList<RSAModel>>() {
            @Override
            public void onResponse(Call<ArrayList<RSAModel>> call, Response<ArrayList<RSAModel>> response) {
                progressDialog.dismiss();
                // Retrofit gives a null body when the HTTP status is not successful, so error
                // statuses end here with the generic message.
                ArrayList<RSAModel> list = response.body();
                if (list == null) {
                    showWrongmsg(getString(R.string.wrongmsg));
                    return;
                }
                // An empty list shows the no-result text; otherwise it is hidden.
                no_result.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
                for (RSAModel rsa : list) {
                    // Uses the platform two-line layout with no parent. Title goes in text1; text2
                    // gets the description and then the status in brackets, for example "Flat tyre
                    // (open)".
                    @SuppressLint("InflateParams") View row = LayoutInflater.from(RSAList.this).inflate(android.R.layout.simple_list_item_2, null);
                    ((TextView) row.findViewById(android.R.id.text1)).setText(rsa.getTitle());
                    ((TextView) row.findViewById(android.R.id.text2)).setText(rsa.getDescription() + " (" + rsa.getStatus() + ")");
                    // Rows are only appended; the call is made once, from onCreate.
                    rsalist.addView(row);
                }
            }

            @Override
            public void onFailure(Call<ArrayList<RSAModel>> call, Throwable t) {
                // Only the throwable's message is logged; the user sees the same generic text for
                // every kind of failure.
                Log.i(TAG, "err " + t.getMessage());
                progressDialog.dismiss();
                showWrongmsg(getString(R.string.wrongmsg));
            }
        });
    }

    public void showWrongmsg(String wrongmsg) {
        // Anchored on rsalistlayout and shown until dismissed; the empty OK listener only makes
        // the dismissing action button appear.
        Snackbar snackbar = Snackbar.make(findViewById(R.id.rsalistlayout), wrongmsg, Snackbar.LENGTH_INDEFINITE)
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
        // The toolbar's up arrow acts like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
