/*
 * Binds news items, each a map of string fields such as "title", "content", "start", "picture" and
 * "url", to card rows in a RecyclerView. bindNews fills the text, underlining matches of the
 * search query when one was given, formats the start time, and shows a small or big image taken
 * from a cache of soft references or requested through an ImageLoadTask. It also wires the card to
 * open the item's link and the share button to send it. The cache map belongs to the adapter and
 * is handed to each ImageLoadTask together with the picture key, and bindNews looks bitmaps up in
 * it by that same key.
 */
package com.melvonor.appschov2.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.mClass.AppUtils;
import com.melvonor.appschov2.mClass.ImageLoadTask;

import java.lang.ref.SoftReference;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.NewsViewHolder> {
    /**
     * Parses "start" values written as date, time and a numeric zone offset, for example "+0100".
     */
    final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.getDefault());
    /**
     * Formats the parsed start as a long date in the device locale.
     */
    final DateFormat displayDateFormat = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
    /**
     * The caller's list is stored as given, so the adapter reads whatever that list holds at bind
     * time.
     */
    private ArrayList<HashMap<String, String>> items;
    /**
     * Keyed by the "picture" string; soft references let the collector reclaim bitmaps, so an
     * entry can exist with a cleared bitmap, which bindNews handles by loading again.
     */
    private HashMap<String, SoftReference<Bitmap>> imageCache;
    private String logTag = getClass().getSimpleName();
    private Context context;
    /**
     * Empty means no search; only the three-argument constructor sets a query, and a non-empty one
     * switches bindNews to the underlining branch.
     */
    private String searchQuery = "";
    public NewsAdapter(ArrayList<HashMap<String, String>> items, Context context) {
        super();
        this.items = items;
        this.imageCache = new HashMap<>();
        this.context = context;
    }

    public NewsAdapter(ArrayList<HashMap<String, String>> items, Context context, String searchQuery) {
        super();
        this.items = items;
        this.imageCache = new HashMap<>();
        this.context = context;
        this.searchQuery= searchQuery;
    }

    @Override
    public int getItemCount() {
        Log.i(logTag, "size : "+items.size());
        return items.size();
    }

    public NewsViewHolder createNewsViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_news, parent, false);
        return new NewsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(NewsViewHolder newsViewHolder, int i) {
        bindNews(newsViewHolder, i);
    }

    public void bindNews(NewsViewHolder newsViewHolder, final int i) {
        try {
            // A recycled row may have hidden these for an earlier item.
            newsViewHolder.getTimeView().setVisibility(View.VISIBLE);
            newsViewHolder.getContentView().setVisibility(View.VISIBLE);
            // With a query, matches are underlined and unmatched text is set as plain text;
            // without one, title and content are always rendered as HTML.
            if(searchQuery.length()>0){
                Log.i(logTag, "hello");
                String title = this.items.get(i).get("title").replace("\\u0026", " &").replace("#65279;", " ");
                String content = this.items.get(i).get("content").replace("\\u0026", " &").replace("#65279;", " ");
                String time = "";
                if(this.items.get(i).containsKey("start")){
                    try {
                        // time stays empty when "start" is missing or cannot be parsed, so the
                        // time field then has nothing to match.
                        time = displayDateFormat.format(dateFormat.parse(this.items.get(i).get("start")));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                newsViewHolder.getProgressBar().getIndeterminateDrawable().setColorFilter(AppUtils.getColorAccent(context), PorterDuff.Mode.SRC_ATOP);
                //refine title
                Matcher matchTitle;
                Matcher matchContent;
                Matcher matchTime;
                // Pattern.quote makes characters such as "." or "(" in the query match literally,
                // and CASE_INSENSITIVE lets "DAY" find "Day".
                Pattern pattern = Pattern.compile(Pattern.quote(searchQuery), Pattern.CASE_INSENSITIVE);
                matchTitle = pattern.matcher(title);
                matchContent = pattern.matcher(content);
                matchTime = pattern.matcher(time);
                if (matchTitle.find()) {
                    //the found word
                    String foundWord = "";
                    try {
                        // group(0) is the matched text as written in the title, for example "Day"
                        // for the query "day"; the split below uses this exact casing, so only
                        // occurrences spelled the same way are underlined.
                        foundWord = matchTitle.group(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // For example "Open day at campus" with query "day" splits into "Open " and "
                    // at campus" and is rebuilt as "Open <u>day</u> at campus". The -1 limit keeps
                    // the empty part after a match at the very end, so that match is rebuilt too.
                    String[] split = title.split(Pattern.quote(foundWord), -1);
                    //underline each occurrence
                    for (int k = 0; k < split.length; k++) {

                        if (k == 0) {
                            title = split[k];
                        } else {
                            title += "<u>" + foundWord + "</u>" + split[k];
                        }
                    }
                    // fromHtml renders the inserted <u> tags, and any other markup already in the
                    // title is interpreted too.
                    newsViewHolder.getTitleView().setText(Html.fromHtml(title));
                }else {
                    newsViewHolder.getTitleView().setText(title);
                }
                if (matchContent.find()) {
                    //the found word
                    String foundWord = "";
                    try {
                        foundWord = matchContent.group(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Same split-and-rebuild scheme as the title, applied to the content.
                    String[] split = content.split(Pattern.quote(foundWord), -1);
                    //underline each occurrence
                    for (int k = 0; k < split.length; k++) {
                        if (k == 0) {
                            content = split[k];
                        } else {
                            content += "<u>" + foundWord + "</u>" + split[k];
                        }
                    }
                    newsViewHolder.getContentView().setText(Html.fromHtml(content));
                }else {
                    newsViewHolder.getContentView().setText(content);
                }
                // The time is shown, underlined or not, only for items with "start"; others hide
                // the time row.
                if(this.items.get(i).containsKey("start")) {
                    if (matchTime.find()) {
                        //the found word
                        String foundWord = "";
                        try {
                            foundWord = matchTime.group(0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        String[] split = time.split(Pattern.quote(foundWord), -1);
                        //underline each occurrence
                        for (int k = 0; k < split.length; k++) {
                            if (k == 0) {
                                time = split[k];
                            } else {
                                time += "<u>" + foundWord + "</u>" + split[k];
                            }
                        }
                        newsViewHolder.getTimeView().setText(Html.fromHtml(time));
                    }else {
                        // Without a match the time is still passed through fromHtml, so both paths
                        // render it the same way.
                        newsViewHolder.getTimeView().setText(Html.fromHtml(time));
                    }
                }else{
                    newsViewHolder.getTimeView().setVisibility(View.GONE);
                }
            }else {
                Log.i(logTag, "BOOH"+Locale.getDefault().getLanguage());
                newsViewHolder.getTitleView().setText(Html.fromHtml(this.items.get(i).get("title").replace("\\u0026", " &").replace("#65279;", " ")));
                newsViewHolder.getContentView().setText(Html.fromHtml(this.items.get(i).get("content").replace("\\u0026", " &").replace("#65279;", " ")));
                try {
                    // A parse failure or a missing "start" hides the time.
                    Date date = dateFormat.parse(this.items.get(i).get("start"));
                    newsViewHolder.getTimeView().setText(displayDateFormat.format(date));
                } catch (ParseException | NullPointerException e) {
                    newsViewHolder.getTimeView().setText("");
                    newsViewHolder.getTimeView().setVisibility(View.GONE);
                }
            }


            // An empty content hides its view; the visibility reset at the top of bindNews shows
            // it again for the next item bound to this holder.
            if (this.items.get(i).get("content").length() < 1) {
                newsViewHolder.getContentView().setVisibility(View.GONE);
            }
            // The link is kept as the card's tag so the click listener reads it from the clicked
            // view.
            newsViewHolder.getCard().setTag(this.items.get(i).get("url"));
            // findViewById on a view returns that view itself when its id matches, and the share
            // button has id news_share, so this tags the button itself with the link.
            newsViewHolder.getShareButton().findViewById(R.id.news_share).setTag(this.items.get(i).get("url"));
            // Campus and separator are always hidden; both images start hidden and only a live
            // cached bitmap makes one of them visible.
            newsViewHolder.getCampusView().setVisibility(View.GONE);
            newsViewHolder.getSeparatorView().setVisibility(View.GONE);
            newsViewHolder.getBigImage().setVisibility(View.GONE);
            newsViewHolder.getSmallImage().setVisibility(View.GONE);
            //Empty image, set invisible
            if (!this.items.get(i).containsKey("picture")) {
                newsViewHolder.getBigImage().setVisibility(View.GONE);
                newsViewHolder.getSmallImage().setVisibility(View.GONE);
            } else {
                //news have an image
                if (this.imageCache.containsKey(this.items.get(i).get("picture"))) {
                    if (this.imageCache.get(this.items.get(i).get("picture")) != null) {
                        Log.i(logTag, "have picture" + this.items.get(i).get("picture"));
                        Bitmap thisImage = this.imageCache.get(this.items.get(i).get("picture")).get();
                        if (thisImage != null) {
                            // Width decides the view, for example a 320-pixel-wide bitmap goes to
                            // the small view and an 800-pixel-wide one to the big view.
                            if (thisImage.getWidth() < 480) {
                                newsViewHolder.getSmallImage().setImageBitmap(thisImage);
                                newsViewHolder.getSmallImage().setVisibility(View.VISIBLE);
                                newsViewHolder.getBigImage().setVisibility(View.GONE);
                            } else {
                                newsViewHolder.getBigImage().setImageBitmap(thisImage);
                                newsViewHolder.getBigImage().setVisibility(View.VISIBLE);
                                newsViewHolder.getSmallImage().setVisibility(View.GONE);
                            }
                        } else {
                            newsViewHolder.getBigImage().setVisibility(View.GONE);
                            newsViewHolder.getSmallImage().setVisibility(View.GONE);
                            // The task receives both image views, resources and context, plus the
                            // picture key and the shared cache as its parameters.
                            new ImageLoadTask(newsViewHolder.getSmallImage(), newsViewHolder.getBigImage(), this.context.getResources(), this.context).execute(new Object[]{this.items.get(i).get("picture"), this.imageCache});
                        }
                    } else {
                        newsViewHolder.getBigImage().setVisibility(View.GONE);
                        newsViewHolder.getSmallImage().setVisibility(View.GONE);
                        new ImageLoadTask(newsViewHolder.getSmallImage(), newsViewHolder.getBigImage(), this.context.getResources(), this.context).execute(new Object[]{this.items.get(i).get("picture"), this.imageCache});
                    }
                } else {
                    new ImageLoadTask(newsViewHolder.getSmallImage(), newsViewHolder.getBigImage(), this.context.getResources(), this.context).execute(new Object[]{this.items.get(i).get("picture"), this.imageCache});
                    newsViewHolder.getBigImage().setVisibility(View.GONE);
                    newsViewHolder.getSmallImage().setVisibility(View.GONE);
                }
            }
            //Open and check link
            if (this.items.get(i).containsKey("url")) {
                newsViewHolder.getCard().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String url = (String) v.getTag();
                        // Only links matching WEB_URL are opened; anything else shows the
                        // news_error_load toast.
                        if (android.util.Patterns.WEB_URL.matcher(url).matches()) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // A link without a scheme, such as "www.school.example", opens as http.
                            intent.setData(Uri.parse(url.matches("(?i)[a-z]+://.*") ? url : "http://" + url));
                            v.getContext().startActivity(intent);
                            return;
                        }
                        Toast.makeText(v.getContext(), v.getResources().getString(R.string.news_error_load), Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                // Clearing the listener stops a recycled card from opening the link of the item it
                // showed before.
                newsViewHolder.getCard().setOnClickListener(null);
            }
            // Shares with the subject news_shared_from, where "$1" is replaced by the app name,
            // and as text the link from the button's tag when the item has "url", otherwise the
            // item's content.
            newsViewHolder.getShareButton().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, v.getResources().getString(R.string.news_shared_from).replace("$1", v.getResources().getString(R.string.app_name)));
                    if (NewsAdapter.this.items.get(i).containsKey("url")) {
                        sendIntent.putExtra(Intent.EXTRA_TEXT, (String) v.getTag());
                    } else {
                        sendIntent.putExtra(Intent.EXTRA_TEXT, NewsAdapter.this.items.get(i).get("content"));
                    }
                    v.getContext().startActivity(Intent.createChooser(sendIntent, v.getResources().getString(R.string.news_share)));
                }
            });
        } catch (NullPointerException e2) {
            Log.e(this.logTag, e2.toString());
        }
    }

    @Override
    public NewsViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        return createNewsViewHolder(parent, i);
    }

    /**
     * Looks up every view of a news row once so bindNews can reach them through the getters.
     */
    public static class NewsViewHolder extends RecyclerView.ViewHolder {
        private String tag = getClass().getName();

        private final CardView card;
        private final ImageView bigImage;
        private final TextView titleView;
        private final TextView contentView;
        private final ImageView smallImage;
        private final Button shareButton;
        private final TextView timeView;
        private final TextView campusView;
        private final View separatorView;
        private final ProgressBar progressBar;

        public NewsViewHolder(View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.news_read);
            bigImage = itemView.findViewById(R.id.img_big_row_news);
            titleView = itemView.findViewById(R.id.title_row_news);
            contentView = itemView.findViewById(R.id.content_row_news);
            smallImage = itemView.findViewById(R.id.img_small_row_news);
            shareButton = itemView.findViewById(R.id.news_share);
            timeView = itemView.findViewById(R.id.time_row_news);
            campusView = itemView.findViewById(R.id.campus);
            separatorView = itemView.findViewById(R.id.separator_news);
            progressBar = itemView.findViewById(R.id.progressBarNews);
        }

        public TextView getContentView() {
            return contentView;
        }

        public ImageView getSmallImage() {
            return smallImage;
        }

        public Button getShareButton() {
            return shareButton;
        }

        public CardView getCard() {
            return card;
        }

        public TextView getTimeView() {
            return timeView;
        }

        public TextView getCampusView() {
            return campusView;
        }

        public View getSeparatorView() {
            return separatorView;
        }

        public ProgressBar getProgressBar() {
            return progressBar;
        }

        public ImageView getBigImage() {
            return bigImage;
        }

        public TextView getTitleView() {
            return titleView;
        }
    }
}
