/*
 * Home screen built around a navigation drawer. onCreate reads the stored user map from
 * SessionManager to fill the drawer header with the name, or the customer number as a fallback,
 * and the base64 profile picture. It also adjusts drawer items by position. Drawer picks start
 * other activities, open pages in a browser, or log out. Back closes an open drawer before
 * leaving, and the toolbar's notification action opens the notification list.
 */
package torlevio.com.ntpc02.Whee;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;

import torlevio.com.ntpc02.Whee.ActivityDrawer.PenaltyList;
import torlevio.com.ntpc02.Whee.ActivityDrawer.RSAList;
import torlevio.com.ntpc02.Whee.ActivityDrawer.TripList;

public class HomePage4 extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_page4);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Ties the toolbar's drawer icon to the drawer. syncState runs after the listener is added
        // so the icon matches the drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Marks the first entry as the current screen.
        navigationView.getMenu().getItem(0).setChecked(true);
        // Stays empty if the package lookup fails, and in that case the version item keeps its
        // title.
        String versionName = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (!versionName.isEmpty()) {
            // Menu items are picked by position, so reordering the menu resource changes which
            // items get retitled here and hidden below.
            navigationView.getMenu().getItem(13).setTitle("Version " + versionName);
        }
        // The referral entry is hidden only when the code is stored but empty. A missing key gives
        // null and leaves it visible.
        if (user.get("referralcode") != null && user.get("referralcode").isEmpty()) {
            navigationView.getMenu().getItem(5).setVisible(false);
        }
        View headerview = navigationView.getHeaderView(0);
        TextView nav_profilename = (TextView) headerview.findViewById(R.id.profilename);
        String cprofilename = user.get("profilename");
        // Falls back to the customer number when the name is null or empty. For example, an empty
        // name with custNum "C100" shows "Customer No. : C100".
        if (cprofilename != null && !cprofilename.equals("")) {
            nav_profilename.setText(cprofilename);
        } else {
            nav_profilename.setText("Customer No. : " + user.get("custNum"));
        }
        CircleImageView img = (CircleImageView) headerview.findViewById(R.id.profile_image);
        String imgstr = user.get("profileimg");
        if (imgstr != null && !imgstr.equals("")) {
            // The stored string is base64 image data. It is decoded to bytes and then to a bitmap
            // for the round header image.
            byte[] encodeByte = Base64.decode(imgstr, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
            img.setImageBitmap(bitmap);
        }
        // Tapping anywhere on the header opens the profile.
        headerview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomePage4.this, Profile.class));
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and leaves the activity only when the drawer is already
        // closed.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true makes the toolbar menu visible.
        getMenuInflater().inflate(R.menu.home_page4, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_notification) {
            startActivity(new Intent(HomePage4.this, NotificationList.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Each branch opens one destination. After any pick, logout included, the drawer closes,
        // and returning true marks the item as selected.
        int id = item.getItemId();

        if (id == R.id.nav_penalty) {
            startActivity(new Intent(HomePage4.this, PenaltyList.class));
        } else if (id == R.id.nav_trips) {
            startActivity(new Intent(HomePage4.this, TripList.class));
        } else if (id == R.id.nav_profile) {
            startActivity(new Intent(HomePage4.this, Profile.class));
        } else if (id == R.id.nav_rsa) {
            startActivity(new Intent(HomePage4.this, RSAList.class));
        } else if (id == R.id.nav_referral) {
            startActivity(new Intent(HomePage4.this, ReferralCode.class));
        } else if (id == R.id.nav_notification) {
            startActivity(new Intent(HomePage4.this, NotificationList.class));
        } else if (id == R.id.nav_faq) {
            openBrowser("http://rider.example/faqs/");
        } else if (id == R.id.nav_termsnew) {
            openBrowser("http://rider.example/rider-agreement/");
        } else if (id == R.id.nav_contactus) {
            openBrowser("http://rider.example/contact-us/");
        } else if (id == R.id.nav_rate) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://bit.ly/2H0OrXg")));
        } else if (id == R.id.nav_logout) {
            session.logoutUser();
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Wraps the view intent in a chooser. If no app can open web links, startActivity throws
     * ActivityNotFoundException and a toast is shown instead.
     */
    private void openBrowser(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(Intent.createChooser(intent, "Choose browser"));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getApplicationContext(), "No application can handle this request. Please install a webbrowser",
                    Toast.LENGTH_LONG).show();
            ex.printStackTrace();
        }
    }
}
