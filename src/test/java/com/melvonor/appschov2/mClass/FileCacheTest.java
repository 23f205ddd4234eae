package com.melvonor.appschov2.mClass;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class FileCacheTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void writesOneTrimmedLineAndKeepsThePreviousAsBackup() throws Exception {
        FileCache.writeCache(context, "https://host/news", true, " first \nsecond");
        FileCache.writeCache(context, "https://host/news", true, "newer");

        assertTrue(FileCache.isCached(context, "https://host/news", true));
        assertFalse(FileCache.isCached(context, "https://host/news", false));
        assertEquals("newer", FileCache.readCache(context, "https://host/news", true, 0));
        File backup = new File(context.getCacheDir(), "user_x");
        FileCache.writeCache(context, "user_x", false, "one");
        FileCache.writeCache(context, "user_x", false, "two");
        assertEquals("one", FileCache.readCache(context, "user_x_old", false, 0));
        assertTrue(backup.exists());
    }

    @Test
    public void staleEntriesAreRefusedButCredentialsNeverExpire() throws Exception {
        FileCache.writeCache(context, "planning", false, "body");
        FileCache.writeCache(context, "user_id", false, "student1");
        long old = System.currentTimeMillis() - 120000;
        new File(context.getCacheDir(), "planning").setLastModified(old);
        new File(context.getCacheDir(), "user_id").setLastModified(old);

        assertEquals("body", FileCache.readCache(context, "planning", false, 0));
        assertEquals("student1", FileCache.readCache(context, "user_id", false, 60000));
        assertEquals(old / 1000, FileCache.cacheLastModified(context, "planning", false) / 1000);
        try {
            FileCache.readCache(context, "planning", false, 60000);
            fail("a copy older than the maximum age is refused");
        } catch (FileNotFoundException expected) {
        }
        try {
            FileCache.readCache(context, "missing", false, 0);
            fail("a missing entry throws");
        } catch (FileNotFoundException expected) {
        }
        assertEquals(0, FileCache.cacheLastModified(context, "missing", false));
    }
}
