// Stand-in for the TimelineView library (com.github.vipulasri.timelineview), which is not served: the row's marker as a plain View.
package com.github.vipulasri.timelineview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class TimelineView extends View {

    public TimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
