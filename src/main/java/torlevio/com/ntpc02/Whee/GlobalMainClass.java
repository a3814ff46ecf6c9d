package torlevio.com.ntpc02.Whee;

import android.app.Application;

public class GlobalMainClass extends Application {
    // The bike and bay assigned to the customer, released when the app is closed before the ride starts
    private String assignbikeid = "";
    private String assignbayid = "";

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
