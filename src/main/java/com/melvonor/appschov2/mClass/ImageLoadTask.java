/*
 * Loads an image from a source given as the first task parameter through Glide on a background
 * thread. On the UI thread it then shows the image in one of two ImageViews, chosen by screen size
 * and bitmap width. loadImage blocks on Glide's future at the original size and can store the
 * bitmap in a caller's map as a SoftReference. On failure it falls back to the default_picture
 * drawable scaled to 400 pixels wide. showImage hides any progress bars it was given, then shows
 * the bitmap in one view and hides the other, or hides both when there is no bitmap.
 */
package com.melvonor.appschov2.mClass;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.melvonor.appschov2.igefi.R;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.concurrent.Future;

public class ImageLoadTask extends AsyncTask<Object, Void, Bitmap> {

    private String tag = this.getClass().getSimpleName();

    private final ImageView smallImageView;
    private final ImageView largeImageView;
    private Context context;
    private final Resources resources;
    /**
     * The progress bars are optional: constructors without them leave these null, and showImage
     * hides only the ones that are set.
     */
    private ProgressBar thumbProgress = null;
    private ProgressBar fullProgress = null;

    public ImageLoadTask(ImageView smallImageView, ImageView largeImageView, Resources resources, Context context) {
        this.smallImageView = smallImageView;
        this.largeImageView = largeImageView;
        this.context = context;
        this.resources = resources;
    }

    public ImageLoadTask(ImageView smallImageView, ImageView largeImageView, Resources resources,ProgressBar progress, Context context){
        this.smallImageView = smallImageView;
        this.largeImageView = largeImageView;
        this.context = context;
        this.resources = resources;
        this.thumbProgress = progress;
    }

    public ImageLoadTask(ImageView smallImageView, ImageView largeImageView, Resources resources, ProgressBar thumbProgress, ProgressBar fullSizeProgress, Context context){
        this.smallImageView = smallImageView;
        this.largeImageView = largeImageView;
        this.resources = resources;
        this.context = context;
        this.thumbProgress = thumbProgress;
        this.fullProgress = fullSizeProgress;
    }

    /**
     * Expects objects[0] as the source, passed through String.valueOf. An optional objects[1] must
     * be a HashMap<String, SoftReference<Bitmap>>, and any other type there throws
     * ClassCastException, which the fallback path catches. With no parameters the result is null.
     */
    protected Bitmap loadImage(Object... objects) {

        Bitmap result = null;

        if(objects.length > 0){
            try {

                String src = String.valueOf(objects[0]);
                // into(-1, -1) asks Glide for the original size, and get blocks this background
                // thread until the load finishes or fails.
                Future<Bitmap> imgFileFuture = Glide.with(context).load(src).asBitmap().diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.SOURCE).into(-1, -1);
                result = imgFileFuture.get();
                Log.i(tag, "glide test : " + result.toString());
                if (objects.length > 1)
                    ((HashMap<String, SoftReference<Bitmap>>)objects[1]).put(src, new SoftReference<Bitmap>(result));

            } catch (Exception e) {
                e.printStackTrace();
                // Any exception, including a failed map put after a successful load, replaces the
                // result with the fallback picture.
                Drawable image = AppUtils.getDrawableCompat(resources, R.drawable.default_picture);

                if(image != null){
                    // The cast requires default_picture to resolve to a BitmapDrawable.
                    Bitmap originalBitmap= ((BitmapDrawable)image).getBitmap();
                    int scaledWidth= 400;
                    // The height keeps the aspect ratio at a width of 400. E.g. an 800 by 600
                    // source gives aspect 0.75 and a 400 by 300 result.
                    float aspect= originalBitmap.getHeight()/(float)originalBitmap.getWidth();
                    int scaledHeight= (int)(((float)scaledWidth)*aspect);

                    result = Bitmap.createScaledBitmap(originalBitmap, scaledWidth, scaledHeight, false);
                }

            }
        }


        return result;
    }

    protected void showImage(Bitmap image){

        if(thumbProgress != null) thumbProgress.setVisibility(View.GONE);
        if(fullProgress != null) fullProgress.setVisibility(View.GONE);

        if(image != null) {
            // Screen size classes compare by value, so large and xlarge screens both take this
            // branch. They use a 180 pixel width threshold instead of the 320 used below.
            if ((this.resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
                // on a large screen device ...
                if (largeImageView != null) {
                    // A narrow image with no small view goes to the large view.
                    if (image.getWidth() < 180 && smallImageView != null) {
                        smallImageView.setImageBitmap(image);
                        smallImageView.setVisibility(View.VISIBLE);
                        largeImageView.setVisibility(View.GONE);
                    } else {
                        largeImageView.setImageBitmap(image);
                        largeImageView.setVisibility(View.VISIBLE);
                        if (smallImageView != null) smallImageView.setVisibility(View.GONE);
                    }
                } else {
                    // With neither view set, nothing is shown.
                    if (smallImageView != null) {
                        smallImageView.setImageBitmap(image);
                        smallImageView.setVisibility(View.VISIBLE);
                    }
                }


            } else {
                // A wide image with no large view goes to the small view, and a narrow one with
                // no small view to the large view.
                if ((image.getWidth() < 320 && smallImageView != null) || largeImageView == null) {
                    if (smallImageView != null) {
                        smallImageView.setImageBitmap(image);
                        smallImageView.setVisibility(View.VISIBLE);
                        if (largeImageView != null) largeImageView.setVisibility(View.GONE);
                    }
                } else {
                    largeImageView.setImageBitmap(image);
                    largeImageView.setVisibility(View.VISIBLE);
                    if (smallImageView != null) smallImageView.setVisibility(View.GONE);
                }
            }
        }else{
            // The bitmap is null when no source was given, or when loading failed and the fallback
            // drawable was missing too; both views are then hidden.
            if(largeImageView != null) largeImageView.setVisibility(View.GONE);
            if(smallImageView != null) smallImageView.setVisibility(View.GONE);
        }


    }

    @Override
    protected Bitmap doInBackground(Object... objects) {
        return loadImage(objects);

    }

    @Override
    protected void onPostExecute(Bitmap image) {
        showImage(image);
    }
}
