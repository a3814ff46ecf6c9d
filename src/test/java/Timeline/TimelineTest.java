/*
 * Robolectric tests for the timeline row's view binding and for DateTimeUtils. The first test
 * checks that TimeLineViewHolder binds three views from item_timeline. It then checks that
 * unbinding through TimeLineViewHolder_ViewBinding nulls the fields and refuses a second call, and
 * that a layout without those views fails to bind. The second test checks date reformatting and
 * relative spans, and that unparseable input yields an empty string instead of an exception.
 */
package Timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.Unbinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import torlevio.com.ntpc02.Whee.R;

@RunWith(RobolectricTestRunner.class)
public class TimelineTest {

    /**
     * Passing the FrameLayout as parent with attach false gives the row proper layout params
     * without adding it to any view.
     */
    private static View inflate(int layout) {
        return LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(layout, new FrameLayout(RuntimeEnvironment.getApplication()), false);
    }

    @Test
    public void rowBindsAndUnbindsOnce() {
        View row = inflate(R.layout.item_timeline);
        TimeLineViewHolder holder = new TimeLineViewHolder(row);
        assertSame(row.findViewById(R.id.text_timeline_date), holder.mDate);
        assertSame(row.findViewById(R.id.text_timeline_title), holder.mMessage);
        assertSame(row.findViewById(R.id.time_marker), holder.mTimelineView);

        // A second binding is created on the same holder, which binds the fields again; unbinding
        // this binding is what nulls them.
        Unbinder binding = new TimeLineViewHolder_ViewBinding(holder, row);
        binding.unbind();
        assertNull(holder.mDate);
        assertNull(holder.mTimelineView);
        try {
            binding.unbind();
            fail("a second unbind must throw");
        } catch (IllegalStateException expected) {
            assertEquals("Bindings already cleared.", expected.getMessage());
        }
        try {
            // notificationitem lacks the timeline ids, so binding a holder to it must throw.
            new TimeLineViewHolder(inflate(R.layout.notificationitem));
            fail("a row without the timeline views must not bind");
        } catch (IllegalStateException expected) {
            // ButterKnife names the missing view
        }
    }

    @Test
    public void dateTimeUtilsFormatGoodInputAndGiveEmptyForBad() {
        // 18:10 in 24-hour time becomes 06:10 PM in the 12-hour pattern.
        assertEquals("03 May 2024, 06:10 PM",
                DateTimeUtils.parseDateTime("2024-05-03 18:10:00", "yyyy-MM-dd HH:mm:ss", "dd MMM yyyy, hh:mm a"));
        assertEquals("", DateTimeUtils.parseDateTime("03/05/2024", "yyyy-MM-dd HH:mm:ss", "dd MMM yyyy"));

        // The timestamp is formatted in Locale.US and the default time zone. The extra minute
        // keeps the span clear of the exact three-hour boundary.
        String threeHoursAgo = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US)
                .format(new java.util.Date(org.robolectric.shadows.ShadowSystem.currentTimeMillis() - 3 * 3600000L - 60000L));
        assertEquals("3 hours ago", DateTimeUtils.getRelativeTimeSpan(threeHoursAgo, "yyyy-MM-dd HH:mm:ss"));
        // "yesterday" does not match the pattern, so the span is empty.
        assertEquals("", DateTimeUtils.getRelativeTimeSpan("yesterday", "yyyy-MM-dd HH:mm:ss"));
    }
}
