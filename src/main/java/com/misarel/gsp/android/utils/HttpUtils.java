/*
 * Blocking HTTP helpers built on Apache HttpClient. Each request builds a fresh DefaultHttpClient
 * through getHttpClient, which routes through the proxy named by the http.proxyHost and
 * http.proxyPort system properties. Each then issues a GET or POST and turns any status outside
 * 200–299 into an IOException. The string and byte variants differ only in how the response entity
 * is read. downloadFromUrl streams a GET body into a local file, can ask for gzip and inflate it,
 * and reports progress. setProxy writes the same properties the getters read and also passes them
 * to native code, so clients built afterwards use the new proxy.
 */
package com.misarel.gsp.android.utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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
	/**
	 * Receives the running byte count and the entity's declared length, which HttpClient gives as
	 * a negative number when unknown; only the non-gzip download path calls it.
	 */
	public static interface ProgressListener {
		public void update(long progress, long size);
	}
	
	/**
	 * Returns null unless the host is non-empty and the port is non-zero, so a half-set proxy,
	 * such as a host with no port, is ignored rather than used.
	 */
	public static HttpHost getProxy() {
		String proxyHost = getProxyHost();
		int proxyPort = getProxyPort();
		
		if (proxyHost.length() > 0 && proxyPort != 0) {
			return new HttpHost(proxyHost, proxyPort);
		}
		else {
			return null;
		}
	}
	
	/**
	 * Every helper here builds its own client through this method, so a proxy change made by
	 * setProxy applies from the next request on.
	 */
	public static DefaultHttpClient getHttpClient() {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpHost proxy = getProxy();
		if (proxy != null) {
			httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
		}
		
		return httpClient;
	}
	
	private static HttpResponse respFromUrl(String url) throws IOException {
		DefaultHttpClient httpClient = getHttpClient();
		HttpGet getMethod = new HttpGet(url);
		HttpResponse rs = httpClient.execute(getMethod);
		StatusLine statusLine = rs.getStatusLine();
		int statusCode = statusLine.getStatusCode();
		// Any non-2xx status, for example 404 or 304, becomes an IOException carrying the code, so
		// callers never see an error body.
		if (statusCode < 200 || statusCode >= 300) {
			throw new IOException("Response status is " + statusCode + ", not correct");
		}
		
		
		return rs;
	}
	
	public static String stringFromUrl(String url) throws IOException {
		HttpResponse resp = respFromUrl(url);
		HttpEntity entity = resp.getEntity();
		// A response without an entity, such as a 204, yields an empty string instead of null.
		return entity == null ? "" : EntityUtils.toString(entity);
	}

	public static byte[] bytesFromUrl(String url) throws IOException {
		HttpResponse resp = respFromUrl(url);
		HttpEntity entity = resp.getEntity();
		
		// As in stringFromUrl, a missing entity gives an empty array rather than null.
		return entity == null ? new byte[0] : EntityUtils.toByteArray(entity);
	}
	
	private static HttpResponse respFromPost(String url, Map<String, String> postParams) throws IOException {
		DefaultHttpClient httpClient = getHttpClient();
		HttpPost postMethod = new HttpPost(url);
		// Each map entry becomes one form field; iteration order follows the map passed in.
		ArrayList<BasicNameValuePair> values = new ArrayList<BasicNameValuePair>(postParams.size());
		for (Map.Entry<String, String> entry : postParams.entrySet()) {
			values.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		// Form-encoded body; UrlEncodedFormEntity with no charset argument encodes values as
		// ISO-8859-1.
		postMethod.setEntity(new UrlEncodedFormEntity(values));
		// Only this form POST sets a User-Agent; the byte-array POST keeps the client default.
		postMethod.setHeader("User-Agent", "AHC");
		HttpResponse resp = httpClient.execute(postMethod);
		StatusLine statusLine = resp.getStatusLine();
		int statusCode = statusLine.getStatusCode();
		if (statusCode < 200 || statusCode >= 300) {
			throw new IOException("Response status is " + statusCode + ", not correct");
		}
		
		return resp;
	}
	
	public static byte[] bytesFromPost(String url, Map<String, String> postParams) throws IOException {
		HttpResponse resp = respFromPost(url, postParams);
		
		return EntityUtils.toByteArray(resp.getEntity());
	}
	
	public static String stringFromPost(String url, Map<String, String> postParams) throws IOException {
		HttpResponse resp = respFromPost(url, postParams);
		
		return EntityUtils.toString(resp.getEntity());	
	}
	
	private static HttpResponse respFromPost(String url, byte[] content) throws IOException {
		DefaultHttpClient httpClient = getHttpClient();
		HttpPost postMethod = new HttpPost(url);
		// The bytes are sent exactly as given, as the request body.
		ByteArrayEntity entity = new ByteArrayEntity(content);
		postMethod.setEntity(entity);
		HttpResponse resp = httpClient.execute(postMethod);
		StatusLine statusLine = resp.getStatusLine();
		int statusCode = statusLine.getStatusCode();
		if (statusCode < 200 || statusCode >= 300) {
			throw new IOException("Response status is " + statusCode + ", not correct");
		}
		
		return resp;
	}
	
	public static String stringFromPost(String url, byte[] content) throws IOException {
		HttpResponse resp = respFromPost(url, content);
		return EntityUtils.toString(resp.getEntity());
	}
	
	public static byte[] bytesFromPost(String url, byte[] content) throws IOException {
		HttpResponse resp = respFromPost(url, content);
		return EntityUtils.toByteArray(resp.getEntity());
	}
	
	/**
	 * Plain download with no gzip request and no progress callback; returns the number of bytes
	 * written.
	 */
	public static long downloadFromUrl(String url, String localFilePath) throws IOException {
		return downloadFromUrl(url, localFilePath, false, null);
	}

	public static long downloadFromUrl(String url, String localFilePath, ProgressListener progressListener) throws IOException {
		return downloadFromUrl(url, localFilePath, false, progressListener);
	}

	public static long downloadFromUrl(String url, String localFilePath, boolean useZip) throws IOException {
		return downloadFromUrl(url, localFilePath, useZip, null);
	}

	/**
	 * The output file is opened, and so truncated, only after a 2xx status, so a failed request
	 * leaves any existing file at that path untouched.
	 */
	public static long downloadFromUrl(String url, String localFilePath, boolean useZip, ProgressListener progressListener) throws IOException {
		DefaultHttpClient httpClient = getHttpClient();
		HttpGet getMethod = new HttpGet(url);
		if (useZip) {
			// This only asks for gzip; the server may still answer uncompressed, which the
			// Content-Encoding check below handles.
			getMethod.addHeader("Accept-Encoding", "gzip");
		}
		
		HttpResponse rs = httpClient.execute(getMethod);
		StatusLine statusLine = rs.getStatusLine();
		int statusCode = statusLine.getStatusCode();
		if (statusCode < 200 || statusCode >= 300) {
			throw new IOException("Response status is " + statusCode + ", not correct");
		}
		
		OutputStream os = new FileOutputStream(localFilePath);
		// Counts the bytes written, which for gzip is more than was transferred.
		long written = 0;
		try {
			HttpEntity entity = rs.getEntity();
			// Stays false when gzip was not requested or the server ignored the request, so the
			// plain copy loop runs instead.
			boolean isZipResp = false;

			if (useZip) {
				Header header = rs.getFirstHeader("Content-Encoding");
				if (header != null && header.getValue().equalsIgnoreCase("gzip")) {
					isZipResp = true;
					InputStream is = rs.getEntity().getContent();
					GZIPInputStream gis = new GZIPInputStream(is);
					byte[] data = new byte[4096];
					int len = 0;
				
					while ((len = gis.read(data)) > 0) {
						os.write(data, 0, len);
						written += len;
					}
				
					gis.close();
					is.close();
				}
			}
		
			if (!isZipResp) {
				InputStream is = entity.getContent();
				byte[] data = new byte[4096];
				int len = 0;
				long totalLen = 0;
			
				while ((len = is.read(data)) != -1) {
					os.write(data, 0, len);
					written += len;

					totalLen += len;
					// Progress is reported only on this path. For example, a 10000-byte body read
					// in full 4096-byte chunks reports 4096, 8192 and then 10000, each with the
					// same declared size.
					if (progressListener != null)
						progressListener.update(totalLen, entity.getContentLength());
				}
			}
		} finally {
			// Runs even when reading throws, so the file handle is released and the client shut
			// down on every path.
			os.close();
			// Closes the connection, and with it the response stream.
			httpClient.getConnectionManager().shutdown();
		}

		return written;
	}
	
	/**
	 * Gives an empty string, never null, when the property is unset; getProxy treats that as no
	 * proxy.
	 */
	public static String getProxyHost() {
		String proxyHost = System.getProperty("http.proxyHost");
		if (proxyHost == null) {
			proxyHost = "";
		}
		
		return proxyHost;
	}
	
	public static int getProxyPort() {
		String proxyPortString = System.getProperty("http.proxyPort");
		// An unset or empty property gives 0. A non-numeric value throws NumberFormatException out
		// of this method and out of getProxy.
		int proxyPort = proxyPortString != null && proxyPortString.length() > 0 ? Integer.parseInt(proxyPortString) : 0;
		
	 
		return proxyPort;
	}
	
	/**
	 * Implemented in native code; the library that provides it must be loaded before setProxy
	 * runs, or the call throws UnsatisfiedLinkError.
	 */
	static native public void nativeSetProxy(String host, int port);
	
	/**
	 * Sets the system properties first, so Java clients built afterwards use the proxy, then
	 * forwards the same values to native code.
	 */
	public static void setProxy(String host, int port) {
		System.setProperty("http.proxyHost", host);
		System.setProperty("http.proxyPort", String.valueOf(port));
		nativeSetProxy(host, port);
	}
}
