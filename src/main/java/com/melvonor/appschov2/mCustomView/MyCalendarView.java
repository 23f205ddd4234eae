/*
 * Shows a swipeable month calendar as a ViewPager with twelve pages, where page 1 is the current
 * month and page 0 the month before it. CalendarPagerAdapter builds each page from an inflated
 * layout that holds a title, a Monday-first weekday header from WeekdayAdapter and a day grid from
 * MonthAdapter. MonthAdapter lays the month out as rows of DayCell objects, marks today and any
 * date found in the event list, and keeps one selected cell per page. A tap on a day of the shown
 * month goes through the page's own listener to the listener registered on the view. setEvents
 * rebuilds every page with a new event list.
 */
package com.melvonor.appschov2.mCustomView;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.mClass.AppUtils;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class MyCalendarView extends ViewPager {
    private String className = this.getClass().getSimpleName();
    private Context context;
    private OnCellClickListener cellClickListener = null;

    /**
     * Row length for the DayCell arrays and the column index in MonthAdapter; other places
     * hardcode 7, so this must stay 7 for rows and positions to line up.
     */
    public static int daysPerWeek = 7;

    public MyCalendarView(Context context) {
        this(context, null);
    }

    public MyCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Starts with an empty event list; setEvents later swaps in a new adapter that carries the
        // events.
        setAdapter(new CalendarPagerAdapter());
    }

    /**
     * Builds one page per month and shares its event list with every MonthAdapter it creates.
     */
    public class CalendarPagerAdapter extends PagerAdapter {
        private ArrayList<String> events = new ArrayList<>();

        public CalendarPagerAdapter(){

        }

        /**
         * Keeps the given list itself, so each page reads whatever that list holds when its cells
         * are drawn.
         */
        public CalendarPagerAdapter(ArrayList<String> events){
            this.events = events;
        }

        @Override
        public int getCount() {
            /**
             * 12 months in a year
             */
            return 12;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page layout itself as the key, so identity comparison is
            // enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return createMonthView(container, position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The key is the LinearLayout page, which is why the cast to ViewGroup holds.
            container.removeView((ViewGroup) object);
        }

        public ViewGroup createMonthView(final ViewGroup container, int month) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            Calendar calendar = Calendar.getInstance();
            // Page 0 gives the previous month and page 1 the current one, so if today is in March,
            // page 0 is February and page 11 is January of the next year. Only the month and year
            // matter, because MonthAdapter resets the day to 1.
            calendar.add(Calendar.MONTH, month - 1);

            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.calendar, container, false);

            // The title must be formatted before MonthAdapter is built, because its constructor
            // moves this same calendar past the month. The first letter is uppercased for locales
            // that write month names in lowercase.
            SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
            ((TextView) layout.findViewById(R.id.month)).setText(monthFormat.format(calendar.getTime()).substring(0, 1).toUpperCase() + monthFormat.format(calendar.getTime()).substring(1));

            ((GridView) layout.findViewById(R.id.days)).setAdapter(new WeekdayAdapter(context));
            GridView monthView = (GridView) layout.findViewById(R.id.calendar);
            // The constructor reads and then mutates this calendar, so it must not be reused
            // afterwards.
            MonthAdapter monthAdapter = new MonthAdapter(context, calendar, events);

            // Reads the outer listener at click time, so a listener set after the pages exist
            // still receives clicks.
            monthAdapter.setCellClickListener(new OnCellClickListener() {
                @Override
                public void onCellClick(DayCell cell) {
                    if (cellClickListener != null) cellClickListener.onCellClick(cell);
                }
            });
            monthView.setAdapter(monthAdapter);

            // The page is added to the container here, as PagerAdapter requires of
            // instantiateItem.
            container.addView(layout);
            return layout;
        }
    }

    public class WeekdayAdapter extends BaseAdapter {
        private Context context;

        public String[] weekdayNames = new String[7];

        public WeekdayAdapter(Context context) {
            this.context = context;

            /**
             * Start Week on Monday
             */
            String weekDays[] = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();

            // getShortWeekdays is indexed by the Calendar constants SUNDAY (1) to SATURDAY (7),
            // with index 0 unused, so index 2 is Monday.
            weekdayNames[0] = weekDays[2];
            weekdayNames[1] = weekDays[3];
            weekdayNames[2] = weekDays[4];
            weekdayNames[3] = weekDays[5];
            weekdayNames[4] = weekDays[6];
            weekdayNames[5] = weekDays[7];
            // Sunday goes last, which matches MonthAdapter's column order.
            weekdayNames[6] = weekDays[1];
        }

        public String getWeekdayName(int pos) {
            return weekdayNames[pos];
        }

        @Override
        public int getCount() {
            return 7;
        }

        @Override
        public Object getItem(int pos) {
            return getWeekdayName(pos);
        }

        @Override
        public long getItemId(int pos) {
            return 0;
        }

        @Override
        public View getView(int pos, View view, ViewGroup viewGroup) {
            TextView textView = new TextView(context);
            textView.setText(getWeekdayName(pos));
            textView.setGravity(Gravity.CENTER);
            // The context-free setTextAppearance exists only from API 23; older versions need the
            // overload that takes a Context.
            if(Build.VERSION.SDK_INT>=23) {
                textView.setTextAppearance(R.style.TextAppearance_AppCompat_Caption);
            } else {
                textView.setTextAppearance(context, R.style.TextAppearance_AppCompat_Caption);
            }
            return textView;
        }
    }

    /**
     * Turns one month into a grid of whole Monday-to-Sunday weeks, including the days of the
     * neighbouring months that fill the first and last rows.
     */
    public class MonthAdapter extends BaseAdapter {
        private Context context;

        /**
         * One array of seven cells per week row, filled in order from the Monday on or before the
         * 1st.
         */
        private ArrayList<DayCell[]> weeks = new ArrayList<>();
        private int month;

        /**
         * Cell view currently shown as selected on this page; today's cell starts out selected.
         */
        private View selectedView = null;
        private Calendar today;
        private ArrayList<String> events;

        private OnCellClickListener cellClickListener = null;

        public MonthAdapter(Context context, Calendar month, ArrayList<String> events) {
            this.context = context;
            // Month index from 0 to 11, used to tell days of the shown month from the padding
            // days.
            this.month = month.get(Calendar.MONTH);

            today = Calendar.getInstance();
            month.setFirstDayOfWeek(Calendar.MONDAY);
            // A first week of one day, whatever the locale's minimum, makes WEEK_OF_MONTH count
            // every Monday-started row the month touches.
            month.setMinimalDaysInFirstWeek(1);

            this.events = events;

            Calendar endCalendar = (Calendar) month.clone();
            endCalendar.set(Calendar.DATE, endCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));

            int lastOfWeek;
            // Counts the days to add after the last day of the month. If the last day is a
            // Wednesday (4) in a five-row month, the value is 8 - 4 + 7 = 11, which finishes that
            // week and then adds a whole extra week.
            if (endCalendar.getActualMaximum(Calendar.WEEK_OF_MONTH) == 5) {
                lastOfWeek = daysPerWeek + 1 - endCalendar.get(Calendar.DAY_OF_WEEK) + 7;
            } else {
                lastOfWeek = daysPerWeek + 1 - endCalendar.get(Calendar.DAY_OF_WEEK);
            }

            // A month ending on a Sunday already fills its last row, so exactly one more full week
            // is added.
            if (endCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                lastOfWeek = 7;
            }

            // The loop stops before endCalendar, so one extra day is needed. In the Wednesday
            // example, 12 days are added and the cells run through last day + 11.
            lastOfWeek += 1;

            endCalendar.add(Calendar.DAY_OF_MONTH, lastOfWeek);

            /**
             * Reset Calendar to start date
             */
            month.set(Calendar.DATE, 1);
            // Forces the calendar fields to be recomputed before the day of week is set
            month.get(Calendar.MONTH);
            // Starts at -1 so that the first Monday raises it to row 0. This relies on the loop
            // starting on a Monday; otherwise weeks.get(-1) would throw.
            int week = -1;

            /**
             * Start Week on Monday
             */
            month.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);

            // Both calendars come from the same instance and keep the same time of day, so
            // before() compares whole days.
            while (month.before(endCalendar)) {
                int dayOfWeek = month.get(Calendar.DAY_OF_WEEK);

                if (dayOfWeek == Calendar.MONDAY) {
                    week += 1;
                    weeks.add(week, new DayCell[daysPerWeek]);
                }

                // Maps Monday (2) through Saturday (7) to columns 0 to 5, and Sunday (1 + 7 = 8)
                // to column 6.
                if (dayOfWeek == Calendar.SUNDAY) {
                    dayOfWeek += daysPerWeek;
                }

                weeks.get(week)[(dayOfWeek - 2) % daysPerWeek] = new DayCell((Calendar) month.clone());

                month.add(Calendar.DAY_OF_YEAR, 1);
            }
        }

        /**
         * Days outside the shown month always get day_disabled. Days that are today, events or
         * both keep day_event, except today without an event, which gets day_selected. Every other
         * day gets day_normal.
         */
        private int getDayLayout(DayCell dayCell) {
            int layout = R.layout.day_event;

            if (dayCell.getMonth() != month) {
                layout = R.layout.day_disabled;
            } else if (dayCell.isToday() && dayCell.isEvent()) {
                /**
                 * Today is event day
                 */
            } else if (dayCell.isToday()) {
                layout = R.layout.day_selected;
            } else if (dayCell.isEvent()) {
                /**
                 * It's event day
                 */
            } else {
                layout = R.layout.day_normal;
            }

            return layout;
        }

        /**
         * Position 15, for example, is row 2, column 1, which is a Tuesday.
         */
        public DayCell getDayCell(int position) {
            /**
             * Seven cells per week row
             */
            return weeks.get(position / 7)[position % 7];
        }

        public void setCellClickListener(OnCellClickListener cellClickListener) {
            this.cellClickListener = cellClickListener;
        }

        @Override
        public int getCount() {
            // Always a multiple of seven, because every row is a full week.
            return weeks.size() * 7;
        }

        @Override
        public Object getItem(int position) {
            return getDayCell(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            final DayCell dayCell = getDayCell(position);
            // The event list must hold dates in this yyyyMMdd form, or no day will match.
            String date = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(dayCell.getCalendar().getTime());
            // Only the month and day of month are compared with today, not the year.
            if (dayCell.getMonth() == today.get(Calendar.MONTH) && dayCell.getDayOfMonth() == today.get(Calendar.DAY_OF_MONTH)) {
                /**
                 * Day is today
                 */
                if(events.contains(date)){
                    /**
                     * Set today and event flags
                     */
                    dayCell.addFlag(DayCell.FLAG_TODAY);
                    dayCell.addFlag(DayCell.FLAG_EVENT);
                } else {
                    /**
                     * Add today flag
                     */
                    dayCell.addFlag(DayCell.FLAG_TODAY);
                }
            }

            // Flags are only ORed in and never cleared, so calling getView again for the same cell
            // leaves its state unchanged.
            if(events.contains(date)){
                /**
                 * Add event flag
                 */
                dayCell.addFlag(DayCell.FLAG_EVENT);
            }

            // A new view is inflated on every call, and the recycled view is ignored.
            view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(getDayLayout(dayCell), viewGroup, false);
            final TextView dayDate = (TextView) view.findViewById(R.id.day);
            // Get color set in theme colorPrimary
            TypedValue typedValue = new TypedValue();
            view.getContext().getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
            // With resolveRefs set to true, data holds the resolved color value of colorPrimary.
            final int colorPrimary = typedValue.data;

            if (dayCell.isEvent()) {
                dayDate.setTextColor(colorPrimary);
                //Add container event color
                View viewDrawable = view.findViewById(R.id.viewDrawable);
                //Load background for the event view
                Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.day_event);
                // The cast below requires the day_event drawable to be a GradientDrawable; a
                // different drawable type would throw ClassCastException.
                if (viewDrawable != null && drawable != null) {
                    /**
                     * Set flat color
                     */
                    drawable.setColorFilter(new PorterDuffColorFilter(colorPrimary, PorterDuff.Mode.MULTIPLY));

                    /**
                     * Set gradient color
                     */
                    ((GradientDrawable) drawable).setColor(colorPrimary);

                    // Set modified background
                    viewDrawable.setBackground(drawable);
                }
            }

            // Today, when it falls in the shown month, starts out as this page's selection, so a
            // later tap elsewhere restores its look.
            if (dayCell.isToday() && dayCell.getMonth() == month) {
                /**
                 * Set selected layout to today cell
                 *
                 * Set text color and background color via filter color
                 */

                Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.day_selected);
                drawable.setColorFilter(new PorterDuffColorFilter(colorPrimary, PorterDuff.Mode.MULTIPLY));
                view.setBackground(drawable);
                // The transparent tint in ADD mode adds nothing to the color, so the multiply
                // filter decides how the cell looks.
                DrawableCompat.setTintMode(view.getBackground(), PorterDuff.Mode.ADD);
                DrawableCompat.setTint(view.getBackground(), AppUtils.getColorCompat(context, android.R.color.transparent));

                selectedView = view;
                dayDate.setTextColor(Color.WHITE);
            }

            // Sized for six rows of seven cells in the grid's current measured size; it is 0 if
            // the grid has not been measured yet.
            int width = viewGroup.getMeasuredWidth() / 7;
            int height = viewGroup.getMeasuredHeight() / 6;

            view.setLayoutParams(new AbsListView.LayoutParams(width, height));

            /**
             * Add on click listener
             */
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cell comes from the tag set at the end of getView, not from the
                    // enclosing position.
                    DayCell dayCell = (DayCell) v.getTag();

                    // Padding days from the neighbouring months ignore taps and never become
                    // selected.
                    if (dayCell.getMonth() == month) {
                        if (selectedView != null) {
                            DayCell dayCellTemp = (DayCell) selectedView.getTag();


                            // Restores the previous selection's normal look: the today background
                            // if it is today, and colorPrimary text if it has an event, black text
                            // otherwise.
                            if(dayCellTemp.isToday()){
                                selectedView.setBackgroundResource(R.drawable.day_today);
                            }else{
                                selectedView.setBackgroundResource(R.drawable.day);
                            }

                            if(!dayCellTemp.isEvent()) {
                                ((TextView) selectedView.findViewById(R.id.day)).setTextColor(Color.BLACK);
                            }else{
                                ((TextView) selectedView.findViewById(R.id.day)).setTextColor(colorPrimary);
                            }

                            DrawableCompat.setTintMode(selectedView.getBackground(), PorterDuff.Mode.ADD);
                            DrawableCompat.setTint(selectedView.getBackground(), AppUtils.getColorCompat(context, android.R.color.transparent));
                        }

                        Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.day_selected);
                        drawable.setColorFilter(new PorterDuffColorFilter(colorPrimary, PorterDuff.Mode.MULTIPLY));
                        v.setBackground(drawable);
                        DrawableCompat.setTintMode(v.getBackground(), PorterDuff.Mode.ADD);
                        DrawableCompat.setTint(v.getBackground(), AppUtils.getColorCompat(context,android.R.color.transparent));

                        ((TextView) v.findViewById(R.id.day)).setTextColor(Color.WHITE);

                        selectedView = v;

                        // Only taps on days of the shown month reach the listener, and only after
                        // the highlight has moved.
                        if (cellClickListener != null) cellClickListener.onCellClick(dayCell);
                    }
                }
            });

            /**
             * Set text
             */
            dayDate.setText(String.valueOf(dayCell.getDayOfMonth()));
            // The tag must be set before any click, because the click handler reads the cell from
            // it.
            view.setTag(dayCell);
            return view;
        }
    }

    /**
     * A single day in the grid: its own calendar copy plus today and event flags packed as bits.
     */
    public class DayCell {
        public static final int FLAG_TODAY = 1;
        /**
         * A separate bit from FLAG_TODAY, so a cell can be both today and an event.
         */
        public static final int FLAG_EVENT = 1 << 1;

        private Calendar calendar;
        private int flags = 0;

        public DayCell(Calendar calendar) {
            this.calendar = calendar;
        }

        public Calendar getCalendar() {
            return calendar;
        }

        /**
         * ORs the bit in; there is no removal, so adding the same flag twice changes nothing.
         */
        public void addFlag(int flag){
            flags |= flag;
        }

        public int getDayOfMonth() {
            return calendar.get(Calendar.DAY_OF_MONTH);
        }

        public int getMonth() {
            return calendar.get(Calendar.MONTH);
        }

        public boolean isToday() {
            return (flags & FLAG_TODAY) == FLAG_TODAY;
        }

        public boolean isEvent() {
            return (flags & FLAG_EVENT) == FLAG_EVENT;
        }
    }

    public interface OnCellClickListener {
        void onCellClick(DayCell dayCell);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setEvents(ArrayList<String> events){
        // Replaces the adapter, which rebuilds all pages with the new list and resets the pager to
        // page 0.
        setAdapter(new CalendarPagerAdapter(events));
    }

    /**
     * Shows this page again, for example 1 (the current month) after setEvents went back to 0.
     */
    public void refresh(int page, boolean smoothScroll) {
        setCurrentItem(page, smoothScroll);
    }

    public void setOnCellClickListener(OnCellClickListener cellClickListener) {
        // Kept on the view rather than on the pages, so it survives setEvents replacing the
        // adapter.
        this.cellClickListener = cellClickListener;
    }
}
