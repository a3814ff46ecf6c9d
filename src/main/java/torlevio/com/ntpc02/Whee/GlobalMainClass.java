/*
 * Application object shared by every screen. It builds a single Volley request queue lazily, on
 * the first getRequestQueue call. It also holds the assigned bike and bay ids as plain strings,
 * which stay empty until a setter is called.
 */
package torlevio.com.ntpc02.Whee;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class GlobalMainClass extends Application {
    // The bike and bay assigned to the customer, released when the app is closed before the ride starts
    private String assignbikeid = "";
    private String assignbayid = "";
    // One request queue for the whole app, so its dispatcher threads start once and are not left behind per request
    private RequestQueue requestQueue;

    /**
     * Created on first use and reused afterwards. There is no locking, so callers are expected to
     * use it from one thread.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        return requestQueue;
    }

    public String getAssignbikeid() {
        return assignbikeid;
    }

    public void setAssignbikeid(String assignbikeid) {
        this.assignbikeid = assignbikeid;
    }

    public String getAssignbayid() {
        return assignbayid;
    }

    public void setAssignbayid(String assignbayid) {
        this.assignbayid = assignbayid;
    }
}
