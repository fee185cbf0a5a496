/*
 * Checks HttpManager.openUrl against a LocalServer. A POST without a picture path sends a
 * URL-encoded form and returns the response body, and a POST with a path sends multipart data.
 * Failures come back as WeiboException types.
 */
package com.misarel.android.share.sinaweibo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.misarel.testutil.LocalServer;
import com.sina.weibo.sdk.auth.WeiboParameters;
import com.sina.weibo.sdk.exception.WeiboException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class HttpManagerTest {

    private static WeiboParameters params() {
        WeiboParameters params = new WeiboParameters();
        params.add("status", "hi there");
        params.add("visible", 0);
        return params;
    }

    @Test
    public void postsAFormOrAMultipartWithThePicture() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.body = "{\"id\":1}";
            // The space in the status value is sent as a plus sign in the form body.
            assertEquals("{\"id\":1}", HttpManager.openUrl(server.url("/text"), "POST", params(), null));
            assertEquals("status=hi+there&visible=0", server.take().body);

            File pic = File.createTempFile("pic", ".jpg");
            Files.write(pic.toPath(), "JPEGDATA".getBytes("UTF-8"));
            // Passing a file path switches to multipart: each parameter becomes its own part, and
            // the file goes in a part named pic with its own file name.
            HttpManager.openUrl(server.url("/upload"), "POST", params(), pic.getPath());
            String body = server.take().body;
            assertTrue(body.contains("name=\"status\"\r\n\r\nhi there\r\n"));
            assertTrue(body.contains("name=\"pic\"; filename=\"" + pic.getName() + "\""));
            assertTrue(body.contains("JPEGDATA"));
        }
    }

    @Test
    public void aNon200AnswerOrNoServerFails() throws Exception {
        // Declared outside the try so the second call can reuse the address after the server has
        // closed.
        String url;
        try (LocalServer server = new LocalServer()) {
            server.status = 403;
            server.body = "denied";
            url = server.url("/text");
            try {
                HttpManager.openUrl(url, "POST", params(), null);
                fail("a 403 answer must fail");
            } catch (WeiboHttpException expected) {
                // A 403 answer raises WeiboHttpException carrying the status, with the response
                // body as its message.
                assertEquals(403, expected.getStatusCode());
                assertEquals("denied", expected.getMessage());
            }
        }
        try {
            HttpManager.openUrl(url, "POST", params(), null);
            fail("no server must fail");
        } catch (WeiboException expected) {
            // With nothing listening the call fails with a plain WeiboException, not the HTTP
            // subclass.
            assertFalse(expected instanceof WeiboHttpException);
        }
    }
}
