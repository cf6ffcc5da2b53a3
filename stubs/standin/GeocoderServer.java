// Stand-in for Google's geocoding web service (/maps/api/geocode/json) that IKAGeocoder queries:
// address= lookups and latlng= reverse lookups over the small gazetteer in data/places.tsv.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class GeocoderServer extends StandInServer {
    private final List<Place> places = new ArrayList<>();

    public GeocoderServer() {
        super("");
        for (String[] r : rows("places.tsv")) {
            places.add(new Place(r));
        }
    }

    @Override
    Reply serve(String method, String path, Map<String, String> p, String contentType, byte[] body) {
        // No API key is checked here, whereas Google's geocoding service answers REQUEST_DENIED
        // without a valid key.
        if (!"GET".equals(method) || !"/maps/api/geocode/json".equals(path)) {
            throw new Failure(404, "unknown path " + path);
        }
        List<Object> results = new ArrayList<>();
        if (p.containsKey("address")) {
            address(p.get("address"), results);
        } else if (p.containsKey("latlng")) {
            String[] ll = p.get("latlng").split(",");
            try {
                double lat = Double.parseDouble(ll[0].trim());
                double lng = Double.parseDouble(ll[1].trim());
                // Like Google over open sea: a point 100 km or more from every known place gets no name.
                Place nearest = null;
                double nearestKm = 100;
                for (Place place : places) {
                    double d = km(lat, lng, place.lat, place.lng);
                    if (d < nearestKm) {
                        nearest = place;
                        nearestKm = d;
                    }
                }
                // Like Google, the answer is named after the place but located at the point asked.
                if (nearest != null) {
                    results.add(nearest.toJson(null, lat, lng));
                }
            } catch (RuntimeException e) {
                return Reply.json(200, obj("status", "INVALID_REQUEST", "results", results));
            }
        } else {
            return Reply.json(200, obj("status", "INVALID_REQUEST", "results", results));
        }
        return Reply.json(200, obj("status", results.isEmpty() ? "ZERO_RESULTS" : "OK", "results", results));
    }

    /**
     * Places whose name or postal code is the whole query or one of its comma-separated parts; parts
     * naming a region or country keep only the places in it (when any are). The first part that
     * names nothing is taken as the street.
     */
    private void address(String query, List<Object> results) {
        List<String> parts = new ArrayList<>();
        for (String part : query.split(",")) {
            if (!part.trim().isEmpty()) {
                parts.add(part.trim());
            }
        }
        List<String> keys = new ArrayList<>(parts);
        keys.add(query.trim());
        Set<Place> found = new LinkedHashSet<>();
        Set<String> named = new HashSet<>();
        for (Place place : places) {
            for (String key : keys) {
                // Only whole names or postal codes match, ignoring case and spaces, unlike
                // Google's geocoding service, which also finds partial and misspelled addresses.
                if (key.equalsIgnoreCase(place.name) || key.replace(" ", "").equalsIgnoreCase(place.postal.replace(" ", ""))) {
                    found.add(place);
                    named.add(key);
                }
            }
        }
        for (String part : parts) {
            List<Place> agree = new ArrayList<>();
            boolean isArea = false;
            for (Place place : places) {
                isArea |= place.inArea(part);
            }
            if (!isArea) {
                continue;
            }
            named.add(part);
            for (Place place : found) {
                if (place.inArea(part)) {
                    agree.add(place);
                }
            }
            if (!agree.isEmpty()) {
                found.retainAll(agree);
            }
        }
        String street = null;
        for (String part : parts) {
            if (parts.size() > 1 && street == null && !named.contains(part)) {
                street = part;
            }
        }
        for (Place place : found) {
            results.add(place.toJson(street, place.lat, place.lng));
        }
    }

    private static final class Place {
        final String name, region, regionCode, country, countryCode, postal;
        final double lat, lng;

        /** A row: place, region, region code, country, country code, postal code, lat, lng. */
        Place(String[] r) {
            name = r[0];
            region = r[1];
            regionCode = r[2];
            country = r[3];
            countryCode = r[4];
            postal = r[5];
            lat = Double.parseDouble(r[6]);
            lng = Double.parseDouble(r[7]);
        }

        boolean inArea(String area) {
            for (String s : Arrays.asList(region, regionCode, country, countryCode)) {
                if (s.equalsIgnoreCase(area)) {
                    return true;
                }
            }
            return false;
        }

        Json toJson(String street, double atLat, double atLng) {
            String formatted = String.format(Locale.US, "%s, %s %s, %s", name, regionCode, postal, country);
            return obj("formatted_address", street == null ? formatted : street + ", " + formatted,
                    "geometry", obj("location", obj("lat", atLat, "lng", atLng)),
                    "address_components", Arrays.asList(
                            obj("long_name", name, "short_name", name, "types", Arrays.asList("locality", "political")),
                            obj("long_name", region, "short_name", regionCode,
                                    "types", Arrays.asList("administrative_area_level_1", "political")),
                            obj("long_name", country, "short_name", countryCode, "types", Arrays.asList("country", "political")),
                            obj("long_name", postal, "short_name", postal, "types", Arrays.asList("postal_code"))));
        }
    }
}
