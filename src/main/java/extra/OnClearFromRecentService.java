/*
 * Releases the bike held in the app's assignment state when the user swipes the app's task away
 * from the recent-apps list. onStartCommand must run first, because it stores the application
 * object that makeBikeAvailable later reads the bike and bay ids from. onTaskRemoved then queues
 * one POST through the shared Volley queue and stops the service at once, so the reply is only
 * ever logged.
 */
package extra;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import torlevio.com.ntpc02.Whee.GlobalMainClass;
import torlevio.com.ntpc02.Whee.Config;

public class OnClearFromRecentService extends Service {
    GlobalMainClass globalVariable;
    String abikeid = "";
    String abayid = "";
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("ClearFromRecentService", "Service Started");
        globalVariable = (GlobalMainClass) getApplicationContext();
        // With START_NOT_STICKY the service is not recreated after the system kills it, so no
        // release happens until it is started again.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("ClearFromRecentService", "Service Destroyed");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.e("ClearFromRecentService", "END");
        makeBikeAvailable();
        stopSelf();
    }

    public void makeBikeAvailable(){
        abikeid = globalVariable.getAssignbikeid();
        abayid = globalVariable.getAssignbayid();
        Log.d("ClearFromRecentService", "abikeid : " + abikeid + ", abayid: " + abayid);
        // Without both ids there is nothing to release, and no request is sent. Both getters must
        // return non-null values, because isEmpty is called on them.
        if(abikeid.isEmpty() || abayid.isEmpty()){
            return;
        }

        //Update bike assign history
        JSONObject w_bikeassignhistory = new JSONObject();
        try {
            w_bikeassignhistory.put("tripid", "0");
            w_bikeassignhistory.put("bikeid", abikeid);
            w_bikeassignhistory.put("bikestandid", abayid);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The where filter is JSON holding tripid "0" plus the bike and stand ids, URI-encoded
        // into the query string. The form body built in getParams carries tripassignstatus "0".
        String url = Config.API + "bikeassignhistories/update?where="+Uri.encode(w_bikeassignhistory.toString());

        Log.i("ClearFromRecentService", "********************************" + url);

        StringRequest strRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("ClearFromRecentService", "********************************" + response);
                    }
                }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.e("ClearFromRecentService", "bike not released: " + error);
            }
        }
        )
        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("tripassignstatus", "0");
                Log.i("ClearFromRecentService", "tripassignstatus " + params.get("tripassignstatus"));
                return params;
            }
        };
        // The request runs asynchronously on the app-wide queue, so stopSelf in onTaskRemoved does
        // not wait for it to finish.
        RequestQueue queue = ((GlobalMainClass) getApplicationContext()).getRequestQueue();
        queue.add(strRequest);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
