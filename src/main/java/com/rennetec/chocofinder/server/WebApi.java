/*
 * Static calls to the store server's web API for adding a store, setting and clearing a user's
 * rating, searching stores by location or term, uploading a store photo and fetching
 * advertisements. Most calls build a fresh HttpProvider, queue parameters, send the request and
 * check the recorded status code, and JsonHandler turns JSON bodies into model objects. The calls
 * differ in how they report failure: some throw IOException, the store queries return an empty
 * list or null, and clearStoreRating ignores the response.
 */
package com.rennetec.chocofinder.server;

import android.util.Log;

import com.android.internal.http.multipart.FilePart;
import com.android.internal.http.multipart.MultipartEntity;
import com.android.internal.http.multipart.Part;
import com.jalvetix.bespoke.base.StringUtils;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class WebApi {
    public static final String LOG_TAG = WebApi.class.getSimpleName();

	/**
	 * The server root can be set with the webapi.base.url system property, and the default is used
	 * otherwise; every endpoint path is appended to it.
	 */
	public static final String BASE_URL = System.getProperty("webapi.base.url", "http://store-finder.example/webapi");
	
	
	/**
	 * Add one new store
	 * 
	 * @param store the store to be added
	 * @param usrlat user's latitude
	 * @param usrlng user's longitude
	 * @throws IOException
	 */
	public static void addStore(Store store, double usrlat, double usrlng) throws IOException {
		HttpProvider http = new HttpProvider();
		
		// Optional fields are replaced with empty strings so their form parameters carry "" rather
		// than null; the store object passed in is changed in place.
		if (store.webSiteUri == null) {
			store.webSiteUri = "";
		}
        // A store without an address is dropped silently, before any request is made and without
        // an exception.
        if (store.address == null) {
            return;
        }
		if (store.address.postalCode == null) {
			store.address.postalCode = "";
		}
		if (store.phoneNumber == null) {
		    store.phoneNumber = "";
		}
		if (store.address.unitNum == null) {
		    store.address.unitNum = "";
		}
		
        http.addParam("name", store.storeName);
        http.addParam("lat", store.address.latitude);
        http.addParam("lng", store.address.longitude);
        http.addParam("address", store.address.street);
        http.addParam("city", store.address.city);
        http.addParam("prov", store.address.province);
        http.addParam("country", store.address.country);
        http.addParam("postal_code", store.address.postalCode);
        http.addParam("unit", store.address.unitNum);
        http.addParam("phone_number", store.phoneNumber);
        http.addParam("website", store.webSiteUri);
        http.addParam("usrlat", usrlat);
        http.addParam("usrlng", usrlng);
        // false skips reading the body; only the status code decides success here.
        http.doPost(BASE_URL+"/stores/add", false);
        if (http.getResponseCode() != 200) {
            throw new IOException("HTTP Error in addStore: " + http.getResponseCode() + "Error Msg: " + http.getResponseMsg());
        }
	}
	/**
	 * @param storeId the id of a store
	 * @param deviceToken device id
	 * @param rating user rating
	 * @return the store's updated rating and rating count
	 * @throws IOException
	 * @throws JSONException 
	 */
	public static Rating setStoreRating(String storeId, String deviceToken, float rating) throws IOException, JSONException {
		HttpProvider http = new HttpProvider();

		http.addParam("device", deviceToken);
		http.addParam("store", storeId);
		// The float rating widens to the double overload of addParam and is sent as its decimal
		// string, e.g. 4.0f becomes "4.0".
		http.addParam("rating", rating);
		String result = http.doPost(BASE_URL+"/stores/set_rating", true);
		
        if (http.getResponseCode() != 200) {
            throw new IOException("HTTP Error in setStoreRating: " + http.getResponseCode() + "Error Msg: " + http.getResponseMsg());
        } else if(result == null) {
            throw new IOException("Response Error in setStoreRating");
        }

        JSONObject json = new JSONObject(result);
        // A false success flag ends in IOException; on success both values are read as strings.
        if (json.getBoolean("success")) {
            Rating rate = new Rating();
            rate.iphone_rating = json.getString("iphone_rating");
            rate.num_iphone_ratings = json.getString("num_iphone_ratings");
            return rate;
        }
        
		throw new IOException("Updating Store Rating Fail");
	}
	/**
	 * Remove the store rating from the server
	 * 
	 * @param storeId the id of a store
	 * @param device device id
	 * @throws IOException
	 */
	public static void clearStoreRating(String storeId, String device) throws IOException {
		HttpProvider http = new HttpProvider();

		http.addParam("device", device);
		http.addParam("store", storeId);
        // Only transport errors reach the caller as IOException; the status code is not checked.
        http.doPost(BASE_URL+"/stores/clear_rating", false);
    }

	/**
     * Query stores by address
     * 
     * @param lat user's latitude
     * @param lng user's longitude
     * @param device device id
     * @return List of stores, empty on failure
     * @throws IOException
     */
    public static List<Store> getStoresByAddress(double lat, double lng, String device) throws IOException {
        // http sending
        HttpProvider http = new HttpProvider();
        // Locale.US keeps the decimal point a '.' whatever the device locale, and %f prints six
        // decimals, e.g. lng -79.3832 becomes "-79.383200". The one-argument URLEncoder.encode
        // uses the platform default charset.
        String url = String.format(Locale.US, "%s/stores/get?long=%f&lat=%f&device=%s", BASE_URL, lng, lat, URLEncoder.encode(device));
        String result = http.doGet(url);
        List<Store> stores;
        // A non-200 status, no body, an empty body or unparseable JSON all yield an immutable
        // empty list, never null.
        if (http.getResponseCode() == 200 && result != null && result.length() != 0) {
            JsonHandler jsonResults = new JsonHandler(result);
            try {
                jsonResults.parseArray();
                stores = jsonResults.getStores();
            } catch (JSONException e) {
                Log.e(LOG_TAG, e.toString());
                stores = Collections.emptyList();
            }
        } else {
            stores = Collections.emptyList();
        }
        return stores;
    }
	/**
	 * Query stores by term
	 * 
	 * @param term matching keywords
	 * @param deviceToken device id
	 * @param lat user's latitude
	 * @param lng user's longitude
	 * @return List of stores, or null on failure
	 * @throws IOException
	 */
    
	public static List<Store> getStoresByTerm(String term, String deviceToken, double lat, double lng) throws IOException {
	    HttpProvider http = new HttpProvider();

        // Coordinates are appended in Double's own string form, which doesn't depend on locale,
        // unlike the %f formatting in getStoresByAddress.
        String url = BASE_URL + "/stores/search?term=" + 
            URLEncoder.encode(term) + 
            "&device=" + URLEncoder.encode(deviceToken) +
            "&long=" + lng +
            "&lat=" + lat;
        String result = http.doGet(url);
        // Unlike getStoresByAddress, every failure here returns null: a non-200 status, a null or
        // empty body, or a JSONException, after which stores stays null.
        List<Store> stores = null;
        if(http.getResponseCode() != 200)
            return stores;
        if(result == null)
            return stores;
        if(result.length() == 0)
            return stores;
        
        JsonHandler jsonResults = new JsonHandler(result);
        try {
            jsonResults.parseArray();
            stores = jsonResults.getStores();
        } catch (JSONException e) {
            Log.e(LOG_TAG, e.toString());
        }
        return stores;
	}
	
   /**
     * Load the nearest stores to a user's current location (lat, lng)
     * 
     * @param lat user's latitude
     * @param lng user's longitude
     * @param device device id
     * @return List of stores, or null on failure
     * @throws IOException
     */
    public static List<Store> getNearestStoreToAddress(double lat, double lng, String device) throws IOException {
        // http sending
        HttpProvider http = new HttpProvider();
        // Same URL building and null-on-failure rules as getStoresByTerm, against the get_closest
        // endpoint.
        String url = BASE_URL + "/stores/get_closest?long=" + lng +
            "&lat=" + lat +
            "&device=" + URLEncoder.encode(device);
        String result = http.doGet(url);
        List<Store> stores = null;
        if(http.getResponseCode() != 200)
            return stores;
        if(result == null)
            return stores;
        if(result.length() == 0)
            return stores;
        
        JsonHandler jsonResults = new JsonHandler(result);
        try {
            jsonResults.parseArray();
            stores = jsonResults.getStores();
        } catch (JSONException e) {
            Log.e(LOG_TAG, e.toString());
        }
        return stores;
    }

	public static String saveStoreImage(String storeId, File file) throws IOException, JSONException {
        // Uses its own DefaultHttpClient instead of HttpProvider to send a multipart body with one
        // part named "uploaded", labelled image/jpeg whatever the file holds.
        HttpClient httpclient = new DefaultHttpClient();
        // storeId goes into the query string as given, without URL encoding.
        HttpPost postRequest = new HttpPost(BASE_URL + "/stores/add_image?store=" + storeId);
        Part[] parts = new Part[1];
        FilePart part = new FilePart("uploaded", file);
        part.setContentType("image/jpeg");
        parts[0] = part;
        MultipartEntity reqEntity = new MultipartEntity(parts);
        postRequest.setEntity(reqEntity);
        HttpResponse response = httpclient.execute(postRequest);
        int code = response.getStatusLine().getStatusCode();

        // A non-200 status throws IOException; with 200 the body must be JSON, and a false success
        // flag returns null instead of the image URL.
        if(code != 200) {
            throw new IOException("Http code:" + code);
        }
        String json = StringUtils.is2s(response.getEntity().getContent());
        JSONObject object = new JSONObject(json);
        if(object.getBoolean("success")) {
            return object.getString("url");
        }
        return null;
    }
	
	/**
	 * Retrieve the most recent advertisements
	 * 
	 * @throws IOException
	 * @throws JSONException
	 */
    public static List<Advertisement> getAdvertisements() throws IOException, JSONException {
        HttpProvider http = new HttpProvider();
        String url = BASE_URL + "/advertisements";
        String result = http.doGet(url);
        // Starts as an immutable empty list, which is returned for non-200, null and empty
        // responses; unlike the store queries, a JSONException from parsing reaches the caller.
        List<Advertisement> ads = Collections.emptyList();
        if(http.getResponseCode() != 200)
            return ads;
        
        if(result == null)
            return ads;
        if(result.length() == 0)
            return ads;
        
        JsonHandler jsonResults = new JsonHandler(result);
        jsonResults.parseArray();
        ads = jsonResults.getAD();
        return ads;
    }
}
