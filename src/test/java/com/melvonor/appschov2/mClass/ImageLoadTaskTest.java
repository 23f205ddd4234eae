/*
 * Signs in a user, binds the stored user_info to a freshly inflated private header and polls until
 * the header picture holds a bitmap. Sizes tell the sources apart: 64 by 48 for the user's
 * picture, and 400 wide for the default that a failed load shows.
 */
package com.melvonor.appschov2.mClass;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.melvonor.appschov2.StubServerTest;
import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.util.Config;

import org.junit.Test;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;

/** Job 22: the header picture comes from a URL (Glide) or from base64; a failed download shows the default. */
public class ImageLoadTaskTest extends StubServerTest {

    @Test
    public void headerPictureIsDownloaded() throws Exception {
        signIn("jdoe", "secret1");
        ImageView picture = bindHeader();

        waitUntil(() -> bitmap(picture) != null);
        assertEquals(64, bitmap(picture).getWidth());
        assertEquals(48, bitmap(picture).getHeight());
    }

    @Test
    public void base64PictureIsDecodedAndAFailedDownloadShowsTheDefault() throws Exception {
        signIn("asmith", "secret2");
        ImageView picture = bindHeader();
        ImageView large = new ImageView(config);
        // A path under /missing/ that the test expects to fail, so this view should end with the
        // 400-wide default.
        new ImageLoadTask(null, large, config.getResources(), config).execute(server.base() + "/missing/x.png");

        waitUntil(() -> bitmap(picture) != null && bitmap(large) != null);
        assertEquals(64, bitmap(picture).getWidth());
        assertEquals(400, bitmap(large).getWidth());
    }

    private ImageView bindHeader() throws Exception {
        View header = LayoutInflater.from(config).inflate(R.layout.nav_header_private, null);
        HashMap<String, Object> userInfo = new HashMap<>();
        // Wraps the cached user_info body under "body", the map shape that bindUserProfile is
        // given.
        userInfo.put("body", FileCache.readCache(config, "user_info", false, 0));
        Config.bindUserProfile(header, userInfo);
        return header.findViewById(R.id.picture_header);
    }

    /**
     * Null until a BitmapDrawable is set, so any other drawable type counts as not loaded yet.
     */
    private static Bitmap bitmap(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }
}
