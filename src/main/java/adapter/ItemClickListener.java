/*
 * Callback for a tap on a list row, given its view and position.
 */
package adapter;

import android.view.View;

public interface ItemClickListener {
    void onClick(View view, int position);
}
