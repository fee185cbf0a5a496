/*
 * Checks HttpUtil's blocking get and post and their async forms against a LocalServer that is
 * started before each test and closed after it. A Cocos2dxActivity is registered with
 * MainActivityHolder because the async calls deliver their results on its GL thread. The Result
 * helper records that thread next to the outcome. In these tests status 200 gives the body, 204 an
 * empty string, and 404 or 500 an exception or onError.
 */
package com.misarel.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.misarel.testutil.GlThread;
import com.misarel.testutil.LocalServer;

import org.apache.http.message.BasicNameValuePair;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {

    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        MainActivityHolder.setActivity(Robolectric.buildActivity(Cocos2dxActivity.class).setup().get());
        server = new LocalServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void syncGetAndPostGiveBodyEmptyOrFail() throws Exception {
        server.body = "hi";
        assertEquals("hi", HttpUtil.get(server.url("/g")));
        // The name-value pair is sent form-encoded, so its space becomes a plus sign.
        assertEquals("hi", HttpUtil.post(server.url("/p"), new BasicNameValuePair("k", "v w")));
        // The first recorded request is the GET and is skipped.
        server.take();
        LocalServer.Request post = server.take();
        assertEquals("POST", post.method);
        assertEquals("k=v+w", post.body);

        server.status = 204;
        // A 204 answer has no body, and the call returns an empty string for it rather than
        // failing.
        assertEquals("", HttpUtil.get(server.url("/g")));

        server.status = 500;
        try {
            HttpUtil.get(server.url("/g"));
            fail("a 500 answer must fail");
        } catch (RuntimeException expected) {
            // The thrown message includes the status code.
            assertTrue(expected.getMessage().contains("500"));
        }
        try {
            HttpUtil.post(server.url("/p"));
            fail("a 500 answer must fail");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("500"));
        }

        // failed answers give their connections back to the shared pool, which holds 20 a host
        CompletableFuture<Integer> failures = CompletableFuture.supplyAsync(() -> {
            // 25 rounds of one GET and one POST give 50 failed requests, more than the pool's 20,
            // so a connection kept by a failed answer could leave a later request waiting. The 10
            // s limit on the future turns that into a failure instead of a hang.
            int failed = 0;
            for (int i = 0; i < 25; i++) {
                try {
                    HttpUtil.get(server.url("/g"));
                } catch (Exception expected) {
                    failed++;
                }
                try {
                    HttpUtil.post(server.url("/p"));
                } catch (Exception expected) {
                    failed++;
                }
            }
            return failed;
        });
        assertEquals(50, (int) failures.get(10, TimeUnit.SECONDS));
    }

    /** Collects one callback and the thread it arrived on. */
    static class Result implements HttpCallback {
        /**
         * Holds the first callback only; a later complete leaves it unchanged. It records text
         * such as "gl ok body" or "gl error 404 missing".
         */
        final CompletableFuture<String> outcome = new CompletableFuture<>();

        @Override
        public void onError(int status, String message, String detail) {
            outcome.complete((GlThread.onGlThread() ? "gl " : "other ") + "error " + status + " " + detail);
        }

        @Override
        public void onSuccess(String result) {
            outcome.complete((GlThread.onGlThread() ? "gl " : "other ") + "ok " + result);
        }

        String get() throws Exception {
            // Waits at most 10 seconds, so a callback that never comes fails the test.
            return outcome.get(10, TimeUnit.SECONDS);
        }
    }

    @Test
    public void asyncResultsArriveOnTheGlThread() throws Exception {
        server.body = "body";
        Result get = new Result();
        HttpUtil.asyncGet(get, server.url("/g"));
        assertEquals("gl ok body", get.get());

        Result post = new Result();
        HttpUtil.asyncPost(post, server.url("/p"), new BasicNameValuePair("a", "1"));
        assertEquals("gl ok body", post.get());

        server.status = 404;
        server.body = "missing";
        Result failedGet = new Result();
        HttpUtil.asyncGet(failedGet, server.url("/g"));
        // On 404, onError gets the status and the response body as its detail.
        assertEquals("gl error 404 missing", failedGet.get());
        Result failedPost = new Result();
        HttpUtil.asyncPost(failedPost, server.url("/p"));
        assertEquals("gl error 404 missing", failedPost.get());
    }
}
