/*
 * Holds one timeline row's views for a RecyclerView adapter: the date text, the title text and the
 * TimelineView marker, all bound from the row's layout.
 */
package Timeline;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.github.vipulasri.timelineview.TimelineView;

import torlevio.com.ntpc02.Whee.R;

public class TimeLineViewHolder extends RecyclerView.ViewHolder {
    @BindView(R.id.text_timeline_date)
    TextView mDate;
    @BindView(R.id.text_timeline_title)
    TextView mMessage;
    @BindView(R.id.time_marker)
    TimelineView mTimelineView;

    public TimeLineViewHolder(View itemView) {
        super(itemView);
        // Fills the three annotated fields from itemView; until this runs they are null.
        ButterKnife.bind(this, itemView);
    }
}
