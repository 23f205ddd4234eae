package com.melvonor.appschov2.mClass;

import android.content.Context;
import android.os.Bundle;

import com.melvonor.appschov2.igefi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BundleHelperTest {

    @Test
    public void bundleCarriesTheKeysNotificationDialogFragmentReads() {
        Bundle bundle = BundleHelper.buildBundle("Exam", 7, "[{\"id\":7}]", 2, 3, false);
        assertEquals("Exam", bundle.getString("title"));
        assertEquals(7, bundle.getInt("id_gcm"));
        assertEquals("[{\"id\":7}]", bundle.getString("json"));
        assertEquals(2, bundle.getInt("type"));
        assertEquals(3, bundle.getInt("position"));
        assertFalse(bundle.getBoolean("inAdapter", true));
        assertFalse(bundle.getBoolean("reopen", false));
    }

    @Test
    public void lastUpdateIsEmptyWithoutCacheElseOnItsOwnLine() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("", BundleHelper.formatLastUpdate(context, 0));
        String text = BundleHelper.formatDate(context, 1500000000000L);
        assertTrue(text, text.startsWith("\n" + context.getString(R.string.last_update)));
    }
}
