/*
 * openUrl builds the connection and the request. GET puts the encoded parameters in the query
 * string. Other methods write a body built by encode (form) or by multipart (text fields, then the
 * file part). The answer is read whole with IOUtils, and a non-200 status or an IOException is
 * turned into a Weibo exception.
 */
package com.misarel.android.share.sinaweibo.utils;

import com.sina.weibo.sdk.auth.WeiboParameters;
import com.sina.weibo.sdk.exception.WeiboException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * Sends a Weibo API request: the parameters as a form, or as multipart with the picture when a
 * file path is given.
 */
public class HttpManager {
    /**
     * The same constant appears in the Content-Type header and between the parts, and it must not
     * occur in any field value or in the file's bytes.
     */
    private static final String BOUNDARY = "----bubble-weibo-boundary";

    /**
     * Returns the answer's body; a status other than 200 throws WeiboHttpException with it, an I/O
     * failure WeiboException.
     */
    public static String openUrl(String url, String method, WeiboParameters params, String filePath) {
        try {
            HttpURLConnection conn;
            if ("GET".equals(method)) {
                // GET ignores filePath; with no parameters the URL ends in a bare "?".
                conn = (HttpURLConnection) new URL(url + "?" + encode(params)).openConnection();
            } else {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod(method);
                conn.setDoOutput(true);
                byte[] body;
                if (filePath == null) {
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    // Uses the same encoding as the query string, e.g. "a b" becomes "a+b".
                    body = encode(params).getBytes("UTF-8");
                } else {
                    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
                    body = multipart(params, filePath);
                }
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }
            int status = conn.getResponseCode();
            // For a non-200 status the error stream is read, so the server's error body reaches
            // the exception; a null stream gives "".
            InputStream in = status == HttpURLConnection.HTTP_OK ? conn.getInputStream() : conn.getErrorStream();
            String answer = in == null ? "" : IOUtils.toString(in, "UTF-8");
            if (status != HttpURLConnection.HTTP_OK) {
                throw new WeiboHttpException(answer, status);
            }
            return answer;
        } catch (IOException e) {
            throw new WeiboException(e);
        }
    }

    private static String encode(WeiboParameters params) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entries().entrySet()) {
            // Puts "&" before every pair but the first.
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
        }
        return sb.toString();
    }

    private static byte[] multipart(WeiboParameters params, String filePath) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<String, String> e : params.entries().entrySet()) {
            // Each field part is a boundary line, a disposition header, a blank line, then the
            // value in raw UTF-8, not URL-encoded.
            out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n\r\n"
                    + (e.getValue() == null ? "" : e.getValue()) + "\r\n").getBytes("UTF-8"));
        }
        // The file goes in a part named "pic" with the file's base name, always labelled
        // image/jpeg.
        out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"pic\"; filename=\""
                + new File(filePath).getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
        FileInputStream in = new FileInputStream(filePath);
        // The whole file is copied into memory before the body is sent.
        IOUtils.copy(in, out);
        in.close();
        // The leading CRLF ends the file's bytes, and the boundary with a trailing "--" ends the
        // body.
        out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
        return out.toByteArray();
    }
}
