package com.melvonor.appschov2.mClass;

import android.content.ContextWrapper;
import android.os.Looper;

import com.melvonor.appschov2.util.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * HttpRequestTask's rules against the stand-in server: the cache modes against the copy's age, a
 * refused request reaching the caller as error "401", and no map at all when nobody answers.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestTaskTest {

    private StubServer server;
    private Config config;

    /** A callback that is a Context, as the app's activities and services are. */
    private static class Recorder extends ContextWrapper implements ValueCallback<HashMap<String, Object>> {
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

    @Before
    public void setUp() {
        server = StubServer.start();
        config = (Config) RuntimeEnvironment.getApplication();
        server.pointAppAt(config);
        server.pointAppAt(Config.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private HashMap<String, Object> run(Object... params) throws Exception {
        Recorder recorder = new Recorder();
        HttpRequestTask task = new HttpRequestTask(recorder);
        task.execute(params);
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the callback runs on the UI thread", recorder.called);
        return recorder.result;
    }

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

        cache(config.newsUrl, cached, 60 * 1000L);
        HashMap<String, Object> fresh = run(5, config.newsUrl, "PUBLIC", "PUBLIC", HttpRequestTask.CACHE_MAX_AGE);
        assertEquals(5, fresh.get("request_id"));
        assertEquals("a copy younger than refreshIntervalMs is served", cached, fresh.get("body"));

        HashMap<String, Object> disabled = run(5, config.newsUrl, "PUBLIC", "PUBLIC", HttpRequestTask.CACHE_DISABLED);
        assertFalse("CACHE_DISABLED asks the server", cached.equals(disabled.get("body")));
        assertEquals("the answer is cached on one line", disabled.get("body"), FileCache.readCache(config, config.newsUrl, true, 0));

        cache(config.newsUrl, cached, config.refreshIntervalMs + 60 * 1000L);
        HashMap<String, Object> stale = run(5, config.newsUrl, "PUBLIC", "PUBLIC", HttpRequestTask.CACHE_MAX_AGE);
        assertFalse("a stale copy is not served under CACHE_MAX_AGE", cached.equals(stale.get("body")));
        assertTrue(((String) stale.get("body")).startsWith("{\"response\":["));

        cache(config.newsUrl, cached, config.refreshIntervalMs + 60 * 1000L);
        HashMap<String, Object> any = run(5, config.newsUrl, "PUBLIC", "PUBLIC", HttpRequestTask.CACHE_ANY_AGE);
        assertEquals("CACHE_ANY_AGE serves a stale copy", cached, any.get("body"));
    }

    @Test
    public void refusedRequestReachesTheCallerAs401() throws Exception {
        HashMap<String, Object> wrong = run(config.getRequestCode1(), config.getLoginUrl(), "jdoe", "wrong", HttpRequestTask.CACHE_DISABLED);
        assertEquals(config.getRequestCode1(), wrong.get("request_id"));
        assertEquals("401", wrong.get("error"));
        assertNull(wrong.get("body"));

        HashMap<String, Object> login = run(config.getRequestCode1(), config.getLoginUrl(), "jdoe", "secret1", HttpRequestTask.CACHE_DISABLED);
        assertNotNull(login.get("body"));
        String token = Config.readSessionToken(config);
        assertNotNull("the login answer is cached under the login URL", token);

        HashMap<String, Object> planning = run(config.planningRequestCode, config.planningUrl, "jdoe", token, HttpRequestTask.CACHE_DISABLED, "L3-INFO");
        assertNotNull(planning.get("body"));
        HashMap<String, Object> expired = run(config.planningRequestCode, config.planningUrl, "jdoe", "not-a-token", HttpRequestTask.CACHE_DISABLED);
        assertEquals("401", expired.get("error"));
    }

    @Test
    public void noMapWhenTheServerIsDown() throws Exception {
        server.stop();
        assertNull(run(config.requestCode, config.pingUrl, "PUBLIC", "PUBLIC", HttpRequestTask.CACHE_DISABLED));
        assertNull("nothing cached, so CACHE_ANY_AGE asks and gets no answer",
                run(5, config.newsUrl, "PUBLIC", "PUBLIC", HttpRequestTask.CACHE_ANY_AGE));
        server = StubServer.start();
    }
}
