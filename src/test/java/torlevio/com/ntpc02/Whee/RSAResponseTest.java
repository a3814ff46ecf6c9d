/*
 * Tests that RSAResponse loads the assist named by its "id" extra and shows its title, description
 * and status, or shows a server-error snackbar when the id is unknown.
 */
package torlevio.com.ntpc02.Whee;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class RSAResponseTest extends ServerTestBase {

    private static RSAResponse start(String id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RSAResponse.class).putExtra("id", id);
        return Robolectric.buildActivity(RSAResponse.class, intent).setup().get();
    }

    @Test
    public void showsTheAssistOfItsId() throws Exception {
        RSAResponse activity = start("2");
        TextView title = activity.findViewById(R.id.rsatitle);
        // The title stays empty until the request answers, so a nonzero length signals that the
        // load finished.
        waitFor("the assist", () -> title.getText().length() > 0);
        assertEquals("Battery drained", title.getText().toString());
        assertEquals("We bring a charged battery to your spot.", ((TextView) activity.findViewById(R.id.rsadescription)).getText().toString());
        assertEquals("Status : Activated", ((TextView) activity.findViewById(R.id.rsastatus)).getText().toString());
    }

    @Test
    public void unknownIdShowsTheError() throws Exception {
        // Id "99" has no row on the test server, so the request fails.
        RSAResponse activity = start("99");
        assertEquals(activity.getString(R.string.ServerError), waitForSnackbar(activity));
    }
}
