/*
 * Lists progress summaries as cards, each showing its group label, earned ECTS credits out of 60
 * and a matching progress bar. The constructor numbers the distinct group prefixes (the text
 * before the first colon) in order of first appearance. Tapping a card passes that number to
 * SummaryFragment.selectPage. The items are maps whose "group" and "ects" values are turned into
 * text.
 */
package com.melvonor.appschov2.adapters;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvonor.appschov2.fragments.SummaryFragment;
import com.melvonor.appschov2.igefi.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class SummaryAdapter extends RecyclerView.Adapter<SummaryAdapter.SummaryViewHolder> {

    private String tag = getClass().getSimpleName();
    /**
     * Maps each group prefix to a page index; it is filled once in the constructor and read by the
     * click listeners.
     */
    private HashMap<String, Integer> groupPositions = new HashMap<>();
    private SummaryFragment listener;

    private ArrayList<Map<String, Object>> items;

    /**
     * constructor
     * set items and listener, and map each group to its page index
     * @param context
     */
    public SummaryAdapter(Context context, ArrayList<Map<String, Object>> items, SummaryFragment listener){

        this.items = items;
        this.listener = listener;

        // Example: groups "Year 1:A", "Year 1:B", "Year 2:C" map "Year 1" to 0 and "Year 2" to 1.
        // Every item needs a non-null "group", because a null one throws here, outside any catch.
        int count = 0;
        for (int i = 0; i < this.items.size(); i++){

            String[] separated = this.items.get(i).get("group").toString().split(":");
            if (!groupPositions.containsKey(separated[0])){

                groupPositions.put(separated[0], count);
                count++;
            }
        }
    }

    // Return the size of your data-set (invoked by the layout manager)
    @Override
    public int getItemCount() {

        return this.items.size();
    }

    // Create custom ViewHolder.
    public SummaryViewHolder createHolder(ViewGroup parent, int viewType) {

        View view;

        // set layout used for row item
        view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.row_summary,
                parent,
                false);
        // return view holder
        return new SummaryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final SummaryViewHolder holder, int position) {

        this.bindSummary(holder, position);
    }

    // Called by RecyclerView to display the data at the specified position and set each view
    public void bindSummary(final SummaryViewHolder holder, final int position) {

        try{

            holder.getTitle().setText(this.items.get(position).get("group").toString());

            final String[] separated = this.items.get(position).get("group").toString().split(":");

            // Genera una cadena de caracteres así: "30/60 ECTS"
            String ectsGenerado = this.items.get(position).get("ects").toString().split(Pattern.quote("."))[0] + "/60 ECTS";

            // Aplica el tamaño al número de créditos
            SpannableString ss1 = new SpannableString(ectsGenerado);
            // Pattern.quote is needed because split takes a regular expression, in which a bare
            // "." matches any character. For an ects value of "30.0", the text becomes "30/60
            // ECTS" and the 1.5x span covers the two characters of "30".
            ss1.setSpan(new RelativeSizeSpan(1.5f), 0, this.items.get(position).get("ects").toString().split(Pattern.quote("."))[0].length(), 0);

            holder.getCount().setText(ss1);
            holder.getProgress().setMax(60);
            // The bar shows the whole-number part of the credits: "45.5" parses to 45.5 and fills
            // 45 of 60.
            holder.getProgress().setProgress(Float.valueOf(this.items.get(position).get("ects").toString()).intValue());

            holder.getRow().setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View view) {

                    // Uses the prefix captured at bind time to look up the page index.
                    listener.selectPage(groupPositions.get(separated[0]));
                }
            });
        }
        catch (NullPointerException e){

            // A missing "group" or "ects" value is only logged, and the row keeps whatever was set
            // before the failure.
            Log.e(tag, e.toString());
        }
    }

    @Override
    public SummaryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return createHolder(parent, viewType);
    }

    /**
     * Holds the views of one summary card, each found once by id when the row is created.
     */
    public static class SummaryViewHolder extends RecyclerView.ViewHolder {

        private String tag = getClass().getName();

        private final TextView title;
        private final ProgressBar progress;
        private final TextView count;
        private final CardView row;

        // Constructor for item view
        public SummaryViewHolder(View v) {
            super(v);
            // copy layout to views
            this.title = (TextView)v.findViewById(R.id.dashboard_summary_title);
            this.progress = (ProgressBar)v.findViewById(R.id.progressBar);
            this.count = (TextView)v.findViewById(R.id.dashboard_summary_count);
            this.row = (CardView)v.findViewById(R.id.dashboard_coming_up_row);
        }

        public ProgressBar getProgress() {

            return this.progress;
        }

        public CardView getRow(){

            return this.row;
        }

        public TextView getTitle() {

            return this.title;
        }

        public TextView getCount() { return this.count; }
    }
}
