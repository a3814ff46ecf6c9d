/*
 * A TextView that switches to the sans-serif family when it is inflated from a layout.
 */
package customfonts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

// Roboto Regular is Android's sans-serif
public class MyTextView_Roboto_Regular extends TextView {

    public MyTextView_Roboto_Regular(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reuses the style of the typeface set by the superclass, so textStyle survives; a null
        // typeface falls back to normal.
        setTypeface(Typeface.create("sans-serif", getTypeface() == null ? Typeface.NORMAL : getTypeface().getStyle()));
    }
}
