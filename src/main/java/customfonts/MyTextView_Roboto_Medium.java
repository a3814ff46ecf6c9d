/*
 * A TextView that switches to the sans-serif-medium family when it is inflated from a layout.
 */
package customfonts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

// Roboto Medium is Android's sans-serif-medium
public class MyTextView_Roboto_Medium extends TextView {

    public MyTextView_Roboto_Medium(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Keeps the style of the typeface the superclass set up, so a bold or italic textStyle
        // carries over; with no typeface yet it falls back to normal.
        setTypeface(Typeface.create("sans-serif-medium", getTypeface() == null ? Typeface.NORMAL : getTypeface().getStyle()));
    }
}
