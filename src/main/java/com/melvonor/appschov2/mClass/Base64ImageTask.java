/*
 * Decodes a Base64 string into a Bitmap on a background thread and then, on the UI thread, puts it
 * into the ImageView given at construction. doInBackground passes its parameters to decodeBase64,
 * and onPostExecute passes the result to showBitmap. showBitmap leaves the view untouched when
 * decoding produced no bitmap or there is no view.
 */
package com.melvonor.appschov2.mClass;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;
import android.widget.ImageView;

public class Base64ImageTask extends AsyncTask<String, Void, Bitmap> {
    private final ImageView imageView;

    public Base64ImageTask(ImageView imageView){
        this.imageView = imageView;
    }

    /**
     * Only the first parameter is read. Calling with no parameters, or with text Base64 cannot
     * decode, throws inside the try and gives null. Bytes that BitmapFactory cannot turn into an
     * image also end as null.
     */
    protected Bitmap decodeBase64(String... strings){
        Bitmap result = null;
        try {
            String img = strings[0];

            byte[] decodedString = Base64.decode(img, Base64.DEFAULT);

            result = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    protected void showBitmap(Bitmap bitmap){
        if(bitmap != null && imageView!= null) this.imageView.setImageBitmap(bitmap);
    }

    @Override
    protected Bitmap doInBackground(String... strings) {
        return decodeBase64(strings);

    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        showBitmap(bitmap);
    }
}
