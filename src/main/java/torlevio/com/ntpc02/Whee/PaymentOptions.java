package torlevio.com.ntpc02.Whee;

import android.support.v7.app.AppCompatActivity;

public class PaymentOptions extends AppCompatActivity {
}
