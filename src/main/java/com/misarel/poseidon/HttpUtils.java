/*
 * Wraps Apache HttpClient for GET and POST requests whose bodies come back as strings, byte arrays
 * or a file on disk. Each request builds a fresh DefaultHttpClient through getHttpClient. That
 * client uses a proxy only when the http.proxyHost and http.proxyPort system properties, written
 * by setProxy, are both set. Every request path rejects a status outside 200 to 299 with an
 * IOException before reading the body, and a missing body becomes an empty string or array.
 * downloadFromUrl streams to a file, can ask for gzip and can report progress.
 */
package com.misarel.poseidon;

import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HttpUtils {

	private static final String HTTP_PROXY_HOST = "http.proxyHost";
	private static final String HTTP_PROXY_PORT = "http.proxyPort";

	/**
	 * Returns null, meaning a direct connection, unless the host is non-empty and the port is
	 * non-zero.
	 */
	public static HttpHost getProxy() {
		String proxyHost = getProxyHost();
		int proxyPort = getProxyPort();
		return (proxyHost.length() > 0 && proxyPort != 0) ? new HttpHost(
				proxyHost, proxyPort) : null;
	}

	/**
	 * A new client per call, so no connection state is shared between requests.
	 */
	public static DefaultHttpClient getHttpClient() {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpHost proxy = getProxy();
		if (proxy != null) {
			client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
					proxy);
		}
		return client;
	}

	/**
	 * A 204 or other 2xx status without a body passes this check; a final status such as 404
	 * becomes an IOException.
	 */
	private static HttpResponse respFromUrl(String url) throws IOException {
		DefaultHttpClient client = getHttpClient();
		HttpGet getMethod = new HttpGet(url);
		HttpResponse resp = client.execute(getMethod);
		StatusLine status = resp.getStatusLine();
		int code = status.getStatusCode();
		if (code < 200 || code >= 300) {
			throw new IOException("Response status is " + code
					+ ", not correct");
		}
		return resp;
	}

	public static String stringFromUrl(String url) throws IOException {
		HttpResponse resp = respFromUrl(url);
		HttpEntity entity = resp.getEntity();
		// EntityUtils reads the whole body into memory before returning.
		return entity == null ? "" : EntityUtils.toString(entity);
	}

	public static byte[] bytesFromUrl(String url) throws IOException {
		HttpResponse resp = respFromUrl(url);
		HttpEntity entity = resp.getEntity();
		return entity == null ? new byte[0] : EntityUtils.toByteArray(entity);
	}

	/**
	 * Sends the map as an application/x-www-form-urlencoded body, one pair per entry in the map's
	 * iteration order.
	 */
	private static HttpResponse respFromPost(String url,
			Map<String, String> postParams) throws IOException {
		DefaultHttpClient client = getHttpClient();
		HttpPost postMethod = new HttpPost(url);
		ArrayList<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>(
				postParams.size());
		for (Map.Entry<String, String> entry : postParams.entrySet()) {
			list.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		postMethod.setEntity(new UrlEncodedFormEntity(list));
		HttpResponse resp = client.execute(postMethod);
		StatusLine status = resp.getStatusLine();
		int code = status.getStatusCode();
		if (code < 200 || code >= 300) {
			throw new IOException("Response status is " + code
					+ ", not correct");
		}
		return resp;
	}

	public static byte[] bytesFromPost(String url, Map<String, String> postParams)
			throws IOException {
		HttpResponse resp = respFromPost(url, postParams);
		HttpEntity entity = resp.getEntity();
		return entity == null ? new byte[0] : EntityUtils.toByteArray(entity);
	}

	public static String stringFromPost(String url,
			Map<String, String> postParams) throws IOException {
		HttpResponse resp = respFromPost(url, postParams);
		HttpEntity entity = resp.getEntity();
		return entity == null ? "" : EntityUtils.toString(entity);
	}

	/**
	 * Posts the bytes unchanged as the request body; no Content-Type is set here.
	 */
	private static HttpResponse respFromPost(String url, byte[] content)
			throws IOException {
		DefaultHttpClient client = getHttpClient();
		HttpPost postMethod = new HttpPost(url);
		ByteArrayEntity entity = new ByteArrayEntity(content);
		postMethod.setEntity(entity);
		HttpResponse resp = client.execute(postMethod);
		StatusLine status = resp.getStatusLine();
		int code = status.getStatusCode();
		if (code < 200 || code >= 300) {
			throw new IOException("Response status is " + code
					+ ", not correct");
		}
		return resp;
	}

	public static String stringFromPost(String url, byte[] content)
			throws IOException {
		HttpResponse resp = respFromPost(url, content);
		HttpEntity entity = resp.getEntity();
		return entity == null ? "" : EntityUtils.toString(entity);
	}

	public static byte[] bytesFromPost(String url, byte[] content)
			throws IOException {
		HttpResponse resp = respFromPost(url, content);
		HttpEntity entity = resp.getEntity();
		return entity == null ? new byte[0] : EntityUtils.toByteArray(entity);
	}

	/**
	 * These overloads fill in useZip false and no progress listener.
	 */
	public static long downloadFromUrl(String url, String filePath)
			throws IOException {
		return downloadFromUrl(url, filePath, false);
	}

	public static long downloadFromUrl(String url, String filePath,
			ProgressListener progressListener) throws IOException {
		return downloadFromUrl(url, filePath, false, progressListener);
	}

	public static long downloadFromUrl(String url, String filePath, boolean useZip)
			throws IOException {
		return downloadFromUrl(url, filePath, useZip, null);
	}
	
	public interface ProgressListener {
		void update(long progress, long total);
	}

	/**
	 * Asking for gzip is only a hint. The body is inflated only when the server answers with
	 * Content-Encoding gzip, and otherwise it is copied as is. The file is opened only after the
	 * status check, so a rejected request leaves an existing file untouched.
	 */
	public static long downloadFromUrl(String url, String filePath, boolean useZip, ProgressListener progressListener)
			throws IOException {
		DefaultHttpClient client = getHttpClient();
		HttpGet getMethod = new HttpGet(url);
		if (useZip) {
			getMethod.addHeader("Accept-Encoding", "gzip");
		}
		
		HttpResponse resp = client.execute(getMethod);
		StatusLine status = resp.getStatusLine();
		int code = status.getStatusCode();
		if (code < 200 || code >= 300) {
			throw new IOException("Response status is " + code
					+ ", not correct");
		}
		FileOutputStream fout = new FileOutputStream(filePath);
		try {
			HttpEntity entity = resp.getEntity();
			// Set once the gzip branch has written the body, so the plain copy below runs only
			// when it did not.
			boolean writeOut = false;
			if (useZip) {
				Header contentEncoding = resp.getFirstHeader("Content-Encoding");
				if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
					writeOut = true;
					InputStream instream = resp.getEntity().getContent();
					GZIPInputStream gzstream = new GZIPInputStream(instream);
					byte[] buf = new byte[4096];
					int length;
					while ((length = gzstream.read(buf)) > 0) {
						fout.write(buf, 0, length);
					}
					gzstream.close();
					instream.close();
				}		
			}
			if(!writeOut) {
				InputStream is = entity.getContent();
				byte[] buf = new byte[4096];
				int bufsize;
				long progress = 0;
				// Progress is the cumulative count of bytes written against the declared length,
				// which is -1 when unknown. A 10000-byte body read in full 4096-byte chunks
				// reports 4096, 8192, then 10000. The gzip branch reports no progress.
				while ((bufsize = is.read(buf)) != -1) {
					fout.write(buf, 0, bufsize);
					progress += bufsize;
					if (progressListener != null) {
						progressListener.update(progress, entity.getContentLength());
					}
				}
			}
		} finally {
			fout.close();
			// Closes the connection, and with it the response stream.
			client.getConnectionManager().shutdown();
		}
		return resp.getEntity().getContentLength();// returns -1 for chunked files, or file size otherwise
	}

	public static String getProxyHost() {
		String host = System.getProperty(HTTP_PROXY_HOST);
		if (host == null) {
			host = "";
		}
		return host;
	}

	/**
	 * An empty or missing property means no proxy; a non-numeric value makes parseInt throw
	 * NumberFormatException.
	 */
	public static int getProxyPort() {
		String portStr = System.getProperty(HTTP_PROXY_PORT);
		return (portStr == null || portStr.length() == 0) ? 0 : Integer
				.parseInt(portStr);
	}

	/**
	 * Writes JVM-wide properties, so every later client built by getHttpClient uses this proxy.
	 */
	public static void setProxy(String host, int port) {
		System.setProperty(HTTP_PROXY_HOST, host);
		System.setProperty(HTTP_PROXY_PORT, String.valueOf(port));
	}

	public static void setProxy(String proxyString) {
		String[] ss = proxyString != null ? proxyString.split(":") : null;
		if (ss == null || ss.length < 2 || ss[0].trim().length() == 0) {
			System.clearProperty(HTTP_PROXY_HOST);
			System.clearProperty(HTTP_PROXY_PORT);
		} else {
			setProxy(ss[0], Integer.parseInt(ss[1]));
		}
		Log.d("Poseidon", "Java proxy set to "+System.getProperty(HTTP_PROXY_HOST) + ":" + System.getProperty(HTTP_PROXY_PORT));
	}

}
