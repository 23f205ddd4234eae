/*
 * Shows school categories from a Gson array in a RecyclerView, either as cards (at most five) or
 * as full rows. The constructor copies the categories into its own array with protected ones
 * first, and every later step (count, view type, binding, click) reads that sorted copy. Binding
 * picks the title and content translation for the device language, places the text block by
 * whether the category is protected, and fills the image from a URL-keyed soft-reference bitmap
 * cache or starts an ImageLoadTask for it. Tapping a non-protected category opens
 * SchoolCategoriesActivity with that category's JSON and, when the bitmap is cached, its pixel
 * size.
 */
package com.melvonor.appschov2.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.mActivity.SchoolCategoriesActivity;
import com.melvonor.appschov2.mClass.AppUtils;
import com.melvonor.appschov2.mClass.ImageLoadTask;
import com.melvonor.appschov2.util.Config;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

public class SchoolCategoriesAdapter extends RecyclerView.Adapter<SchoolCategoriesAdapter.SchoolCategoryViewHolder>{

    // used to log to logcat
    private String tag = getClass().getSimpleName();
    // used to cache bitmaps by url
    private HashMap<String, SoftReference<Bitmap>> bitmapCache;
    // used to load resources and start activities
    private Context context;
    // list of json categories
    private com.google.gson.JsonArray categories;
    // config
    private Config config;
    /**
     * True selects the card layout, which also caps the list at five items and overlays
     * non-protected titles on their images; false selects the row layout, which shows every
     * category.
     */
    private boolean cardMode;

    /**
     * constructor
     * set context, config, bitmapCache and categories
     * @param categories
     * @param cardMode
     */
    public SchoolCategoriesAdapter(Context context, com.google.gson.JsonArray categories, boolean cardMode){

        this.context = context;
        // The application object must be a Config, or this cast throws; its stagingBaseUrl is put
        // in front of each image URL to form both the download URL and the cache key.
        this.config = (Config) context.getApplicationContext();
        this.bitmapCache = new HashMap<>(); // this will hold the images

        // A fresh array receives the sorted categories, so the caller's array keeps its order,
        // while the category objects themselves are shared with it.
        this.categories = new com.google.gson.JsonArray();
        this.cardMode = cardMode;

        // sort protected categories first
        ArrayList<com.google.gson.JsonObject> values = new ArrayList<>();
        for (int i = 0; i < categories.size(); i++){

            values.add(categories.get(i).getAsJsonObject());
        }
        // Reversed Boolean order puts protected first: comparing a false category with a true one
        // returns true.compareTo(false) = 1, so the false one moves after it. Collections.sort is
        // stable, so categories keep their incoming order within each group. Every category needs
        // a boolean "protected" member, or the comparator throws.
        Collections.sort(values, new Comparator() {
            public int compare(Object o1, Object o2) {

                Boolean firstProtected = ((com.google.gson.JsonObject) o1).get("protected").getAsBoolean();
                Boolean secondProtected = ((com.google.gson.JsonObject) o2).get("protected").getAsBoolean();
                return secondProtected.compareTo(firstProtected);
            }
        });
        for (int i = 0; i < values.size(); i++){

            this.categories.add(values.get(i));
        }
    }

    // Return the size of your data-set (invoked by the layout manager)
    @Override
    public int getItemCount() {

        int size = 0;
        try{
            // Example: 8 categories give 5 items in card mode and 8 in row mode; 3 categories give
            // 3 in either mode.
            if (categories.size() <= 5 || !cardMode){

                size = categories.size();
            }
            else{

                size = 5;
            }
        }
        catch (Exception ignored){

        }
        // Any exception while counting leaves size at 0, so the list shows nothing.
        return size;
    }

    // Protected and other categories are laid out and bound differently, so each kind gets its
    // own view type and a row is only ever bound again for a category of the same kind.
    @Override
    public int getItemViewType(int position) {
        return categories.get(position).getAsJsonObject().get("protected").getAsBoolean() ? 1 : 0;
    }

    // Create custom ViewHolder.
    public SchoolCategoryViewHolder createHolder(ViewGroup parent, int viewType) {

        // The layout depends only on cardMode; viewType is passed in but not read here, so both
        // view types inflate the same layout.
        View view;

        // set layout used for row item
        if (cardMode){

            view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.card_home_school_categories,
                    parent,
                    false);
        }
        else {

            view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.row_home_school_categories,
                    parent,
                    false);
        }
        // return view holder
        return new SchoolCategoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final SchoolCategoryViewHolder holder, int position) {

        this.bindCategory(holder, position);
    }

    // Called by RecyclerView to display the data at the specified position and set each view
    public void bindCategory(final SchoolCategoryViewHolder holder, final int position) {

        // check if category is protected
        Boolean isVip = categories.get(holder.getAdapterPosition()).getAsJsonObject().get("protected").getAsBoolean();

        // get current locale
        String locale = Locale.getDefault().getLanguage();
        // The entry whose "language" equals the device language code (for example "es") is shown,
        // and the last one wins if several match. The "en" entry is remembered meanwhile and used
        // when nothing matches; with no match and no "en" entry, both views get empty text.
        com.google.gson.JsonArray translations = categories.get(position).getAsJsonObject().get("translations").getAsJsonArray();
        Boolean isTranslated = false;
        String title_eng = "";
        String content_eng = "";
        for (int i = 0; i < translations.size(); i++){

            String lang = translations.get(i).getAsJsonObject().get("language").getAsString();
            if (lang.equals(locale)){

                holder.getTitle().setText(Html.fromHtml(translations.get(i).getAsJsonObject().get("title").getAsString()));
                holder.getContent().setText(Html.fromHtml(translations.get(i).getAsJsonObject().get("content").getAsString()));
                isTranslated = true;
            }
            if (lang.equals("en")){

                title_eng = translations.get(i).getAsJsonObject().get("title").getAsString();
                content_eng = translations.get(i).getAsJsonObject().get("content").getAsString();
            }
        }
        if (!isTranslated){

            holder.getTitle().setText(Html.fromHtml(title_eng));
            holder.getContent().setText(Html.fromHtml(content_eng));
        }

        // convert json to string
        final String json = categories.get(position).getAsJsonObject().toString();

        if (isVip){

            try{
                // Protected categories span every column of a staggered grid; under any other
                // layout manager the params are of another type, the cast throws and only a log
                // line is written.
                StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
                layoutParams.setFullSpan(true);
            }
            catch (ClassCastException e){
                Log.i(tag, "Is linearLayout");
            }
        }

        // set colors to progress bar
        holder.getProgress().getIndeterminateDrawable().setColorFilter(AppUtils.getColorAccent(context), PorterDuff.Mode.SRC_ATOP);

        // check if have image in json
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Reset to visible first, since a recycled row may have had its image hidden by an earlier
        // bind.
        holder.getImage().setVisibility(View.VISIBLE);
        // Three cases: no "image" member hides both image and spinner; an "image" whose "url" is
        // JSON null shows the default picture; otherwise the bitmap comes from the cache or is
        // loaded. An "image" object must contain a "url" member.
        if (!categories.get(position).getAsJsonObject().has("image")){

            holder.getImage().setVisibility(View.GONE);
            holder.getProgress().setVisibility(View.GONE);
        }
        else if (!categories.get(position).getAsJsonObject().get("image").getAsJsonObject().get("url").isJsonNull()){

            // use cached bitmap if available
            if (bitmapCache.containsKey(config.stagingBaseUrl + categories.get(position).getAsJsonObject().get("image").getAsJsonObject().get("url").getAsString())){

                // The map can hold the key with a null reference, and a SoftReference can have its
                // bitmap cleared by the collector under memory pressure; both cases start a fresh
                // load just like a missing key.
                if (bitmapCache.get(config.stagingBaseUrl + categories.get(position).getAsJsonObject().get("image").getAsJsonObject().get("url").getAsString()) != null){

                    Bitmap bitmap = bitmapCache.get(config.stagingBaseUrl + categories.get(position).getAsJsonObject().get("image").getAsJsonObject().get("url").getAsString()).get();
                    if ( bitmap != null ){

                        // set image
                        holder.getImage().setImageBitmap(bitmap);
                        holder.getProgress().setVisibility(View.GONE);
                    }
                    else{

                        // While loading, the image is hidden and the spinner shown; the task gets
                        // the image view, spinner, shared cache and the same full URL string used
                        // for the lookup above.
                        holder.getImage().setVisibility(View.GONE);
                        holder.getProgress().setVisibility(View.VISIBLE);
                        // set image to imageview
                        String url = config.stagingBaseUrl + categories.get(position).getAsJsonObject().get("image").getAsJsonObject().get("url").getAsString();
                        new ImageLoadTask(null, holder.getImage(), context.getResources(), holder.getProgress(), context).execute(url, bitmapCache);
                    }
                }
                else{

                    holder.getImage().setVisibility(View.GONE);
                    holder.getProgress().setVisibility(View.VISIBLE);
                    // set image to imageview
                    String url = config.stagingBaseUrl + categories.get(position).getAsJsonObject().get("image").getAsJsonObject().get("url").getAsString();
                    new ImageLoadTask(null, holder.getImage(), context.getResources(), holder.getProgress(), context).execute(url, bitmapCache);
                }
            }
            else {

                holder.getImage().setVisibility(View.GONE);
                holder.getProgress().setVisibility(View.VISIBLE);
                // set image to imageview
                String url = config.stagingBaseUrl + categories.get(position).getAsJsonObject().get("image").getAsJsonObject().get("url").getAsString();
                new ImageLoadTask(null, holder.getImage(), context.getResources(), holder.getProgress(), context).execute(url, bitmapCache);
            }
        }
        else{

            // A null URL shows the bundled default picture and starts no load.
            holder.getImage().setImageResource(R.drawable.default_picture);
            holder.getProgress().setVisibility(View.GONE);
        }

        // changes for non vip category
        if (!isVip){

            // set layout for image
            holder.getImage().setMaxHeight(context.getResources().getDimensionPixelSize(R.dimen.item_category_home));
            holder.getImage().setScaleType(ImageView.ScaleType.CENTER_CROP);
            // set layout for title in cardview
            if (cardMode){

                // setPadding takes pixels and setTextSize(float) takes scaled pixels, so the title
                // gets 16 px padding and 16 sp text on a semi-transparent band.
                holder.getTitle().setPadding(16, 16, 16, 16);
                holder.getTitle().setTextSize(16);
                holder.getTitle().setBackgroundColor(AppUtils.getColorCompat(context, R.color.semi_transparent));
                holder.getTitle().setGravity(Gravity.CENTER);
                holder.getLinearLayout().setPadding(0 , 0, 0 ,0);
                // Aligning the text block's bottom with the image's bottom lays the title over the
                // image; the params object is built fresh on every bind, so rules from an earlier
                // bind do not carry over.
                layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.img_row_categories);
                holder.getLinearLayout().setLayoutParams(layoutParams);
            }
            holder.getTitle().setSingleLine();
            holder.getTitle().setEllipsize(TextUtils.TruncateAt.END);
            // Non-protected items show only a one-line title cut with an ellipsis; the content
            // text is hidden.
            holder.getContent().setVisibility(View.GONE);

            // set on click listener to card
            holder.getCard().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // open the category in its own activity
                    Intent intent = new Intent(context, SchoolCategoriesActivity.class);
                    // The JSON string was captured at bind time, and the position read below is
                    // the bind-time position as well.
                    intent.putExtra("json", json);
                    try{

                        // The picture size is added only when the cached bitmap is still held: a
                        // missing "image", a missing cache entry or a cleared reference throws
                        // NullPointerException, and a JSON-null url throws
                        // UnsupportedOperationException from getAsString. Either is caught, and
                        // the activity starts without pictureX and pictureY.
                        int pictureX = bitmapCache.get(config.stagingBaseUrl + categories.get(position).getAsJsonObject().get("image").getAsJsonObject().get("url").getAsString()).get().getWidth();
                        int pictureY = bitmapCache.get(config.stagingBaseUrl + categories.get(position).getAsJsonObject().get("image").getAsJsonObject().get("url").getAsString()).get().getHeight();
                        Log.i(tag, pictureX + "//" + pictureY);
                        intent.putExtra("pictureY", pictureY);
                        intent.putExtra("pictureX", pictureX);
                    }
                    catch (UnsupportedOperationException | NullPointerException e){

                        e.printStackTrace();
                    }
                    context.startActivity(intent);
                }
            });
        }
        // changes for vip category
        else{

            // set layout for title in linear layout
            layoutParams.addRule(RelativeLayout.BELOW, R.id.img_row_categories);
            // Protected categories keep the content text and the image's own sizing, with the text
            // block placed under the image, and no click listener is set for them here.
            holder.getLinearLayout().setLayoutParams(layoutParams);
        }
    }

    /**
     * Holds the views of one category row, each found once by id when the row is created; both
     * layouts must contain these ids for the getters to return views.
     */
    public class SchoolCategoryViewHolder extends RecyclerView.ViewHolder {

        // views
        private final CardView card;
        private final ImageView image;
        private final TextView title;
        private final LinearLayout linearLayout;
        private final TextView content;
        private final ProgressBar progress;
        private final RelativeLayout bigRow;

        // Constructor for item view
        public SchoolCategoryViewHolder(View v) {
            super(v);
            // copy layout to views
            this.card = (CardView)v.findViewById(R.id.row_school_categories);
            this.image = (ImageView)v.findViewById(R.id.img_row_categories);
            this.title = (TextView)v.findViewById(R.id.title_row_categories);
            this.content = (TextView)v.findViewById(R.id.content_row_categories);
            this.progress = (ProgressBar)v.findViewById(R.id.progressBarCategories);
            this.bigRow = (RelativeLayout)v.findViewById(R.id.big_row_categories);
            this.linearLayout = (LinearLayout)v.findViewById(R.id.linear_categories);
        }

        public TextView getTitle() {

            return this.title;
        }

        public ImageView getImage() {

            return this.image;
        }

        public LinearLayout getLinearLayout() {

            return this.linearLayout;
        }

        public CardView getCard() {

            return this.card;
        }

        public ProgressBar getProgress() {

            return this.progress;
        }

        public TextView getContent() {

            return this.content;
        }
    }

    @Override
    public SchoolCategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return createHolder(parent, viewType);
    }

    /**
     * Removes only the first category and reports that single removal to the RecyclerView; the
     * list must hold at least one category.
     */
    public void clearCategories(){

        this.categories.remove(0);

        notifyItemRemoved(0);
    }
}
