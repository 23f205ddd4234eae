/*
 * Lists announcements as cards that show a sender name, its first letter on a coloured icon, and a
 * title. Tapping a card opens AdsDetailActivity. titles and ids are parallel lists, so
 * titles.get(i) and ids.get(i) describe the same item. Binding splits each title string, picks or
 * creates a colour for each name and stores it in the "MyColors" preferences, then wires the click
 * with the same values, so the detail screen gets the colour the list showed.
 */
package com.melvonor.appschov2.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.mActivity.AdsDetailActivity;
import com.melvonor.appschov2.mClass.AppUtils;

import java.util.ArrayList;

public class AdsAdapter extends RecyclerView.Adapter {
    private Context context;
    private SharedPreferences colorPrefs;
    private ArrayList<Integer> ids;
    /**
     * Passed to AppUtils.hsvToColor for each newly seen name. It starts at 1 and rises only when a
     * colour is created, so names get successive indices in the order they are first bound, and
     * that order follows scrolling.
     */
    private int nextColorIndex = 1;

    private String tag = getClass().getSimpleName();
    private ArrayList<String> titles;
    /**
     * Set to the size of titles when the adapter is built and used as the first argument to
     * hsvToColor.
     */
    private int titleCount;

    public static class AdsHolder extends RecyclerView.ViewHolder {
        private String className = getClass().getName();
        private final CardView readCard;
        private final TextView titleView;
        private final LinearLayout iconLayout;
        private final TextView letterView;
        private final TextView nameView;

        public AdsHolder(View view) {
            super(view);
            this.titleView = (TextView) view.findViewById(R.id.title_text_ads);
            this.readCard = (CardView) view.findViewById(R.id.ads_read);
            this.letterView = (TextView) view.findViewById(R.id.letter_text_ads);
            this.iconLayout = (LinearLayout) view.findViewById(R.id.img_ads);
            this.nameView = (TextView) view.findViewById(R.id.name_ads);
        }

        public TextView getLetterView() {
            return this.letterView;
        }

        public LinearLayout getIconLayout() {
            return this.iconLayout;
        }

        public TextView getNameView() {
            return this.nameView;
        }

        public TextView getTitleView() {
            return this.titleView;
        }

        public CardView getReadCard() {
            return this.readCard;
        }
    }

    public AdsAdapter(ArrayList<String> titles, ArrayList<Integer> ids, Context context) {
        this.titles = titles;
        this.titleCount = this.titles.size();
        this.context = context;
        this.ids = ids;
    }

    @Override
    public int getItemCount() {
        return this.titles.size();
    }

    public AdsHolder createHolder(ViewGroup viewGroup, int i) {
        return new AdsHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_ads, viewGroup, false));
    }

    // Each entry is "name:title"; a colour is generated once per name and kept in preferences
    public void bindHolder(final AdsHolder adsHolder, final int i) {
        try {
            // Colours persist across launches, so a name keeps its colour.
            this.colorPrefs = this.context.getSharedPreferences("MyColors", Context.MODE_PRIVATE);
            // "Office:Field trip" gives the name "Office" and the title "Field trip". Only
            // split[1] is used as the title, so any text after a second colon is dropped.
            final String[] split = this.titles.get(i).split(":");
            adsHolder.getTitleView().setText(split[1].replace("\\u0026", " &").replace("#65279;", " "));
            adsHolder.getNameView().setText(split[0]);
            adsHolder.getLetterView().setText(Character.toString(split[0].charAt(0)));
            // getInt returns 0 when the name has no stored colour, so 0 means not yet assigned.
            int savedColor = this.colorPrefs.getInt(split[0], 0);
            if (savedColor == 0) {
                int newColor = AppUtils.hsvToColor(this.titleCount, this.nextColorIndex);
                this.nextColorIndex++;
                // apply() writes to disk later, but the in-memory preferences change at once. A
                // second row with the same name bound right after this one reads the new colour.
                SharedPreferences.Editor editor = this.colorPrefs.edit();
                editor.putInt(split[0], newColor);
                editor.apply();
                adsHolder.getIconLayout().getBackground().setColorFilter(newColor, PorterDuff.Mode.MULTIPLY);
            } else {
                adsHolder.getIconLayout().getBackground().setColorFilter(savedColor, PorterDuff.Mode.MULTIPLY);
            }
            // The listener captures i and split from this bind. Each bind replaces the listener,
            // so a recycled card opens the item it currently shows.
            adsHolder.getReadCard().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Log.i(AdsAdapter.this.tag, "clicked");
                        Integer id = AdsAdapter.this.ids.get(i);
                        Intent intent = new Intent(AdsAdapter.this.context, AdsDetailActivity.class);
                        // The colour is read from preferences again at click time instead of being
                        // kept from the bind.
                        int color = AdsAdapter.this.colorPrefs.getInt(split[0], 0);
                        // FLAG_ACTIVITY_NEW_TASK is required when the context is not an Activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("TITLE", AdsAdapter.this.titles.get(i));
                        intent.putExtra("ID", id);
                        intent.putExtra("LETTER", Character.toString(split[0].charAt(0)));
                        intent.putExtra("COLOR", color);
                        AdsAdapter.this.context.startActivity(intent);
                    } catch (Exception e) {
                        Log.e(AdsAdapter.this.tag, e.toString());
                    }
                }
            });
        } catch (NullPointerException e) {
            e.printStackTrace();
            Log.e(this.tag, e.toString());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        bindHolder((AdsHolder) holder, i);
    }
}
