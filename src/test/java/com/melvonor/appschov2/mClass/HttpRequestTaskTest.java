/*
 * Runs HttpRequestTask with a request id, a URL, two "PUBLIC" arguments and a cache mode, and
 * checks the map its callback receives. cache writes a FileCache copy and backdates it, so each
 * mode meets either a young copy or a stale one. A URL moved to a loopback port that was just
 * closed gives a request that cannot connect.
 */
package com.melvonor.appschov2.mClass;

import android.content.ContextWrapper;
import android.os.Looper;

import com.melvonor.appschov2.StubServerTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * HttpRequestTask's rules against the stand-in server: the cache modes against the copy's age, and
 * no map at all when nobody answers (a refused request's error "401" is met by the re-login tests).
 */
public class HttpRequestTaskTest extends StubServerTest {

    /** A callback that is a Context, as the app's activities and services are. */
    private static class Recorder extends ContextWrapper implements ValueCallback<HashMap<String, Object>> {
        /**
         * Set only by onResponse, so called being true with a null result means the task answered
         * without a map.
         */
        boolean called;
        HashMap<String, Object> result;

        Recorder() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public void onResponse(HashMap<String, Object> result) {
            this.called = true;
            this.result = result;
        }
    }

    /**
     * get waits up to 20 seconds for the background work. The callback is posted to the main
     * looper, which Robolectric runs only on idle(), so without that step called stays false.
     */
    private HashMap<String, Object> run(Object... params) throws Exception {
        Recorder recorder = new Recorder();
        HttpRequestTask task = new HttpRequestTask(recorder);
        task.execute(params);
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the callback runs on the UI thread", recorder.called);
        return recorder.result;
    }

    /**
     * Backdates every file in the cache directory, not just this url's copy; an age of 60000 makes
     * it one minute old.
     */
    private void cache(String url, String body, long age) throws Exception {
        FileCache.writeCache(config, url, true, body);
        long old = System.currentTimeMillis() - age;
        for (File f : config.getCacheDir().listFiles()) {
            f.setLastModified(old);
        }
    }

    @Test
    public void cacheModesFollowTheAgeOfTheCopy() throws Exception {
        String cached = "{\"response\":\"cached\"}";

        // One minute old, which the case expects to fall within refreshIntervalMs.
        cache(config.newsUrl, cached, 60 * 1000L);
        HashMap<String, Object> fresh = run(5, config.newsUrl, "PUBLIC", "PUBLIC", HttpRequestTask.CACHE_MAX_AGE);
        assertEquals(5, fresh.get("request_id"));
        assertEquals("a copy younger than refreshIntervalMs is served", cached, fresh.get("body"));

        HashMap<String, Object> disabled = run(5, config.newsUrl, "PUBLIC", "PUBLIC", HttpRequestTask.CACHE_DISABLED);
        assertFalse("CACHE_DISABLED asks the server", cached.equals(disabled.get("body")));
        assertEquals("the answer is cached on one line", disabled.get("body"), FileCache.readCache(config, config.newsUrl, true, 0));

        // Stale by a full minute past refreshIntervalMs.
        cache(config.newsUrl, cached, config.refreshIntervalMs + 60 * 1000L);
        HashMap<String, Object> stale = run(5, config.newsUrl, "PUBLIC", "PUBLIC", HttpRequestTask.CACHE_MAX_AGE);
        assertFalse("a stale copy is not served under CACHE_MAX_AGE", cached.equals(stale.get("body")));
        assertTrue(((String) stale.get("body")).startsWith("{\"response\":["));

        // Written again, so the stale copy is on disk whatever the last request stored.
        cache(config.newsUrl, cached, config.refreshIntervalMs + 60 * 1000L);
        HashMap<String, Object> any = run(5, config.newsUrl, "PUBLIC", "PUBLIC", HttpRequestTask.CACHE_ANY_AGE);
        assertEquals("CACHE_ANY_AGE serves a stale copy", cached, any.get("body"));
    }

    /** The app's URL with the server's address swapped for a loopback port nobody listens on. */
    private static String onAClosedPort(String url) throws IOException {
        assertTrue(url, url.startsWith(server.base() + "/"));
        int port;
        // Port 0 picks a free loopback port. The socket closes when the try ends, so nothing
        // listens there and the connection fails.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        return "https://127.0.0.1:" + port + url.substring(server.base().length());
    }

    @Test
    public void noMapWhenTheServerIsDown() throws Exception {
        // Both calls expect null: CACHE_DISABLED reads no copy, and CACHE_ANY_AGE has none to fall
        // back on.
        assertNull(run(config.requestCode, onAClosedPort(config.pingUrl), "PUBLIC", "PUBLIC", HttpRequestTask.CACHE_DISABLED));
        assertNull("nothing cached, so CACHE_ANY_AGE asks and gets no answer",
                run(5, onAClosedPort(config.newsUrl), "PUBLIC", "PUBLIC", HttpRequestTask.CACHE_ANY_AGE));
    }
}
