package torlevio.com.ntpc02.Whee.ActivityDrawer;

import android.support.v7.app.AppCompatActivity;

public class TripDashboardnew extends AppCompatActivity {
}
