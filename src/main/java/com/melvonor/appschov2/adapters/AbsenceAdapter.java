/*
 * Lists absence records, each a map from string keys to string values. onCreateViewHolder inflates
 * one row layout, and onBindViewHolder fills it from the map at that position: two status badges,
 * a comment and a date. The holder looks its views up once, so binding only reads them through
 * getters. The adapter keeps the caller's list reference, so the caller must notify the adapter
 * after changing that list.
 */
package com.melvonor.appschov2.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.mClass.AppUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class AbsenceAdapter extends RecyclerView.Adapter {
    private ArrayList<HashMap<String, String>> absences;
    private Context context;
    private String tag = getClass().getSimpleName();

    public AbsenceAdapter(ArrayList<HashMap<String, String>> absences, Context context) {
        this.absences = absences;
        this.context = context;
    }

    /**
     * The view type argument is ignored, so every row uses the same layout.
     */
    public AbsenceHolder createHolder(ViewGroup viewGroup, int i) {
        return new AbsenceHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_absence, viewGroup, false));
    }

    @Override
    public int getItemCount() {
        return this.absences.size();
    }

    public void bindHolder(AbsenceHolder absenceHolder, int i) {
        try {
            // Any value other than exactly "false" counts as true, so "FALSE" or "no" shows as
            // Certified. A missing "certified" or "justified" key gives null, equals throws
            // NullPointerException, and the outer catch ends the bind. The remaining views then
            // keep what a recycled row last showed.
            if (this.absences.get(i).get("certified").equals("false")) {
                absenceHolder.getCertifiedView().setText("Not Certified");
                // mutate() gives this view's background its own drawable state, so tinting one
                // badge does not tint the badges of other rows that share the same drawable
                // resource. The ok and ko colours multiply with the background's own colours.
                absenceHolder.getCertifiedView().getBackground().mutate().setColorFilter(AppUtils.getColorCompat(this.context, R.color.ko), PorterDuff.Mode.MULTIPLY);
            } else {
                absenceHolder.getCertifiedView().setText("Certified");
                absenceHolder.getCertifiedView().getBackground().mutate().setColorFilter(AppUtils.getColorCompat(this.context, R.color.ok), PorterDuff.Mode.MULTIPLY);
            }
            if (this.absences.get(i).get("justified").equals("false")) {
                absenceHolder.getJustifiedView().setText("Not Justified");
                absenceHolder.getJustifiedView().getBackground().mutate().setColorFilter(AppUtils.getColorCompat(this.context, R.color.ko), PorterDuff.Mode.MULTIPLY);
            } else {
                absenceHolder.getJustifiedView().setText("Justified");
                absenceHolder.getJustifiedView().getBackground().mutate().setColorFilter(AppUtils.getColorCompat(this.context, R.color.ok), PorterDuff.Mode.MULTIPLY);
            }
            absenceHolder.getCommentView().setText(this.absences.get(i).get("comment"));
            // Expects year-month-day with dashes, 24-hour time and a numeric zone offset such as
            // +0100.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.getDefault());
            Date date = null;
            try {
                // If parsing fails, date stays null and formatting it throws NullPointerException.
                // The outer catch then leaves the date view unchanged.
                date = simpleDateFormat.parse(this.absences.get(i).get("date"));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // The LONG style spells out the month in the device locale.
            absenceHolder.getDateView().setText(Html.fromHtml(DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault()).format(date)));
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        bindHolder((AbsenceHolder) holder, i);
    }

    public static class AbsenceHolder extends RecyclerView.ViewHolder {
        private final TextView certifiedView;
        private final TextView commentView;
        private String className = getClass().getName();
        private final TextView dateView;
        private final TextView justifiedView;
        private final CardView readCard;

        public AbsenceHolder(View view) {
            super(view);
            this.commentView = (TextView) view.findViewById(R.id.comment_absence);
            this.readCard = (CardView) view.findViewById(R.id.absence_read);
            this.justifiedView = (TextView) view.findViewById(R.id.justified_abs);
            this.dateView = (TextView) view.findViewById(R.id.date_absence);
            this.certifiedView = (TextView) view.findViewById(R.id.certified_abs);
        }

        public TextView getCertifiedView() {
            return this.certifiedView;
        }

        public TextView getJustifiedView() {
            return this.justifiedView;
        }

        public TextView getCommentView() {
            return this.commentView;
        }

        public TextView getDateView() {
            return this.dateView;
        }
    }
}
