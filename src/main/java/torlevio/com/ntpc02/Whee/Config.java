/*
 * Static settings read once when the class loads: the device's SDK level, one shared Random, and
 * base strings for the API, web, SMS and GPS endpoints. Each base string comes from a system
 * property when one is set and from a built-in default otherwise.
 */
package torlevio.com.ntpc02.Whee;

import android.os.Build;

import java.util.Random;

public class Config {
    public static final int sdk = Build.VERSION.SDK_INT;
    public static final Random RANDOM = new Random();

    // Server addresses; a run points them elsewhere with -Dwhee.api=... and the like
    public static String API = System.getProperty("whee.api", "http://203.0.113.10:3000/api/");
    public static String WEB = System.getProperty("whee.web", "http://203.0.113.10/Whee/");
    public static String SMS = System.getProperty("whee.sms", "http://sms.360marketings.in/vendorsms/pushsms.aspx");
    public static String GPS = System.getProperty("whee.gps", "https://track.roadpoint.in/device_command_result.php");
}
