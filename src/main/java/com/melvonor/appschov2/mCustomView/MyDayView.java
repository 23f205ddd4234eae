/*
 * Builds a fixed-height day grid and places event blocks on it by the minute. setEvents turns each
 * DayEvent into a coloured TextView tagged with its event, then has the inner layout sort the
 * blocks by start and give each one a column and a column count. onMeasure and onLayout read those
 * two arrays by child index to size and place the blocks. Only assignColumns rebuilds the arrays,
 * so the children must change only through setEvents. A pixel position is always minutes times
 * hourHeight over 60, the same rule scrollToTime uses.
 */
package com.melvonor.appschov2.mCustomView;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melvonor.appschov2.mObject.Events;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * One day of the planning, hour by hour from 00:00 to 24:00, scrolling vertically. Each event is a
 * block placed by its start and sized by its length, showing its title, time and room in the
 * school colours (Events.COLORS, by event id). Events that overlap share the width side by side.
 * A click on a block goes to the cell click listener with the block as the view; its tag is its
 * DayEvent.
 */
public class MyDayView extends ScrollView {
    /**
     * Null until set, and clicks on blocks do nothing until then.
     */
    private View.OnClickListener cellClickListener = null;

    private static final int hoursPerDay = 24;
    private static final int minutesPerHour = 60;

    /**
     * Height of one hour and width of the hour labels, in pixels.
     */
    private int hourHeight;
    private int labelWidth;
    private EventsLayout eventsLayout;

    public MyDayView(Context context) {
        this(context, null);
    }

    public MyDayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both sizes are pixels converted from dp at this screen's density: at density 2.5,
        // hourHeight is 150 and labelWidth is 130.
        hourHeight = dp(60);
        labelWidth = dp(52);

        FrameLayout dayLayout = new FrameLayout(context);

        // Hour labels and lines, one per hour.
        for (int hour = 0; hour < hoursPerDay; hour++) {
            TextView label = new TextView(context);
            label.setText(String.format(Locale.getDefault(), "%02d:00", hour));
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            label.setTextColor(Color.GRAY);
            label.setPadding(dp(4), 0, dp(4), 0);
            FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(labelWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The label and the line of hour h both start at h * hourHeight, so each label sits
            // just under its line.
            labelParams.topMargin = hour * hourHeight;
            dayLayout.addView(label, labelParams);

            View line = new View(context);
            line.setBackgroundColor(Color.LTGRAY);
            FrameLayout.LayoutParams lineParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
            lineParams.topMargin = hour * hourHeight;
            lineParams.leftMargin = labelWidth;
            dayLayout.addView(line, lineParams);
        }

        eventsLayout = new EventsLayout(context);
        // The events area starts after the label column and is a full day tall, so a minute maps
        // to the same y here as it does in the labels.
        FrameLayout.LayoutParams eventsParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, hoursPerDay * hourHeight);
        eventsParams.leftMargin = labelWidth;
        dayLayout.addView(eventsLayout, eventsParams);

        // The scroll child has a fixed height of 24 hours, which is exactly the range the
        // ScrollView can scroll through.
        addView(dayLayout, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, hoursPerDay * hourHeight));
    }

    /**
     * The cast truncates toward zero, so 60 dp at density 1.5 gives 90 but 1 dp at density 0.75
     * gives 0.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * Replaces the shown events with these; an empty list leaves the day empty.
     */
    public void setEvents(List<DayEvent> events) {
        // Old blocks are removed first. assignColumns then rebuilds its per-child arrays for the
        // new children, so it must run after the adds.
        eventsLayout.removeAllViews();
        for (DayEvent event : events) {
            eventsLayout.addView(createEventView(event));
        }
        eventsLayout.assignColumns();
    }

    private View createEventView(DayEvent event) {
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        // The text is the title, then start and end as HH:mm, then the room on a third line, but
        // only when the room is not empty.
        String text = event.getTitle() + "\n" + timeFormat.format(event.getStart().getTime()) + " - " + timeFormat.format(event.getEnd().getTime());
        if (event.getLocation() != null && !event.getLocation().isEmpty()) {
            text = text + "\n" + event.getLocation();
        }

        TextView eventView = new TextView(getContext());
        eventView.setText(text);
        eventView.setTextColor(Color.WHITE);
        eventView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        eventView.setPadding(dp(4), dp(2), dp(4), dp(2));

        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(3));
        // The colour cycles through Events.COLORS by id: with five colours, id 7 takes colour 2.
        background.setColor(ContextCompat.getColor(getContext(), Events.COLORS[event.id % Events.COLORS.length]));
        eventView.setBackground(background);

        // EventsLayout reads each block's times from this tag, and a click listener gets its event
        // from it.
        eventView.setTag(event);
        eventView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so one set after setEvents still gets the
                // clicks.
                if (cellClickListener != null) cellClickListener.onClick(v);
            }
        });
        return eventView;
    }

    /**
     * Scrolls so that this time of day is at the top. The scroll waits for the next layout pass,
     * so it also works right after setEvents or setVisibility.
     */
    public void scrollToTime(Calendar time) {
        // Minutes since midnight scaled to pixels: 08:30 with hourHeight 150 gives 510 * 150 / 60
        // = 1275.
        final int y = (time.get(Calendar.HOUR_OF_DAY) * minutesPerHour + time.get(Calendar.MINUTE)) * hourHeight / minutesPerHour;
        post(new Runnable() {
            @Override
            public void run() {
                scrollTo(0, y);
            }
        });
    }

    public void setOnCellClickListener(View.OnClickListener cellClickListener) {
        this.cellClickListener = cellClickListener;
    }

    /**
     * Lays the event blocks out by time. Overlapping events form a group whose width is split into
     * as many columns as the group needs at once.
     */
    private class EventsLayout extends ViewGroup {
        /**
         * For each child index, the column its block takes and how many columns its overlap group
         * has. assignColumns replaces both arrays whole, and onMeasure and onLayout index them by
         * child, so their length must match the child count.
         */
        private int[] columns = new int[0];
        private int[] columnCounts = new int[0];

        public EventsLayout(Context context) {
            super(context);
        }

        private DayEvent eventAt(int index) {
            return (DayEvent) getChildAt(index).getTag();
        }

        private int startMinute(int index) {
            Calendar start = eventAt(index).getStart();
            return start.get(Calendar.HOUR_OF_DAY) * minutesPerHour + start.get(Calendar.MINUTE);
        }

        /**
         * An event ending on a later day runs to the end of this one. A block is at least a
         * quarter of an hour tall, so short events stay readable.
         */
        private int endMinute(int index) {
            Calendar start = eventAt(index).getStart();
            Calendar end = eventAt(index).getEnd();
            int endMinute = end.get(Calendar.HOUR_OF_DAY) * minutesPerHour + end.get(Calendar.MINUTE);
            if (end.get(Calendar.YEAR) != start.get(Calendar.YEAR) || end.get(Calendar.DAY_OF_YEAR) != start.get(Calendar.DAY_OF_YEAR)) {
                // This runs only when the end falls on another calendar day. An end on a later day
                // is clipped to 1440, the end of this day, while any other end keeps its raw clock
                // time.
                endMinute = end.after(start) ? hoursPerDay * minutesPerHour : endMinute;
            }
            // Example: 10:00 to 10:05 gives max(605, 615) = 615, a 15-minute block.
            return Math.max(endMinute, startMinute(index) + minutesPerHour / 4);
        }

        void assignColumns() {
            int count = getChildCount();
            columns = new int[count];
            columnCounts = new int[count];

            // The indices are sorted, not the children, so child order stays aligned with the
            // per-child arrays. Arrays.sort on objects is stable, so events with equal starts keep
            // their child order.
            Integer[] order = new Integer[count];
            for (int i = 0; i < count; i++) {
                order[i] = i;
            }
            Arrays.sort(order, new Comparator<Integer>() {
                @Override
                public int compare(Integer a, Integer b) {
                    return startMinute(a) - startMinute(b);
                }
            });

            List<Integer> group = new ArrayList<>();
            List<Integer> columnEnds = new ArrayList<>();
            int groupEnd = -1;
            for (int index : order) {
                int start = startMinute(index);
                // A start at or after the latest end so far opens a new group, and the group just
                // ended gets its column count. Touching events, such as one ending at 10:00 and
                // the next starting at 10:00, do not count as overlapping.
                if (!group.isEmpty() && start >= groupEnd) {
                    closeGroup(group, columnEnds.size());
                    group.clear();
                    columnEnds.clear();
                }
                int column = 0;
                // First fit: the block reuses the lowest column whose last block has ended by this
                // start, or else opens a new column. Example: A 09:00-10:00, B 09:30-11:00 and C
                // 10:00-10:30 give A column 0, B column 1 and C column 0 again, and all three get
                // a count of 2.
                while (column < columnEnds.size() && columnEnds.get(column) > start) {
                    column++;
                }
                if (column == columnEnds.size()) {
                    columnEnds.add(endMinute(index));
                } else {
                    columnEnds.set(column, endMinute(index));
                }
                columns[index] = column;
                group.add(index);
                // groupEnd is the furthest end in the group, not the end of the last event, so one
                // long event keeps the later short ones in its group.
                groupEnd = Math.max(groupEnd, endMinute(index));
            }
            // Closes the last open group. With no children it writes nothing and the arrays stay
            // empty.
            closeGroup(group, columnEnds.size());
            requestLayout();
        }

        private void closeGroup(List<Integer> group, int columnCount) {
            for (int index : group) {
                columnCounts[index] = columnCount;
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            for (int i = 0; i < getChildCount(); i++) {
                // Max with 1 guards a count of 0. The area width is split evenly, so 900 px with 3
                // columns gives each block 300.
                int columnWidth = width / Math.max(columnCounts[i], 1);
                // Height follows length: a 90-minute block with hourHeight 150 is 225 px tall.
                int height = (endMinute(i) - startMinute(i)) * hourHeight / minutesPerHour;
                // Each block is measured two pixels short on each axis. Together with the +1
                // offsets in onLayout, this leaves a gap between neighbouring blocks.
                getChildAt(i).measure(MeasureSpec.makeMeasureSpec(Math.max(columnWidth - 2, 0), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(Math.max(height - 2, 0), MeasureSpec.EXACTLY));
            }
            setMeasuredDimension(width, hoursPerDay * hourHeight);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int width = r - l;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                int columnWidth = width / Math.max(columnCounts[i], 1);
                int left = columns[i] * columnWidth + 1;
                // The top comes from the start minute on the same scale as scrollToTime, so
                // scrolling to an event's time brings its block to the top.
                int top = startMinute(i) * hourHeight / minutesPerHour + 1;
                child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            }
        }
    }

    /**
     * One event of the day. id is the event's index in the planning answer; it picks the colour.
     */
    public static class DayEvent {
        /**
         * Picks the colour through the modulo in createEventView, which reads this private field
         * directly from the enclosing class.
         */
        private int id;
        private String uid;
        private String title;
        private String location;
        private Calendar start;
        private Calendar end;
        private String extra;
        private String description;

        public DayEvent(int id, String uid, String title, String location, Calendar start, Calendar end, String extra) {
            this.id = id;
            this.uid = uid;
            this.title = title;
            this.location = location;
            this.start = start;
            this.end = end;
            this.extra = extra;
        }

        public String getTitle() {
            return title;
        }

        public String getLocation() {
            return location;
        }

        public Calendar getStart() {
            return start;
        }

        public Calendar getEnd() {
            return end;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }
    }
}
