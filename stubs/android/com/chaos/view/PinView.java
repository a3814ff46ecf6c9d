// Stand-in for the PinView library (com.chaos.view), which is not served: an EditText for the OTP digits.
package com.chaos.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class PinView extends EditText {

    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
