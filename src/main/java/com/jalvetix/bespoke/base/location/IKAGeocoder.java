/*
 * Converts a place name, or a latitude/longitude pair, into Android Address objects by calling the
 * Google Geocoding JSON API over HTTP. Each public entry point builds a request URL and passes it
 * to getFromGoogleHttpGeocoder. That method appends the device locale, downloads and parses the
 * response, and maps up to maxResults results onto Address fields using findInResult and the
 * short/long name helpers. Calls share no mutable state beyond the fixed base URL.
 */
package com.jalvetix.bespoke.base.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import com.jalvetix.bespoke.base.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IKAGeocoder {
    private static final String LOG_TAG = IKAGeocoder.class.getSimpleName();
    /**
     * Read once when the class loads from the "geocoder.base.url" system property, so setting the
     * property later has no effect on this class.
     */
    private static final String BASE_URL = System.getProperty("geocoder.base.url", "http://maps.googleapis.com");
    
    private Geocoder mAndroidGeocoder;
    private Context mContext;
    
    public IKAGeocoder(final Context context) {
        this.mContext = context;
        this.mAndroidGeocoder = new Geocoder(context);
    }

    /**
     * Forward geocoding. Network and stream failures propagate as IOException, while a non-OK or
     * malformed response yields an empty or partial list instead.
     */
    public List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
        return getFromLocationUsingGoogleHttpApi(locationName, maxResults);
    }

    private List<Address> getFromLocationUsingGoogleHttpApi(String locationName,
            int maxResults) throws MalformedURLException, IOException {
        String apiUrl = BASE_URL + "/maps/api/geocode/json?address=%s&sensor=false";
        // Encoding keeps spaces and reserved characters intact inside the query string; for
        // example "Main St" becomes "Main+St".
        String params = URLEncoder.encode(locationName);
        apiUrl = String.format(apiUrl, params);
        return getFromGoogleHttpGeocoder(apiUrl, maxResults);
    }
    
    /**
     * Reverse geocoding, with the same failure behavior as getFromLocationName.
     */
    public List<Address> getFromLocation(double latitude, double longitude, int maxResults)
            throws IOException {
        return getFromLocationUsingGoogleHTTPAPI(latitude, longitude, maxResults);
    }
    
    private List<Address> getFromLocationUsingGoogleHTTPAPI(double latitude, double longitude,
            int maxResults) throws MalformedURLException, IOException {
        // Each %f prints six decimal places, so latitude 1.3 is sent as "1.300000".
        String apiUrl = BASE_URL + "/maps/api/geocode/json?latlng=%f,%f&sensor=true";
        // coordinates must use '.' as decimal separator regardless of the device locale
        apiUrl = String.format(Locale.US, apiUrl, latitude, longitude);
        return getFromGoogleHttpGeocoder(apiUrl, maxResults);
    }
    
    private List<Address> getFromGoogleHttpGeocoder(String apiUrl, int maxResults) 
            throws MalformedURLException, IOException {
        Locale locale = Locale.getDefault();
        // Language and region come from the device default locale, so results are localized to it.
        // For example, en_US adds "&language=en&region=US". The same locale is given to every
        // Address built below.
        apiUrl = String.format("%s&language=%s&region=%s", apiUrl, locale.getLanguage(), locale.getCountry());
        
        // The stream is opened before the try, so the finally block closes it only after opening
        // succeeded; is2s produces the text that is parsed below.
        InputStream in = new URL(apiUrl).openStream();
        String jsonresult;
        try {
            jsonresult = StringUtils.is2s(in);
        } finally {
            in.close();
        }
        
        Log.d(LOG_TAG, String.format("got json from: %s", apiUrl));
        
        ArrayList<Address> addresses = new ArrayList<Address>();
        
        try {
            JSONObject json = new JSONObject(jsonresult);
            // A missing "status" key throws JSONException, which the catch below turns into an
            // empty result.
            Object status = json.get("status");
            
            Log.d(LOG_TAG, String.format("json result status: %s", status));
            
            // Any status other than "OK" returns the still-empty list, so callers cannot tell "no
            // match" from a service-side refusal.
            if (!"OK".equals(status)) return addresses;
            
            JSONArray results = json.getJSONArray("results");
            // With 8 results and maxResults 5, only the first five are converted; a maxResults of
            // 0 or less converts none.
            for (int i = 0, l = Math.min(results.length(), maxResults); i < l; i++){
                JSONObject r = results.getJSONObject(i);
                
                JSONObject geometry = r.getJSONObject("geometry");
                JSONObject location = geometry.getJSONObject("location");
                
                double lat = location.getDouble("lat");
                double lon = location.getDouble("lng");
                
                String streetLine = r.getString("formatted_address");
                                
                JSONArray adComps = r.getJSONArray("address_components");
                
                Address ad = new Address(locale);
                ad.setAddressLine(0, streetLine);
                
                // Each field comes from the first component carrying that type; a component type
                // that is absent leaves the field null rather than failing.
                String adminArea = getShortName(findInResult(adComps, "administrative_area_level_1"));
                String countryCode = getShortName(findInResult(adComps, "country"));
                String countryName = getLongName(findInResult(adComps, "country"));
                String locality = getShortName(findInResult(adComps, "locality"));
                String postalCode = getShortName(findInResult(adComps, "postal_code"));
                String subAdminArea = getShortName(findInResult(adComps, "administrative_area_level_2"));
                String sublocality = getShortName(findInResult(adComps, "sublocality"));
                
                ad.setAdminArea(adminArea);
                ad.setCountryCode(countryCode);
                ad.setCountryName(countryName);
                ad.setLatitude(lat);
                ad.setLocality(locality);
                ad.setLongitude(lon);
                ad.setPostalCode(postalCode);
                ad.setSubAdminArea(subAdminArea);
                ad.setSubLocality(sublocality);
                
                addresses.add(ad);
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "json exception", e);
        }
        
        return addresses;
    }

    /**
     * A null component gives a null name, which lets absent component types pass straight through
     * to the Address setters.
     */
    private String getLongName(JSONObject adComp) throws JSONException {
        return adComp != null ? adComp.getString("long_name") : null;
    }
    
    private String getShortName(JSONObject adComp) throws JSONException {
        return adComp != null ? adComp.getString("short_name") : null;
    }
    
    /**
     * Linear scan for the first component whose "types" array contains type; for example, a
     * component typed ["locality", "political"] matches "locality". Returns null when no component
     * matches.
     */
    private JSONObject findInResult(JSONArray results, String type) throws JSONException {
        for (int i = 0, n = results.length(); i < n; i++){
            JSONObject comp = results.getJSONObject(i);
            JSONArray types = comp.getJSONArray("types");
            for (int x=0; x<types.length();x++) {
                if (type.equals(types.getString(x))) {
                    return comp;
                }
            }
        }
        return null;
    }

}
