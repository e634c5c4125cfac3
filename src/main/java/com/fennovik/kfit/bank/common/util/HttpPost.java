/*
 * Sends form-encoded HTTP POST requests to a fixed URL and returns the response body as text, or
 * null when an IOException occurs. One instance is cached per URL in a shared map. Every instance
 * uses one HttpClient backed by a multi-threaded connection manager, which is created by the first
 * getInstance call. Connection and socket timeouts are read once from BankConstants when the class
 * loads, and are applied to the shared manager before each request.
 */
package com.fennovik.kfit.bank.common.util;

import com.fennovik.kfit.bank.common.BankConstants;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;

/** http提交(可设置超时) */
public class HttpPost {

    private static HttpClient httpclient = null;
    /**
     * Maps each URL string to its HttpPost. It is read without the lock but written only while
     * holding lock.
     */
    private static Map instances = new ConcurrentHashMap();
    private static final Object lock = new Object();

    private static int timeout = 5000;
    private static int sotimeout = 0;
    static {
        try {                                      //连接超时
            // A missing or non-numeric property falls back to 5000 ms.
            timeout = Integer.parseInt(BankConstants.getInstance().getProperty("CONNECTION_TIMEOUT"));
        } catch(Exception e) {
            timeout = 5000;
        }

        try {                                      //响应超时
            sotimeout = Integer.parseInt(BankConstants.getInstance().getProperty("SOTIMEOUT"));
        } catch(Exception e) {
            // Zero means the socket timeout is never set by post.
            sotimeout = 0;
        }
    }

    private String postURL = null;

    private HttpPost() {
    }

    public static HttpPost getInstance(String strURL){
        HttpPost instance = null;
        // Double-checked lookup: the fast path skips the lock, and the second check inside the
        // lock keeps two threads from creating separate instances for one URL.
        if((instance = (HttpPost) instances.get(strURL)) == null){
            synchronized(lock){
                if((instance = (HttpPost) instances.get(strURL)) == null){
                    // The shared client is built lazily, once, under the lock. post depends on it,
                    // and the private constructor means every instance comes through here.
                    if(httpclient == null){
                        MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
                        httpclient = new HttpClient(connectionManager);
                    }

                    instance = new HttpPost();
                    instance.postURL = strURL;
                    instances.put(strURL, instance);
                }
            }
        }

        return instance;
    }

    public String post(Map m){
        return post(m, "application/x-www-form-urlencoded", "Mozilla/4.0");
    }

    public String post(Map m, String contentType, String userAgent){

        // A negative timeout is set as 0. These settings live on the shared manager, so they
        // affect every URL.
        if(0 <= timeout) {
            httpclient.getHttpConnectionManager().getParams().setConnectionTimeout(timeout);
        } else {
            httpclient.getHttpConnectionManager().getParams().setConnectionTimeout(0);
        }
        if(0 < sotimeout){
            httpclient.getHttpConnectionManager().getParams().setSoTimeout(sotimeout);
        }

        PostMethod post = new PostMethod(postURL);
        post.addRequestHeader("Content-Type", contentType);
        post.addRequestHeader("User-Agent", userAgent);

        NameValuePair[] valuePairs = new NameValuePair[m.size()];

        Iterator itKeys = m.entrySet().iterator();
        int i=0;
        while(itKeys.hasNext()){
            String strKey = ((Map.Entry)itKeys.next()).getKey().toString();
            // Each value is cast to String, so a non-String value throws ClassCastException.
            valuePairs[i++] = new NameValuePair(strKey, (String)m.get(strKey));
        }
        post.setRequestBody(valuePairs);

        String strRet = null;
        try {
            httpclient.executeMethod(post);
            // The status code is not checked, so an error response body is returned as well.
            // ISO8859-1 maps each byte to one char.
            strRet = new String(post.getResponseBody(), "ISO8859-1");
        } catch (IOException e) {
            strRet = null;
        } finally {
            // Runs on success and on failure, releasing the connection back to the shared manager.
            post.releaseConnection();
        }

        return strRet;
    }
}
