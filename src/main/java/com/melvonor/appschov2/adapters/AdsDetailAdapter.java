/*
 * Shows the detail rows of one announcement, one card per map in items, all under the same letter
 * and colour passed in by the list screen. Each bind fills the title, a cleaned description, the
 * author, the start and end dates, and an optional location and price. It then wires two clicks:
 * the card opens the item's "url" in a viewer, and the share button asks the host activity to show
 * its dialog for the item's "id". The host must be an AdsDetailActivity because the constructor
 * casts to it.
 */
package com.melvonor.appschov2.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.mActivity.AdsDetailActivity;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class AdsDetailAdapter extends RecyclerView.Adapter {
    /**
     * Applied as a multiply colour filter to each row's icon background, so every row shares the
     * colour chosen on the list screen.
     */
    private Integer color;
    private Context context;
    private String headerText;
    private AdsDetailActivity host;
    private ArrayList<HashMap<String, String>> items;
    private String tag = getClass().getSimpleName();

    public static class AdsDetailHolder extends RecyclerView.ViewHolder {
        private final TextView authorView;
        private final CardView cardView;
        private final TextView contentView;
        private final TextView endTimeView;
        private final LinearLayout iconLayout;
        private final TextView letterView;
        private final TextView locationView;
        private String className = getClass().getName();
        private final LinearLayout locationLayout;
        private final TextView priceView;
        private final Button shareButton;
        private final TextView startTimeView;
        private final TextView titleView;

        public AdsDetailHolder(View view) {
            super(view);
            this.cardView = (CardView) view.findViewById(R.id.adsdetail_read);
            this.titleView = (TextView) view.findViewById(R.id.title_row_adsdetail);
            this.contentView = (TextView) view.findViewById(R.id.content_row_adsdetail);
            this.shareButton = (Button) view.findViewById(R.id.adsdetail_share);
            this.startTimeView = (TextView) view.findViewById(R.id.time_start_text_row_adsdetail);
            this.endTimeView = (TextView) view.findViewById(R.id.time_end_text_row_adsdetail);
            this.locationView = (TextView) view.findViewById(R.id.location_text_row_adsdetail);
            this.locationLayout = (LinearLayout) view.findViewById(R.id.location_row_adsdetail);
            this.priceView = (TextView) view.findViewById(R.id.price_row_adsdetail);
            this.authorView = (TextView) view.findViewById(R.id.author_row_adsdetail);
            this.letterView = (TextView) view.findViewById(R.id.letter_text_ads);
            this.iconLayout = (LinearLayout) view.findViewById(R.id.img_ads);
        }

        public TextView getTitleView() {
            return this.titleView;
        }

        public TextView getContentView() {
            return this.contentView;
        }

        public TextView getStartTimeView() {
            return this.startTimeView;
        }

        public TextView getEndTimeView() {
            return this.endTimeView;
        }

        public Button getShareButton() {
            return this.shareButton;
        }

        public LinearLayout getLocationLayout() {
            return this.locationLayout;
        }

        public TextView getLocationView() {
            return this.locationView;
        }

        public TextView getAuthorView() {
            return this.authorView;
        }

        public TextView getLetterView() {
            return this.letterView;
        }

        public LinearLayout getIconLayout() {
            return this.iconLayout;
        }

        public TextView getPriceView() {
            return this.priceView;
        }

        public CardView getCardView() {
            return this.cardView;
        }
    }

    public AdsDetailAdapter(ArrayList<HashMap<String, String>> items, String headerText, Integer color, Context context, Activity activity) {
        this.items = items;
        this.context = context;
        this.headerText = headerText;
        this.color = color;
        // Any Activity other than AdsDetailActivity throws ClassCastException here, when the
        // adapter is built rather than on the first click.
        this.host = (AdsDetailActivity) activity;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public AdsDetailHolder createHolder(ViewGroup viewGroup, int i) {
        // One layout serves all rows, and the view type is ignored.
        return new AdsDetailHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_ads_detail, viewGroup, false));
    }

    public void bindHolder(AdsDetailHolder adsDetailHolder, final int i) {
        try {
            Log.i(this.tag, this.items.get(i).toString());
            adsDetailHolder.getTitleView().setText(this.items.get(i).get("title").replace("\\u0026", " &").replace("#65279;", " "));
            // Tabs become spaces before HTML parsing, toString() keeps only the plain text, and
            // trim removes leading and trailing whitespace, so the description shows without tags
            // or formatting.
            adsDetailHolder.getContentView().setText(Html.fromHtml(this.items.get(i).get("description").replace("\t", " ")).toString().trim());
            adsDetailHolder.getLetterView().setText(this.headerText);
            adsDetailHolder.getIconLayout().getBackground().setColorFilter(this.color, PorterDuff.Mode.MULTIPLY);
            adsDetailHolder.getAuthorView().setText(this.items.get(i).get("author"));
            try {
                // Expects slashes, as year/month/day, with 24-hour time and a numeric zone offset
                // such as +0100. A value that does not parse is only logged, and the view keeps
                // its previous text, which on a recycled card is another item's start date.
                Date date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z", Locale.getDefault()).parse(this.items.get(i).get("start"));
                DateFormat dateInstance = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
                Log.i(this.tag, "time start" + dateInstance.format(date));
                adsDetailHolder.getStartTimeView().setText(this.context.getResources().getString(R.string.ads_start_time) + " " + dateInstance.format(date));
            } catch (ParseException e) {
                Log.i(this.tag, "" + e.toString());
            }
            try {
                // Parsed and shown the same way as the start date. The two fields fail
                // independently of each other.
                Date date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z", Locale.getDefault()).parse(this.items.get(i).get("end"));
                DateFormat dateInstance = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
                adsDetailHolder.getEndTimeView().setText(this.context.getResources().getString(R.string.ads_end_time) + " " + dateInstance.format(date));
                Log.i(this.tag, "time end" + dateInstance.format(date));
            } catch (ParseException e) {
                Log.i(this.tag, "" + e.toString());
            }
            // An empty location hides its whole row. A missing location key throws and ends the
            // bind.
            if (this.items.get(i).get("location").length() >= 1) {
                adsDetailHolder.getLocationLayout().setVisibility(View.VISIBLE);
                Log.i(this.tag, "locationhere" + this.items.get(i).get("location"));
                adsDetailHolder.getLocationView().setText(this.items.get(i).get("location"));
            } else {
                adsDetailHolder.getLocationLayout().setVisibility(View.GONE);
            }
            // If setting the price throws, the view is cleared and hidden.
            try {
                adsDetailHolder.getPriceView().setText(this.items.get(i).get("price"));
            } catch (Exception e) {
                adsDetailHolder.getPriceView().setText("");
                adsDetailHolder.getPriceView().setVisibility(View.GONE);
            }
            // With no "url" key the listener is removed, so a recycled card cannot keep opening a
            // link from an earlier item.
            if (this.items.get(i).containsKey("url")) {
                adsDetailHolder.getCardView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The link is read from the view's tag at click time. The tag is set below
                        // on every bind, so the listener always uses the current item's link.
                        String url = (String) view.getTag();
                        // Only strings matching Patterns.WEB_URL open in a viewer. Anything else
                        // shows a short toast.
                        if (Patterns.WEB_URL.matcher(url).matches()) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // A link without a scheme, such as "www.school.example", opens as http.
                            intent.setData(Uri.parse(url.matches("(?i)[a-z]+://.*") ? url : "http://" + url));
                            view.getContext().startActivity(intent);
                        } else {
                            Toast.makeText(view.getContext(), view.getResources().getString(R.string.news_error_load), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } else {
                adsDetailHolder.getCardView().setOnClickListener(null);
            }
            // The tag is set even when there is no "url" key, and then it holds null.
            adsDetailHolder.getCardView().setTag(this.items.get(i).get("url"));
            // findViewById on a view whose own id matches returns that same view, so this tags the
            // share button itself.
            adsDetailHolder.getShareButton().findViewById(R.id.adsdetail_share).setTag(this.items.get(i).get("url"));
            adsDetailHolder.getShareButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes the item's "id" value, looked up at click time with the position
                    // captured at bind.
                    AdsDetailAdapter.this.host.showContactDialog(AdsDetailAdapter.this.items.get(i).get("id"));
                }
            });
        } catch (NullPointerException e) {
            // A null required field, such as a missing "title", "description" or "location", ends
            // the bind here, and views not yet set keep their earlier values.
            Log.e(this.tag, e.toString());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        bindHolder((AdsDetailHolder) holder, i);
    }
}
