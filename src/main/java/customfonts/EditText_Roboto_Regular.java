/*
 * An EditText that switches its typeface to the sans-serif family when it is inflated from a
 * layout.
 */
package customfonts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

// Roboto Regular is Android's sans-serif
public class EditText_Roboto_Regular extends EditText {

    public EditText_Roboto_Regular(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Always asks for the normal style; unlike the TextView versions, the current style is not
        // read here.
        setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
    }
}
