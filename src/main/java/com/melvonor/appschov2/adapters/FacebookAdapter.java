/*
 * Shows posts from a JSON array as cards with a date, like and share counts, title, text with
 * clickable hashtags and web addresses, an optional external link and an optional picture.
 * Pictures are looked up in an in-memory cache of soft references keyed by picture address. On a
 * miss or a cleared reference, an ImageLoadTask is started with the row's image views and progress
 * bars and the cache. Tapping a card opens the post's "url", through the social network's app when
 * the host is its web host and through a normal view intent otherwise. All binding for a row
 * happens in bindPost, which stops at the first JSON error or malformed address.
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
import android.text.util.Linkify;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.mClass.AppUtils;
import com.melvonor.appschov2.mClass.ImageLoadTask;

import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAdapter extends RecyclerView.Adapter{

    /**
     * Array of post objects taken from the "response" key. It stays null if that key is missing or
     * not an array.
     */
    private JSONArray response;
    /**
     * Maps a picture address to a soft reference, so the runtime may clear a bitmap under memory
     * pressure and the row then reloads it. It is created after the "response" lookup, so it is
     * also null when that lookup fails.
     */
    private HashMap<String, SoftReference<Bitmap>> imageCache;
    /**
     * Source of strings, resources and the primary tint color used while binding.
     */
    private Context context;
    private String tag = this.getClass().getSimpleName();

    public FacebookAdapter(JSONObject postsResponse, Context context){
        try {
            this.response = postsResponse.getJSONArray("response");
            this.imageCache = new HashMap<>();
        } catch (JSONException e){
            Log.e(tag, e.toString());
        }

        this.context = context;
    }

    /**
     * Looks up every view of one inflated post row once, so that bindPost only goes through the
     * getters.
     */
    public static class FacebookViewHolder extends RecyclerView.ViewHolder{

        private String logTag = getClass().getName();

        private final CardView card;
        private final ImageView bigImage;
        private final TextView  titleView;
        private final TextView   timeView;
        private final ImageView smallImage;
        private final TextView  contentView;
        private final TextView  urlView;
        private final TextView likeView;
        private final TextView shareView;
        private final ProgressBar progressBar;
        private final ProgressBar smallProgressBar;

        public FacebookViewHolder(View itemView){
            super(itemView);

            // The row click only logs the position. Opening the post is done by the card listener
            // set in bindPost.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(logTag, "Element " + getAdapterPosition() + " clicked.");
                }
            });

            card = (CardView) itemView.findViewById(R.id.row_facebook);

            bigImage = (ImageView) itemView.findViewById(R.id.img_big_row_facebook);
            titleView = (TextView) itemView.findViewById(R.id.title_row_facebook);
            timeView = (TextView) itemView.findViewById(R.id.time_row_facebook);
            smallImage = (ImageView) itemView.findViewById(R.id.img_small_row_facebook);
            contentView = (TextView) itemView.findViewById(R.id.content_row_facebook);
            urlView = (TextView) itemView.findViewById(R.id.url_row_facebook);
            likeView = (TextView) itemView.findViewById(R.id.like_row_facebook);
            shareView = (TextView) itemView.findViewById(R.id.share_row_facebook);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBarFacebook);
            smallProgressBar = (ProgressBar) itemView.findViewById(R.id.progressBarSmallFacebook);
        }

        public TextView getTitleView(){
            return this.titleView;
        }

        public TextView getTimeView(){
            return this.timeView;
        }

        public ImageView getSmallImage(){
            return this.smallImage;
        }

        public TextView getContentView(){
            return this.contentView;
        }

        public TextView getUrlView(){
            return this.urlView;
        }

        public TextView getLikeView(){
            return this.likeView;
        }

        public TextView getShareView(){
            return this.shareView;
        }

        public ProgressBar getProgressBar(){
            return this.progressBar;
        }

        public ProgressBar getSmallProgressBar(){
            return this.smallProgressBar;
        }

        public CardView getCard(){
            return this.card;
        }

        public ImageView getBigImage(){
            return this.bigImage;
        }

    }

    @Override
    public int getItemCount(){
        // A null response makes length() throw, which is caught here, so the list shows zero rows
        // instead of failing.
        int size = 0;

        try {
            size = this.response.length();
        } catch (Exception e){}

        return size;
    }

    public FacebookAdapter.FacebookViewHolder createFacebookViewHolder(ViewGroup parent, int viewType){
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflates without attaching (false), because RecyclerView adds the row to the parent
        // itself.
        View fbView = inflater.inflate(R.layout.row_facebook, parent, false);

        return new FacebookAdapter.FacebookViewHolder(fbView);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        return this.createFacebookViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position){
        // The cast holds because onCreateViewHolder only returns FacebookViewHolder.
        FacebookAdapter.FacebookViewHolder fbHolder = (FacebookAdapter.FacebookViewHolder) holder;
        this.bindPost(fbHolder, position);
    }

    /**
     * Everything runs inside one try block. The first missing key or bad value stops binding at
     * that step, and later views keep whatever a recycled holder last showed. A date in another
     * format only leaves the date empty.
     */
    public void bindPost(final FacebookViewHolder holder, final int position){
        try{
            // Parsing with a ParsePosition throws no ParseException. A string that does not fit
            // the pattern returns null, which is then shown as an empty date.
            SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.getDefault());
            Date dateStart = date.parse(this.response.getJSONObject(position).getString("start"), new ParsePosition(0));
            DateFormat f = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
            String sDateStart = dateStart == null ? "" : f.format(dateStart);

            holder.getTimeView().setText(Html.fromHtml(sDateStart));

            // The counts arrive as strings and are turned into numbers with Long.valueOf. A
            // non-numeric count throws NumberFormatException, which the final catch does not list,
            // so it leaves bindPost.
            String localLike = this.response.getJSONObject(position).getString("like_count");
            String likeText = "";
            // The second format argument is the plural suffix. A count of 3 passes (3, "s"), while
            // 0 or 1 passes an empty suffix.
            if (Long.valueOf(localLike) > 1){
                likeText = this.context.getString(R.string.like_text_row_facebook, Long.valueOf(localLike), "s");
            } else {
                likeText = this.context.getString(R.string.like_text_row_facebook, Long.valueOf(localLike), "");
            }

            String shareLocal = this.response.getJSONObject(position).getString("share_count");
            String shareText = "";
            if (Long.valueOf(shareLocal) > 1){
                shareText = this.context.getString(R.string.share_text_row_facebook, Long.valueOf(shareLocal), "s");
            } else {
                shareText = this.context.getString(R.string.share_text_row_facebook, Long.valueOf(shareLocal), "");
            }

            holder.getLikeView().setText(Html.fromHtml(likeText));
            holder.getShareView().setText(Html.fromHtml(shareText));

            // A missing or empty title falls back to the app name, so the title line is never
            // blank.
            if (!this.response.getJSONObject(position).has("title") || this.response.getJSONObject(position).getString("title").length() < 1){
                Log.i(this.tag, "title KO");
                holder.getTitleView().setText(Html.fromHtml(this.context.getResources().getString(R.string.app_name)));
            } else {
                Log.i(this.tag, "title OK");
                holder.getTitleView().setText(Html.fromHtml(this.response.getJSONObject(position).getString("title")));
            }

            // With no text, the card shows a picture placeholder string first and a link
            // placeholder string second. If the post has neither, the content view is not set in
            // this call.
            if (!this.response.getJSONObject(position).has("content") || this.response.getJSONObject(position).getString("content").isEmpty()){

                Log.i(this.tag, "content KO");

                if (this.response.getJSONObject(position).has("picture") && !this.response.getJSONObject(position).getString("picture").isEmpty()){
                    holder.getContentView().setText(Html.fromHtml(this.context.getResources().getString(R.string.facebook_post_img)));
                } else if (this.response.getJSONObject(position).has("url") && !this.response.getJSONObject(position).getString("url").isEmpty()){
                    holder.getContentView().setText(Html.fromHtml(this.context.getResources().getString(R.string.facebook_post_link)));
                }
            } else {
                Log.i(this.tag, "content OK");

                TextView contentText = holder.getContentView();
                contentText.setText(Html.fromHtml(this.response.getJSONObject(position).getString("content")));

                // use the first capture group of each match as the link target
                Linkify.TransformFilter transformFilter = new Linkify.TransformFilter() {
                    @Override
                    public final String transformUrl(final Matcher match, String url) {
                        return match.group(1);
                    }
                };

                // Hashtags of letters, digits, "_" and "-" link to the hashtag page prefix given
                // as the scheme. For "#open_day", the target is that prefix followed by
                // "open_day".
                Linkify.addLinks(contentText, Pattern.compile("#([A-Za-z0-9_-]+)"), "https://www.facebook.com/hashtag/", null, transformFilter);
                // No filter here: the link target is the whole web address that WEB_URL matched.
                Linkify.addLinks(contentText, Patterns.WEB_URL, null, null, null);

                if (contentText.getText().length() > 255){
                    contentText.setText(contentText.getText());
                }
            }

            // The link row is shown or hidden on every bind, so a recycled row never keeps the
            // previous post's link.
            if (!this.response.getJSONObject(position).has("external_link")) {
                Log.i(this.tag, "url KO");
                holder.getUrlView().setVisibility(View.GONE);
            } else {
                Log.i(this.tag, "url OK");
                holder.getUrlView().setVisibility(View.VISIBLE);
                holder.getUrlView().setText(Html.fromHtml(this.response.getJSONObject(position).getString("external_link")));
            }

            // Both spinners take the app's primary color before either may be shown for a picture
            // load.
            holder.getProgressBar().getIndeterminateDrawable().setColorFilter(AppUtils.getColorPrimary(this.context), PorterDuff.Mode.SRC_ATOP);
            holder.getSmallProgressBar().getIndeterminateDrawable().setColorFilter(AppUtils.getColorPrimary(this.context), PorterDuff.Mode.SRC_ATOP);

            // A post with no "picture" key hides both images and both spinners.
            if (!this.response.getJSONObject(position).has("picture")){
                Log.i(this.tag, "picture KO");
                holder.getBigImage().setVisibility(View.GONE);
                holder.getSmallImage().setVisibility(View.GONE);
                holder.getProgressBar().setVisibility(View.GONE);
                holder.getSmallProgressBar().setVisibility(View.GONE);
            } else {
                Log.i(this.tag, "picture OK");

                // Three cases start a load: no cache entry, an entry whose value is null, and a
                // reference that has been cleared. Only a live bitmap is shown directly.
                if (this.imageCache.containsKey(this.response.getJSONObject(position).getString("picture"))) {
                    if (this.imageCache.get(this.response.getJSONObject(position).getString("picture")) != null) {
                        Log.i(this.tag, "have picture");
                        Bitmap cacheBitmap = this.imageCache.get(this.response.getJSONObject(position).getString("picture")).get();

                        if (cacheBitmap != null){
                            // Bitmaps narrower than the preferred size from AppUtils go into the
                            // small image view, and wider ones go into the big view. Only one of
                            // the two is left visible.
                            if (cacheBitmap.getWidth() < AppUtils.getPreferredImageSize(this.context.getResources())) {
                                holder.getSmallImage().setImageBitmap(cacheBitmap);
                                holder.getSmallImage().setVisibility(View.VISIBLE);
                                holder.getBigImage().setVisibility(View.GONE);
                                holder.getProgressBar().setVisibility(View.GONE);
                                holder.getSmallProgressBar().setVisibility(View.GONE);
                            } else {
                                holder.getBigImage().setImageBitmap(cacheBitmap);
                                holder.getBigImage().setVisibility(View.VISIBLE);
                                holder.getSmallImage().setVisibility(View.GONE);
                                holder.getProgressBar().setVisibility(View.GONE);
                                holder.getSmallProgressBar().setVisibility(View.GONE);
                            }
                        } else {
                            // The soft reference was cleared, so the images are hidden, both
                            // spinners are shown, and the picture is loaded again.
                            holder.getBigImage().setVisibility(View.GONE);
                            holder.getSmallImage().setVisibility(View.GONE);
                            holder.getProgressBar().setVisibility(View.VISIBLE);
                            holder.getSmallProgressBar().setVisibility(View.VISIBLE);

                            // The task receives both image views, both spinners and the resources,
                            // together with the picture address and the cache as arguments.
                            new ImageLoadTask(
                                    holder.getSmallImage(),
                                    holder.getBigImage(),
                                    this.context.getResources(),
                                    holder.getProgressBar(),
                                    holder.getSmallProgressBar(),
                                    this.context)
                                    .execute(this.response.getJSONObject(position).getString("picture"), this.imageCache);
                        }
                    } else {
                        // An entry exists but holds null, so this takes the same load path as a
                        // cleared reference.
                        Log.i(this.tag, "don't have picture");
                        holder.getBigImage().setVisibility(View.GONE);
                        holder.getSmallImage().setVisibility(View.GONE);
                        holder.getProgressBar().setVisibility(View.VISIBLE);
                        holder.getSmallProgressBar().setVisibility(View.VISIBLE);

                        new ImageLoadTask(
                                holder.getSmallImage(),
                                holder.getBigImage(),
                                this.context.getResources(),
                                holder.getProgressBar(),
                                holder.getSmallProgressBar(),
                                this.context)
                                .execute(this.response.getJSONObject(position).getString("picture"), this.imageCache, this.context);
                    }
                } else {
                    // The picture was never cached. The spinners show while both image views are
                    // hidden after the task starts.
                    Log.i(this.tag, "don't have picture");
                    holder.getProgressBar().setVisibility(View.VISIBLE);
                    holder.getSmallProgressBar().setVisibility(View.VISIBLE);
                    new ImageLoadTask(
                            holder.getSmallImage(),
                            holder.getBigImage(),
                            this.context.getResources(),
                            holder.getProgressBar(),
                            holder.getSmallProgressBar(),
                            this.context)
                            .execute(this.response.getJSONObject(position).getString("picture"), this.imageCache, this.context);
                    holder.getBigImage().setVisibility(View.GONE);
                    holder.getSmallImage().setVisibility(View.GONE);
                }
            }

            // The host is taken once at bind time. A missing "url" or an unparsable address throws
            // here and ends bindPost before the card gets a listener.
            final String host = new URL (this.response.getJSONObject(position).getString("url")).getHost();

            holder.getCard().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Posts on the social network's own web host are opened through its app
                        // deep link, with the post address passed as the href parameter.
                        if (host.equals("www.facebook.com")){
                            //Create the URI
                            Uri uri = Uri.parse("fb://facewebmodal/f?href=" + FacebookAdapter.this.response.getJSONObject(position).getString("url"));
                            //Make intent
                            Intent i = new Intent(Intent.ACTION_VIEW, uri);
                            //Flag
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            v.getContext().startActivity(i);
                        } else {
                            // Any other host opens the address with a plain view intent, which the
                            // system routes to a browser or a matching app.
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(FacebookAdapter.this.response.getJSONObject(position).getString("url")));
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            v.getContext().startActivity(i);
                        }
                    } catch (Exception e){
                        // If the first attempt fails, for example because no app handles the deep
                        // link, the card retries with a plain view intent on the same address.
                        Intent i = null;

                        try {
                            i = new Intent(Intent.ACTION_VIEW, Uri.parse(FacebookAdapter.this.response.getJSONObject(position).getString("url")));
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        } catch (JSONException jsonException){
                            jsonException.printStackTrace();
                        }
                        v.getContext().startActivity(i);
                        e.printStackTrace();
                    }
                }
            });
        } catch (MalformedURLException | JSONException e) {
            Log.e(this.tag, e.toString());
        }
    }

}
