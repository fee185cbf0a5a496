/*
 * Makes blocking and background HTTP GET and POST requests with Apache HttpClient. get, post and
 * asyncGet share one pooled client, built on first use. Its proxy is read from the http.proxyHost
 * and http.proxyPort system properties when it is built, so setProxy affects only a client not yet
 * created. asyncGet and asyncPost run on a cached thread pool and hand each result or error to an
 * HttpCallback on the main activity's GL thread.
 */
package com.misarel.android.utils;

import android.util.Log;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpUtil {

	/**
	 * volatile so that the double-checked locking in getHttpClient gives other threads a fully
	 * built client.
	 */
	private static volatile HttpClient client = null;

    /**
     * With a cached pool, a new thread is made whenever none is idle, so concurrent async requests
     * are not queued behind each other.
     */
    private static final ExecutorService tpool = Executors.newCachedThreadPool();

    /**
     * The null check is repeated inside the lock so that two racing threads build only one client.
     * Timeouts are 10 s to connect and 20 s waiting for data. The pool allows 100 connections in
     * all and 20 per host.
     */
    private static HttpClient getHttpClient(){
		if (client == null){
			synchronized (HttpUtil.class){
				if (client == null){
					HttpParams params = new BasicHttpParams();
					HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
					HttpProtocolParams.setContentCharset(params, "UTF-8");
					HttpConnectionParams.setConnectionTimeout(params, 10000);
					HttpConnectionParams.setSoTimeout(params, 20000);
					
					HttpHost proxy = getProxy();
					if (proxy != null) {
						params.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
					}
					PoolingClientConnectionManager cm = new PoolingClientConnectionManager();
			        cm.setMaxTotal(100);
			        cm.setDefaultMaxPerRoute(20);

                    client = new DefaultHttpClient(cm, params);
			    }
			}
		}

		return client; 
	}
	
	/**
	 * A proxy is used only when the host is non-empty and the port is not 0, so a port of "8080"
	 * with an empty host gives null. A port that is not a number throws NumberFormatException.
	 */
	private static HttpHost getProxy(){
		String proxyHost = getProxyHost();
		String proxyString = getProxyPort();
		int proxyPort = 0;
		if(proxyString.length() > 0) {
			proxyPort = Integer.parseInt(proxyString);
		}
		HttpHost proxy = null;
		if(proxyHost.length() > 0 && proxyPort != 0) {
			proxy = new HttpHost(proxyHost, proxyPort);
		}
		
		return proxy;
	}

	private static String getProxyHost() {
		String proxyHost = System.getProperty("http.proxyHost");
		if(proxyHost == null) {
			proxyHost = "";
		}
		return proxyHost;
	}
	
	private static String getProxyPort() {
		String proxyPort = System.getProperty("http.proxyPort");
		if(proxyPort == null || proxyPort.length() <= 0) {
			proxyPort = "";
		}
		return proxyPort;
	}

	/**
	 * These are process-wide system properties, seen by any other code in the app that reads them.
	 */
	public static void setProxy(String host, int port) {
		System.setProperty("http.proxyHost", host);
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/**
	 * Expects host:port; for "host:8080", ss is [host, 8080] and parts after the second are
	 * ignored. With fewer than two parts, the host is set to empty and the port to "0", which
	 * getProxy parses as 0 and treats as no proxy. A port that is not a number throws
	 * NumberFormatException.
	 */
	public static void setProxy(String proxyString){
		String[] ss = proxyString.split(":");
		if (ss.length < 2) {
			setProxy("", 0);
		} else {
			setProxy(ss[0], Integer.parseInt(ss[1]));
			Log.d("Poseidon", "Java proxy set to " + ss[0] + ":" + ss[1]);
		}
	}

	//note, everything here is blocking
	public static String get(String url) throws ClientProtocolException, IOException {
		HttpClient httpclient = getHttpClient();
		HttpGet getMethod = new HttpGet(url);
		HttpResponse response = httpclient.execute(getMethod);
		String result;
		int code = response.getStatusLine().getStatusCode();
		// 204 gives an empty string. Any other code throws a RuntimeException, which is not one of
		// the declared exceptions, once the body is read so the connection goes back to the pool.
		if (code == 200) {
			 result = EntityUtils.toString(response.getEntity(), "UTF-8");
		} else if(code == 204) {
			result = "";
		} else {
			EntityUtils.consume(response.getEntity());
			throw new RuntimeException("response code is " + code);
		}

		return result;
	}

	/**
	 * Setting the charset on the shared client's params affects every later request through that
	 * client. Only 200 returns a body; any other code, 204 included, consumes the body and throws
	 * RuntimeException.
	 */
	public static String post(String url, NameValuePair ...postParams) throws ClientProtocolException, IOException {
		HttpClient httpclient = getHttpClient();

		httpclient.getParams().setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, "UTF-8");
		HttpPost postMethod = new HttpPost(url);
		postMethod.setEntity(new UrlEncodedFormEntity(Arrays.asList(postParams), "UTF-8"));
		HttpResponse response = httpclient.execute(postMethod);
		int code = response.getStatusLine().getStatusCode();
		if (code == 200) {
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} else {
			EntityUtils.consume(response.getEntity());
			throw new RuntimeException("response code is " + code);
		}
	}

    /**
     * MainActivityHolder.ACTIVITY must be set, because results are posted through it. The body is
     * read for every status: 200 goes to onSuccess, and any other code goes to onError with the
     * body as detail. If execute or reading fails, onError gets the status seen so far (0 if no
     * response arrived), the exception message and the stack trace.
     */
    public static void asyncGet(final HttpCallback callback, final String url) {
        tpool.execute(new Runnable() {
            @Override
            public void run() {
                HttpClient httpclient = getHttpClient();
                HttpGet getMethod = new HttpGet(url);
                int code = 0;
                try {
                    HttpResponse response = httpclient.execute(getMethod);
                    code = response.getStatusLine().getStatusCode();
                    final String content = EntityUtils.toString(response.getEntity(), "UTF-8");
                    final int finalCode = code;
                    MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            if(finalCode == 200) {
                                callback.onSuccess(content);
                            } else {
                                callback.onError(finalCode, "status code is " + finalCode, content);
                            }
                        }
                    });
                } catch (final Exception e) {
                    final int finalCode = code;
                    MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(finalCode, e.getMessage(), exceptionDetail(e));
                        }
                    });
                }
            }
        });
    }

    /**
     * Encoding the parameters happens inside the try, so a failure there is also reported through
     * onError with code 0.
     */
    public static void asyncPost(final HttpCallback callback, final String url, final NameValuePair ...postParams) {
        tpool.execute(new Runnable() {
            @Override
            public void run() {
                // Unlike the other methods, each post makes a new client, so it does not use the
                // shared pool or the proxy setting; the client is shut down once the post is done.
                HttpClient httpclient = new DefaultHttpClient();
                httpclient.getParams().setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, "UTF-8");
                HttpPost postMethod = new HttpPost(url);
                int code = 0;

                try {
                    postMethod.setEntity(new UrlEncodedFormEntity(Arrays.asList(postParams), "UTF-8"));
                    HttpResponse response = httpclient.execute(postMethod);
                    code = response.getStatusLine().getStatusCode();
                    final String content = EntityUtils.toString(response.getEntity(), "UTF-8");
                    final int finalCode = code;
                    MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            if(finalCode == 200) {
                                callback.onSuccess(content);
                            } else {
                                callback.onError(finalCode, "status code is " + finalCode, content);
                            }
                        }
                    });
                } catch (final Exception e) {
                    final int finalCode = code;
                    MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(finalCode, e.getMessage(), exceptionDetail(e));
                        }
                    });
                } finally {
                    httpclient.getConnectionManager().shutdown();
                }
            }
        });
    }

    /**
     * Renders the full stack trace as text, used as the detail passed to onError.
     */
    private static String exceptionDetail(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        return sw.toString();
    }
}
