/*
 * Shows an image passed as Base64 text in the "imgstr" extra. The screen is titled "Document" when
 * imgtype is 22, and "Selfie" for any other value, including the default 11 used when the extra is
 * absent.
 */
package torlevio.com.ntpc02.Whee;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.MenuItem;
import android.widget.ImageView;

public class Viewimg extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viewimg);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        int imgtype = getIntent().getIntExtra("imgtype", 11);
        setTitle(imgtype == 22 ? "Document" : "Selfie");

        String imgstr = getIntent().getStringExtra("imgstr");
        // Base64.DEFAULT accepts the standard alphabet, with line breaks allowed. Malformed
        // padding makes Android's decoder throw IllegalArgumentException.
        byte[] decodedString = Base64.decode(imgstr, Base64.DEFAULT);
        // decodeByteArray returns null when the bytes are not a supported image, and setting a
        // null bitmap leaves the view empty.
        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        ((ImageView) findViewById(R.id.imgview)).setImageBitmap(decodedByte);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
