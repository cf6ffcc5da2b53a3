/*
 * Wraps IKAGeocoder so that results come back as MyLocation objects. reverseGeocode turns
 * coordinates or a Location fix into at most one MyLocation. geocode turns a place name into up to
 * five, dropping entries without a country code and filling the admin areas of bare Singapore
 * results. There is also a static distance helper and an XML-based forward lookup parsed by the
 * nested SAX ZipCodeHandler. Each instance owns one IKAGeocoder, created in the constructor.
 */
package com.jalvetix.bespoke.base.location;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class LocationHelper {
    public static final String LOG_TAG = LocationHelper.class.getSimpleName();

    private static final String YAHOO_API_ID = 
            "YOUR_YAHOO_APP_ID";
    private IKAGeocoder mGeocoder;
    private Context mContext;

    /**
     * Returns meters from Location.distanceTo; the provider strings only satisfy the Location
     * constructor.
     */
    public static float getDistanceBetween(double lat1, double lng1, double lat2, double lng2) {
        Location l1 = new Location("mock1");
        l1.setLatitude(lat1);
        l1.setLongitude(lng1);
        Location l2 = new Location("mock2");
        l2.setLatitude(lat2);
        l2.setLongitude(lng2);
        return l1.distanceTo(l2);
    }
    
    /**
     * A null fix gives null. Otherwise the result is never null: when the geocoder finds nothing,
     * a MyLocation built from the raw fix is returned. Accuracy and provider are copied onto a
     * geocoded result because an Address carries neither.
     */
    public MyLocation reverseGeocode(Location loc) throws IOException {
        MyLocation myloc;
        if (loc == null) {
            myloc = null;
        }
        else {
            double latitude = loc.getLatitude();
            double longitude = loc.getLongitude();

            myloc = reverseGeocode(latitude, longitude);
            if (myloc != null) {
                myloc.setAccuracy(loc.getAccuracy());
                myloc.setLocationProvider(loc.getProvider());
            } else {
                myloc = new MyLocation(loc);    
            }
        }

        return myloc;
    }
    
    public MyLocation reverseGeocode(double latitude, double longitude)
            throws IOException {
        List<Address> addresses;
        // Requests a single result. An empty list maps to null, and an IOException propagates to
        // the caller.
        addresses = mGeocoder.getFromLocation(latitude, longitude, 1);

        MyLocation currLoc = null;
        if (addresses.size() > 0) {
            Address ad = addresses.get(0);
            currLoc = new MyLocation(ad);
        }
        return currLoc;
    }

    public List<MyLocation> geocodePostalCode(String postalCode) throws IOException, SAXException {
        return geocode(postalCode);
    }
  
    public List<MyLocation> geocode(String locationName) throws IOException,
            SAXException {
        // A null, empty or whitespace-only name returns an immutable empty list without any
        // request.
        if (locationName == null || locationName.trim().length()==0) {
            return Collections.emptyList();
        }
        
        ArrayList<MyLocation> result = new ArrayList<MyLocation>();
        List<Address> addresses = mGeocoder.getFromLocationName(locationName, 5);
        for (Address ad : addresses) {
            // Entries that are null or lack a country code are skipped, so fewer than five results
            // can come back.
            if (ad==null || ad.getCountryCode()==null) {
                continue;
            }
            
            MyLocation ml = new MyLocation(ad);
            result.add(ml);
            // A result with country code SG and none of admin area, sub-admin area, locality or
            // postal code gets "Singapore" written into both admin fields of its Address.
            if (ml.getCountryCode().equals("SG")) {
                if (ml.getAdminArea()==null && ml.getSubAdminArea()==null 
                        && ml.getLocality()==null && ml.getPostalCode()==null) {
                    ml.getAddress().setSubAdminArea("Singapore");
                    ml.getAddress().setAdminArea("Singapore");
                }
            }
        }
        return result;
    }

    public LocationHelper(Context context) {
        mContext = context;
        mGeocoder = new IKAGeocoder(mContext);
    }
    
    /**
     * The app id and URL-encoded name go into the query, and the XML reply is SAX-parsed with the
     * first tag set. Returns null when no country code was found, or when the latitude or
     * longitude text is not a number, since NumberFormatException is swallowed.
     */
    private MyLocation geocodeUsingYahoo(String locationName) throws IOException, SAXException {
        
        String url = "http://local.yahooapis.com/MapsService/V1/geocode?appid=%s&location=%s";
        url = String.format(url, YAHOO_API_ID, URLEncoder.encode(locationName));
        
        MyLocation result = null;
        
        URL u = new URL(url);
        
        InputStream is = u.openStream();

        ZipCodeHandler handler = new ZipCodeHandler("yahoo");
        Xml.parse(is, Xml.Encoding.UTF_8, handler);

        String countryCode = handler.countryCode;

        if (countryCode != null) {
            double lat;
            double lng;
            try {
                lat = Double.parseDouble(handler.lat);
                lng = Double.parseDouble(handler.lng);

                Address ad = new Address(Locale.getDefault());
                ad.setPostalCode(handler.nearestZipCode);
                ad.setLatitude(lat);
                ad.setLongitude(lng);
                ad.setLocality(null);
                ad.setSubAdminArea(handler.city);
                ad.setAdminArea(handler.province);
                ad.setCountryCode(handler.countryCode);
                result = new MyLocation(ad);
            } catch (NumberFormatException e) {
            }
        } 
        return result;
    }

    /**
     * Each field pairs two tag names: column 0 for the default response format, and column 1
     * chosen by the "geonames" service.
     */
    static class ZipCodeHandler extends DefaultHandler {

        String nearestZipCode, lat, lng, countryCode;
        public String province;
        public String city; 
        StringBuffer text = new StringBuffer();
        String[] tag_zip = new String[] { "Zip", "postalcode" };
        String[] tag_country = new String[] { "Country", "countryCode" };
        String[] tag_lat = new String[] { "Latitude", "lat" };
        String[] tag_lng = new String[] { "Longitude", "lng" };
        String[] tag_city = new String[] { "City", "city" };
        String[] tag_province = new String[] { "State", "state" };
        private int index;

        /**
         * Only "geonames" selects column 1; any other value, including "yahoo", selects column 0.
         */
        public ZipCodeHandler(String service) {
            if ("geonames".equals(service)) {
                index = 1;
            } else {
                index = 0;
            }
        }

        @Override
        public void characters(char[] chars, int start, int length)
                throws SAXException {
            // SAX may split one element's text across several calls, so chunks accumulate until
            // endElement.
            text.append(chars, start, length);
        }

        @Override
        public void endElement(String uri, String localname, String qname)
                throws SAXException {
            // Each field keeps only its first value, guarded by the null checks, so repeated
            // elements do not overwrite it.
            int idx = index;
            if (tag_zip[idx].equals(localname) && nearestZipCode == null) {
                nearestZipCode = text.toString().trim();
            } else if (tag_country[idx].equals(localname)
                    && countryCode == null) {
                countryCode = text.toString().trim();
            } else if (tag_lat[idx].equals(localname) && lat == null) {
                lat = text.toString().trim();
            } else if (tag_lng[idx].equals(localname) && lng == null) {
                lng = text.toString().trim();
            } else if (tag_city[idx].equals(localname) && city == null) {
                city = text.toString().trim();
            } else if (tag_province[idx].equals(localname) && province == null) {
                province = text.toString().trim();
            }
            // The buffer is reset after every end tag, matched or not, so one element's text never
            // carries into the next.
            text.setLength(0);
        }
    }
}
