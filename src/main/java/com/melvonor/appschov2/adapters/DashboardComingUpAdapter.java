/*
 * Shows today's and tomorrow's events as one list: positions below todayItems.size() come from
 * todayItems, and the rest come from tomorrowItems. The first row of each group carries a header
 * with a relative day label, the day of the month and the weekday. Later rows hide that header and
 * instead reserve its width, which is measured from a header label and kept in firstItemWidth, so
 * event text lines up. Tapping any card calls refreshActivity on the fragment passed in.
 */
package com.melvonor.appschov2.adapters;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvonor.appschov2.fragments.ComingUpFragment;
import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.mCustomView.MyDayView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class DashboardComingUpAdapter extends RecyclerView.Adapter {

    private String logTag = getClass().getSimpleName();

    private Context context;
    /**
     * Width in pixels of a header's relative day label; it stays 0 until a header row has been
     * bound, so rows bound before then reserve no width.
     */
    private int firstItemWidth = 0;

    private ArrayList<MyDayView.DayEvent> todayItems;
    private ArrayList<MyDayView.DayEvent> tomorrowItems;

    private ComingUpFragment listener;

    public DashboardComingUpAdapter(Context _context, ArrayList<MyDayView.DayEvent> _todayItems, ArrayList<MyDayView.DayEvent> _tomorrowItems, ComingUpFragment fragment) {

        context = _context;

        todayItems = _todayItems;
        tomorrowItems = _tomorrowItems;

        listener = fragment;

    }

    @Override
    public int getItemCount() {
        // Both lists count toward the length, e.g. 3 today and 2 tomorrow give 5 rows.
        return this.todayItems.size() + this.tomorrowItems.size();
    }

    /**
     * Inflates row_coming_up with attachToRoot false; viewType is ignored since all rows share one
     * layout.
     */
    public ComingUpViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_coming_up, parent, false);
        return new ComingUpViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        bindHolder((ComingUpViewHolder) viewHolder, position);
    }

    public void bindHolder(final ComingUpViewHolder holder, final int position) {

        // Index into tomorrowItems, negative for today rows and unused there. With 3 today items,
        // position 3 maps to tomorrow index 0 and position 4 to index 1.
        int tomorrowPosition = position - todayItems.size();

        if (position < this.todayItems.size()) {
            // Only position 0 shows the Today header; the other today rows take the else branch.
            if (position < 1) {
                Log.i(logTag, "onBindViewHolder FIRST");
                holder.getRelativeDayView().setText(R.string.today);

                // dd gives the two-digit day of the month and EEE the short weekday name, both
                // taken from the event's start in the default locale.
                SimpleDateFormat dayNumFormat = new SimpleDateFormat("dd", Locale.getDefault());
                holder.getDayNumView().setText(dayNumFormat.format(this.todayItems.get(position).getStart().getTime()));

                SimpleDateFormat dayFormat = new SimpleDateFormat("EEE", Locale.getDefault());
                holder.getDayView().setText(dayFormat.format(this.todayItems.get(position).getStart().getTime()));

                // All three header views are set VISIBLE explicitly because a recycled holder may
                // have had them hidden as a non-header row.
                holder.getRelativeDayView().setVisibility(View.VISIBLE);
                holder.getDayNumView().setVisibility(View.VISIBLE);
                holder.getDayView().setVisibility(View.VISIBLE);

                // Measuring with UNSPECIFIED lets the label take its natural width, which
                // getMeasuredWidth returns straight away without waiting for a layout pass.
                holder.getRelativeDayView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

                this.firstItemWidth = holder.getRelativeDayView().getMeasuredWidth();

            } else {
                // Non-header rows keep a blank column as wide as the header label so their titles
                // line up with the header row's.
                holder.getRelativeLayout().setMinimumWidth(this.firstItemWidth);
                holder.getRelativeDayView().setVisibility(View.GONE);
                holder.getDayNumView().setVisibility(View.GONE);
                holder.getDayView().setVisibility(View.GONE);
            }

            holder.getTitleView().setText(this.todayItems.get(position).getTitle());

            // Times show as start and end in 24-hour HH:mm, e.g. 09:00 - 10:30.
            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
            String time = formatter.format(this.todayItems.get(position).getStart().getTime()) + " - " + formatter.format(this.todayItems.get(position).getEnd().getTime());
            holder.getTimeView().setText(time);
            holder.getLocationView().setText(this.todayItems.get(position).getLocation());


            holder.getCard().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.refreshActivity();
                }
            });

        } else {
            // tomorrowPosition 0 is the first tomorrow row and shows the Tomorrow header.
            if (tomorrowPosition < 1) {
                Log.i(logTag, "onBindViewHolder FIRST 2");
                holder.getRelativeDayView().setText(R.string.tomorrow);

                SimpleDateFormat dayNumFormat = new SimpleDateFormat("dd", Locale.getDefault());
                holder.getDayNumView().setText(dayNumFormat.format(this.tomorrowItems.get(tomorrowPosition).getStart().getTime()));

                SimpleDateFormat dayFormat = new SimpleDateFormat("EEE", Locale.getDefault());
                holder.getDayView().setText(dayFormat.format(this.tomorrowItems.get(tomorrowPosition).getStart().getTime()));

                holder.getRelativeDayView().setVisibility(View.VISIBLE);
                holder.getDayNumView().setVisibility(View.VISIBLE);
                holder.getDayView().setVisibility(View.VISIBLE);

                // With no today items no width has been measured yet, so this header measures its
                // own label. Otherwise it takes the today header's width as its minimum.
                if (this.firstItemWidth == 0) {
                    holder.getRelativeDayView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

                    this.firstItemWidth = holder.getRelativeDayView().getMeasuredWidth();
                } else {
                    holder.getRelativeLayout().setMinimumWidth(this.firstItemWidth);
                }
            } else {
                holder.getRelativeLayout().setMinimumWidth(this.firstItemWidth);
                holder.getRelativeDayView().setVisibility(View.GONE);
                holder.getDayNumView().setVisibility(View.GONE);
                holder.getDayView().setVisibility(View.GONE);
            }

            holder.getTitleView().setText(this.tomorrowItems.get(tomorrowPosition).getTitle());

            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
            String time = formatter.format(this.tomorrowItems.get(tomorrowPosition).getStart().getTime()) + " - " + formatter.format(this.tomorrowItems.get(tomorrowPosition).getEnd().getTime());
            holder.getTimeView().setText(time);
            holder.getLocationView().setText(this.tomorrowItems.get(tomorrowPosition).getLocation());

            holder.getCard().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Both branches set the same click action, so every card calls the fragment's
                    // refreshActivity.
                    listener.refreshActivity();
                }
            });

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Finds the header, event text and card views once per inflated row so each bind reuses them.
     */
    public static class ComingUpViewHolder extends RecyclerView.ViewHolder {

        private final TextView relativeDayView;

        private final TextView dayNumView;
        private final TextView dayView;

        private final TextView titleView;
        private final TextView timeView;
        private final TextView locationView;

        private final LinearLayout relativeLayout;

        private final CardView card;

        private String tag = getClass().getName();

        public ComingUpViewHolder(View view) {

            super(view);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition is read at click time and may be RecyclerView.NO_POSITION
                    // (-1) while changes are pending.
                    Log.d(tag, "Element " + getAdapterPosition() + " clicked.");
                }
            });

            card = (CardView) view.findViewById(R.id.dashboard_coming_up_row);

            dayNumView = (TextView) view.findViewById(R.id.dashboard_coming_up_day_num);
            dayView = (TextView) view.findViewById(R.id.dashboard_coming_up_day);

            titleView = (TextView) view.findViewById(R.id.dashboard_coming_up_title);
            timeView = (TextView) view.findViewById(R.id.dashboard_coming_up_time);
            locationView = (TextView) view.findViewById(R.id.dashboard_coming_up_location);

            relativeDayView = (TextView) view.findViewById(R.id.dashboard_coming_up_day_relative);
            relativeLayout = (LinearLayout) view.findViewById(R.id.dashboard_linear_relative);
        }

        public TextView getDayView() {
            return dayView;
        }

        public TextView getTitleView() {
            return titleView;
        }

        public TextView getTimeView() {
            return timeView;
        }

        public TextView getLocationView() {
            return locationView;
        }

        public TextView getRelativeDayView() {
            return relativeDayView;
        }

        public LinearLayout getRelativeLayout() {
            return relativeLayout;
        }

        public CardView getCard() {
            return card;
        }

        public TextView getDayNumView() {
            return dayNumView;
        }
    }
}
