/*
 * Shows semesters from a JSON response as RecyclerView rows, and at most one row at a time is
 * expanded to list its grades. The constructor keeps the response's "data" array, whose elements
 * each give a "group" title, an "ects" figure and an optional "data" array of grade entries.
 * onCreateViewHolder inflates a row, and onBindViewHolder hands it to bindSemester, which fills
 * the header and builds one child view per grade only for the row at selectedPosition. The expand
 * button's listener changes selectedPosition and calls notifyItemChanged, so RecyclerView rebinds
 * the affected rows and bindSemester draws them open or closed.
 */
package com.melvonor.appschov2.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.mClass.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GradeSemesterAdapter extends RecyclerView.Adapter<GradeSemesterAdapter.SemesterViewHolder> {
    private String logTag = getClass().getSimpleName();
    private Context context;
    /**
     * The semester entries in display order; adapter position i is index i of this array.
     */
    private JSONArray grades;

    /**
     * Only the "data" array of the given object is kept; if it is absent, the JSONException is
     * printed and grades stays unset.
     */
    public GradeSemesterAdapter(Context context, JSONObject grades) {
        super();
        try {
            this.context = context;
            this.grades = grades.getJSONArray("data");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return grades.length();
    }

    /**
     * The false argument inflates the row with the parent's layout params but leaves attaching it
     * to RecyclerView.
     */
    public SemesterViewHolder createSemesterViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_grade_semester, parent, false);
        return new SemesterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SemesterViewHolder semesterViewHolder, int i) {
        bindSemester(semesterViewHolder, i);
    }

    /**
     * i is final so the expand button's listener can capture the position this row was bound for.
     */
    public void bindSemester(SemesterViewHolder semesterViewHolder, final int i) {

        try {
            semesterViewHolder.getTitleView().setText(grades.getJSONObject(i).getString("group"));
            // Group, status and register views are hidden on every semester row.
            semesterViewHolder.getGroupView().setVisibility(View.GONE);
            semesterViewHolder.getStatusView().setVisibility(View.GONE);
            semesterViewHolder.getRegisterIcon().setVisibility(View.GONE);
            // For example, an "ects" value of "30" becomes "30 ECTS", which is shown in the header
            // and reused as the subtitle of every grade in this semester.
            final String ects = grades.getJSONObject(i).getString("ects") + " ECTS";
            semesterViewHolder.getCountView().setText(ects);


            // Grade views are built only for the expanded row; other rows just hide their list.
            if (i == selectedPosition) {
                // A recycled holder can still hold grade views from an earlier bind, so they are
                // cleared first; without this the grades would pile up on each rebind.
                semesterViewHolder.getGradesList().removeAllViews();
                // isNull is true both when "data" is missing and when it is JSON null, so such
                // semesters get no grade views.
                if (!grades.getJSONObject(i).isNull("data")) {
                    for (int f = 0; f < (grades.getJSONObject(i).getJSONArray("data").length()); f++) {

                        // Inflated against gradesList for its layout params but not attached until
                        // addView at the end of the loop.
                        View grade = LayoutInflater.from(context).inflate(R.layout.row_grade, semesterViewHolder.gradesList, false);
                        ((TextView) (grade).findViewById(R.id.title_grade_item)).setText(grades.getJSONObject(i).getJSONArray("data").getJSONObject(f).getString("subject"));
                        ((TextView) (grade).findViewById(R.id.subtitle_grade_item)).setText(ects);
                        Log.i(logTag, grades.getJSONObject(i).getJSONArray("data").getJSONObject(f).toString());
                        String gradelevel = grades.getJSONObject(i).getJSONArray("data").getJSONObject(f).getString("grade");
                        String comment = " | " + grades.getJSONObject(i).getJSONArray("data").getJSONObject(f).getString("comment");
                        // Reads the same "grade" field as gradelevel; the flag icon is shown only
                        // when that field equals the marker character on the next line.
                        String defective = grades.getJSONObject(i).getJSONArray("data").getJSONObject(f).getString("grade");
                        if (defective.equals("\u2690")) {
                            ((ImageView) (grade).findViewById(R.id.flag_grade_item)).setVisibility(View.VISIBLE);
                        }
                        // Strips a ".00" suffix, for example "15.00" shows as "15"; replace
                        // removes every ".00" in the string.
                        if (grades.getJSONObject(i).getJSONArray("data").getJSONObject(f).getString("grade").contains(".00")) {
                            gradelevel = gradelevel.replace(".00", "");
                        }
                        ((TextView) (grade).findViewById(R.id.grade_grade_item)).setText(gradelevel);
                        // An empty grade shows "X", overwriting the text set just above.
                        if (grades.getJSONObject(i).getJSONArray("data").getJSONObject(f).getString("grade").isEmpty()) {
                            ((TextView) (grade).findViewById(R.id.grade_grade_item)).setText("X");
                        }
                        // The comment row is filled only when the comment is longer than one
                        // character; the " | " prefix is added by the line that builds comment.
                        if (grades.getJSONObject(i).getJSONArray("data").getJSONObject(f).getString("comment").length() > 1) {
                            ((TextView) (grade).findViewById(R.id.comment_grade_item)).setText(comment);
                        }
                        ImageView background = (ImageView) (grade).findViewById(R.id.background_grade_item);
                        // Status is checked in order with contains, so the first matching word
                        // wins: "Waiting" tints with ok, "Passed" with school_primary_dark,
                        // "Questionnaire" with school_secondary_dark and anything else with ko;
                        // MULTIPLY blends the colour into the background image.
                        if (grades.getJSONObject(i).getJSONArray("data").getJSONObject(f).getString("status").contains("Waiting")) {
                            background.setColorFilter(AppUtils.getColorCompat(context, R.color.ok), PorterDuff.Mode.MULTIPLY);
                        } else {
                            if (grades.getJSONObject(i).getJSONArray("data").getJSONObject(f).getString("status").contains("Passed")) {
                                background.setColorFilter(AppUtils.getColorCompat(context, R.color.school_primary_dark), PorterDuff.Mode.MULTIPLY);
                            } else {
                                if (grades.getJSONObject(i).getJSONArray("data").getJSONObject(f).getString("status").contains("Questionnaire")) {
                                    background.setColorFilter(AppUtils.getColorCompat(context, R.color.school_secondary_dark), PorterDuff.Mode.MULTIPLY);
                                } else {
                                    background.setColorFilter(AppUtils.getColorCompat(context, R.color.ko), PorterDuff.Mode.MULTIPLY);
                                }
                            }
                        }
                        semesterViewHolder.getGradesList().addView(grade);
                    }
                }
                semesterViewHolder.getGradesList().setVisibility(View.VISIBLE);
            } else {
                // A collapsed row keeps whatever child views it held and only hides the list.
                semesterViewHolder.getGradesList().setVisibility(View.GONE);
            }
            // The listener is replaced on every bind, so it always refers to the current i.
            semesterViewHolder.getExpandButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Semesters without a grades array never change the expanded state.
                        if (!grades.getJSONObject(i).isNull("data")) {
                            // collapse this semester, or close the open one and expand this one
                            if (i == selectedPosition) {
                                // Tapping the open row collapses it: for example, with row 2 open,
                                // selectedPosition becomes -1 and row 2 rebinds closed.
                                int oldPosition = selectedPosition;
                                selectedPosition = -1;
                                notifyItemChanged(oldPosition);
                            } else {
                                // Opening another row first marks the old one changed; for
                                // example, with row 1 open and row 3 tapped, rows 1 and 3 are
                                // rebound after selectedPosition is 3, so row 1 draws closed and
                                // row 3 open.
                                if (selectedPosition >= 0) {
                                    int oldPosition = selectedPosition;
                                    notifyItemChanged(oldPosition);
                                }
                                selectedPosition = i;
                                notifyItemChanged(selectedPosition);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            // Rows without grades hide the more icon and make the expand button inert and without
            // background.
            if (grades.getJSONObject(i).isNull("data")) {
                semesterViewHolder.getMoreIcon().setVisibility(View.GONE);
                semesterViewHolder.getExpandButton().setClickable(false);
                (semesterViewHolder.getExpandButton()).setBackground(null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public SemesterViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        return createSemesterViewHolder(parent, i);
    }

    /**
     * -1 means no row is expanded; keeping a single position is what limits the list to one open
     * semester.
     */
    private int selectedPosition = -1;

    /**
     * Looks up the row's views once so bindSemester can reach them through the getters without
     * repeated findViewById calls.
     */
    public static class SemesterViewHolder extends RecyclerView.ViewHolder {
        private String tag = getClass().getName();

        private final TextView titleView;
        private final TextView groupView;
        private final TextView countView;
        private final TextView statusView;
        private final ImageView moreIcon;
        private final ImageView registerIcon;
        private final LinearLayout expandButton;
        private final LinearLayout gradesList;

        public SemesterViewHolder(View itemView) {
            super(itemView);

            // A tap on the row itself only logs its current adapter position; expanding is handled
            // by the expand button.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(tag, "Element " + getAdapterPosition() + " clicked.");
                }
            });

            titleView = itemView.findViewById(R.id.dashboard_semester_title);
            groupView = itemView.findViewById(R.id.dashboard_semester_group);
            countView = itemView.findViewById(R.id.dashboard_semester_count);
            statusView = itemView.findViewById(R.id.dashboard_semester_status);
            moreIcon = itemView.findViewById(R.id.view_more);
            registerIcon = itemView.findViewById(R.id.register);
            expandButton = itemView.findViewById(R.id.button_expand);
            gradesList = itemView.findViewById(R.id.list_grades);


        }

        public LinearLayout getGradesList() {
            return gradesList;
        }

        public ImageView getMoreIcon() {
            return moreIcon;
        }

        public TextView getGroupView() {
            return groupView;
        }

        public TextView getStatusView() {
            return statusView;
        }

        public LinearLayout getExpandButton() {
            return expandButton;
        }

        public ImageView getRegisterIcon() {
            return registerIcon;
        }

        public TextView getTitleView() {
            return titleView;
        }

        public TextView getCountView() {
            return countView;
        }
    }

}
