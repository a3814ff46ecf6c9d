/*
 * Starts Viewimg with a base64 PNG and imgtype 22. It checks that the decoded bitmap is shown at
 * its own 3x2 size and that the title reads "Document".
 */
package torlevio.com.ntpc02.Whee;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewimgTest {
    // A real PNG: a red 3x2 picture
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAMAAAACCAIAAAASFvFNAAAAEElEQVR4nGM4wcAAQQxwFgAzpASxbX470AAAAABJRU5ErkJggg==";

    @Test
    public void showsTheImageItIsHanded() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Viewimg.class)
                .putExtra("imgtype", 22).putExtra("imgstr", PNG);
        Viewimg activity = Robolectric.buildActivity(Viewimg.class, intent).setup().get();
        // The shown drawable must be a BitmapDrawable; otherwise the cast fails the test.
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imgview)).getDrawable()).getBitmap();
        assertEquals(3, shown.getWidth());
        assertEquals(2, shown.getHeight());
        assertEquals("Document", activity.getTitle().toString());
    }
}
