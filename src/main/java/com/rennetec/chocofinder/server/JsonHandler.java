/*
 * Parses a JSON array response from the store server into Store or Advertisement objects. The
 * constructor only keeps the text; parseArray must run first to build the array that getStores and
 * getAD then walk, one object per element.
 */
package com.rennetec.chocofinder.server;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHandler {
    private JSONArray array;
    private String json; 
    public JsonHandler(String json) {
        this.json = json;
    }
    public void parseArray() throws JSONException {
        array = new JSONArray(json);
    }
   
    public List<Store> getStores() throws JSONException {
        List<Store> results = new ArrayList<Store>();
        // Every field is read with a strict getter that throws JSONException when the key is
        // missing or can't be converted, so one incomplete object fails the whole list instead of
        // being skipped.
        for(int i = 0; i < array.length(); i++) { 
            JSONObject object = array.getJSONObject(i);
            Store store = new Store();
            store.storeId = object.getString("company_id");
            store.storeName = object.getString("name");
            store.webSiteUri = object.getString("url");
            store.storeNote = object.getString("company_note");
            // Server field names differ from the model: company_id becomes storeId,
            // num_iphone_ratings the count, iphone_rating the average and rating the user's own
            // rating.
            store.ratingCount = object.getInt("num_iphone_ratings");
            store.avgRating = object.getDouble("iphone_rating");
            store.myRating = object.getDouble("rating");
            store.phoneNumber = object.getString("phone");
            
            
            store.formatedDistance = object.getString("formatedDistance");
            
            JSONArray images = object.getJSONArray("images");
            store.imageUrls = toArray(images);
            
            // The address fields sit in the same flat object as the store fields, not in a nested
            // object.
            Address address = new Address();
            address.unitNum = object.getString("aptUnit");
            address.street = object.getString("address1");
            address.city = object.getString("city");
            address.province = object.getString("prov_stat");
            address.country = object.getString("country");
            address.postalCode = object.getString("post_zip");
            address.latitude = object.getDouble("lat");
            address.longitude = object.getDouble("lng");
            store.address = address;
            
            results.add(store);
        }
        return results;
    }
    
    private String[] toArray(JSONArray array) throws JSONException {
        // Element i of the JSON array becomes result[i] in the same order; an empty array gives an
        // empty String array.
        String[] result = new String[array.length()];
        for (int i=0; i<result.length; i++) {
            result[i] = array.getString(i);
        }
        return result;
    }
    
    public List<Advertisement> getAD() throws JSONException {
        List<Advertisement> results = new ArrayList<Advertisement>();
        for(int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            Advertisement ad = new Advertisement();
            ad.setImageUrl(object.getString("imageUri"));
            ad.setLinkUrl(object.getString("linkUri"));
            results.add(ad);
        }
        return results;
    }
}
