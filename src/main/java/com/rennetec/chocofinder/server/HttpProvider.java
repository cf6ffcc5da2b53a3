/*
 * Wraps one Apache HttpClient request: callers queue form parameters or an input stream, call
 * doGet or doPost, then read the status code and reason phrase that request left behind. Both
 * calls go through execute, which records the status before reading the body as text and always
 * shuts the client's connection manager down afterwards. Each instance therefore serves a single
 * request, and WebApi builds a fresh one per call.
 */
package com.rennetec.chocofinder.server;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class HttpProvider {
    /**
     * Status code and reason phrase of the last request; they stay zero and null until a request
     * has completed.
     */
    private int responseCode;
    private String responseMsg;
    private HttpClient mHttpClient = null;
    private InputStream stream;
    private ArrayList<NameValuePair> params;
    public final String ERROR_TAG = "HttpProvider Error";
    
    public HttpProvider() {
        this.responseMsg = null;
        this.params = new ArrayList<NameValuePair>();
        this.mHttpClient = new DefaultHttpClient();
    }
    
    public String doGet(String URL) throws IllegalStateException, IOException {
        
        HttpGet httpget = new HttpGet( URL ); 
        // Always reads the body; GET never sends the queued parameters or stream.
        return execute(httpget, true);
    }
    
    public void addEntity(InputStream i) {
        stream = i;
    }
    
    public String doPost(String URL, boolean haveResponse) throws IllegalStateException, IOException {
        HttpPost post = new HttpPost(URL);
        // Parameters go as a UTF-8 form body; if a stream was also added, its entity replaces the
        // form, so the parameters are not sent.
        if (!params.isEmpty()) {
            post.setEntity( new UrlEncodedFormEntity( params, "UTF-8" ) );
        }
        if(stream != null) {
            // A length of -1 leaves the stream's length unknown to the client.
            post.setEntity(new InputStreamEntity(stream, -1));
        }
        return execute(post, haveResponse);
    }
    
    public void addParam(String name, String value) {
        params.add(new BasicNameValuePair(name, value));
    }

    public void addParam(String name, double value) {
        params.add(new BasicNameValuePair(name, String.valueOf(value)));
    }
    
    public void addParam(String name, int value) {
        params.add(new BasicNameValuePair(name, String.valueOf(value)));
    }
    
    private String execute(HttpUriRequest request, boolean haveResponse) throws IOException {
        String result = null;
        try {
            HttpResponse httpResponse = mHttpClient.execute(request);
            responseCode = httpResponse.getStatusLine().getStatusCode();
            responseMsg= httpResponse.getStatusLine().getReasonPhrase();
            // When the caller wants no body, the status is still recorded and null is returned,
            // and the finally block still shuts the client down.
            if(!haveResponse) 
                return null;
            HttpEntity entity = httpResponse.getEntity();
            if (null != entity) {
                InputStream in = entity.getContent();
                result = convertStreamToString(in);
            }
        }    
        finally {
            mHttpClient.getConnectionManager().shutdown();
        }
        return result;
    }
    private String convertStreamToString(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            // Each line is rejoined with "\n", so a body without a final newline gains one and
            // "\r\n" endings become "\n".
            while ((line = reader.readLine()) != null) {
              sb.append(line).append("\n");
            }
        } 
        finally {
            try {
                is.close();
            } catch (IOException e) {
                Log.e(ERROR_TAG, e.toString());
            }
        }
        return sb.toString();
    }
    public int getResponseCode() {
        return responseCode;
    }
    public String getResponseMsg() {
        return responseMsg;
    }
}
