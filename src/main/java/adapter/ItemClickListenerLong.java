/*
 * Row tap callback in which isLongClick tells a long press from a short tap.
 */
package adapter;

import android.view.View;

public interface ItemClickListenerLong {
    void onClick(View view, int position, boolean isLongClick);
}
