// Stand-in for the store-finder web service that WebApi calls under BASE_URL: stores near a point or
// matching a term, adding stores, ratings, photo uploads and ads. State is in memory, seeded from
// data/stores.tsv, data/ratings.tsv and data/ads.tsv.
package standin;

import java.util.ArrayList;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StoreFinderServer extends StandInServer {
    /** Radius of /stores/get. */
    static final double NEAR_KM = 50;
    /** Most stores /stores/get_closest answers. */
    static final int CLOSEST_MAX = 10;

    private final Map<String, Store> stores = new LinkedHashMap<>();
    /** Served files by path under the base URL, e.g. "/photos/s101_1.png". */
    private final Map<String, byte[]> files = new HashMap<>();
    private final List<String[]> ads = rows("ads.tsv");
    private int nextId;
    private int nextUpload = 1;

    public StoreFinderServer() {
        super("/webapi");
        for (String[] r : rows("stores.tsv")) {
            Store s = new Store(r[0], r[1], Double.parseDouble(r[11]), Double.parseDouble(r[12]));
            s.note = r[2];
            s.phone = r[3];
            s.url = r[4];
            s.unit = r[5];
            s.street = r[6];
            s.city = r[7];
            s.prov = r[8];
            s.country = r[9];
            s.postal = r[10];
            for (String photo : r[13].split(",")) {
                if (!photo.isEmpty()) {
                    files.put("/photos/" + photo, bytes("photos/" + photo));
                    s.images.add("/photos/" + photo);
                }
            }
            stores.put(s.id, s);
            nextId = Math.max(nextId, Integer.parseInt(s.id) + 1);
        }
        for (String[] r : rows("ratings.tsv")) {
            stores.get(r[0]).ratings.put(r[1], Double.parseDouble(r[2]));
        }
        for (String[] r : ads) {
            String landscape = r[0].replaceFirst("(\\.[^.]*)?$", "_L$1");
            files.put("/ads/" + r[0], bytes("ads/" + r[0]));
            files.put("/ads/" + landscape, bytes("ads/" + landscape));
        }
    }

    @Override
    synchronized Reply serve(String method, String path, Map<String, String> p, String contentType, byte[] body) {
        switch (method + " " + path) {
        case "GET /stores/get":
            return storeList(p, null, NEAR_KM, Integer.MAX_VALUE);
        case "GET /stores/get_closest":
            return storeList(p, null, Double.MAX_VALUE, CLOSEST_MAX);
        case "GET /stores/search":
            return storeList(p, required(p, "term").toLowerCase(Locale.ROOT), Double.MAX_VALUE, Integer.MAX_VALUE);
        case "POST /stores/add":
            return addStore(p);
        case "POST /stores/set_rating": {
            Store s = store(p);
            double rating = number(p, "rating");
            if (rating < 0 || rating > 5) {
                throw new Failure(400, "bad rating");
            }
            s.ratings.put(p.getOrDefault("device", ""), rating);
            return Reply.json(200, obj("success", true, "iphone_rating", s.average(), "num_iphone_ratings", s.ratings.size()));
        }
        case "POST /stores/clear_rating":
            store(p).ratings.remove(p.getOrDefault("device", ""));
            return Reply.json(200, obj("success", true));
        case "POST /stores/add_image":
            return addImage(store(p), contentType, body);
        case "GET /advertisements": {
            List<Object> list = new ArrayList<>();
            for (String[] r : ads) {
                list.add(obj("imageUri", getBaseUrl() + "/ads/" + r[0], "linkUri", r[1]));
            }
            return Reply.json(200, arr(list));
        }
        default:
            byte[] file = "GET".equals(method) ? files.get(path) : null;
            if (file == null) {
                throw new Failure(404, "unknown path " + path);
            }
            return new Reply(200, path.endsWith(".png") ? "image/png" : "image/jpeg", file);
        }
    }

    /** Stores within maxKm of (lat, long) whose name or note holds term (when not null), nearest first. */
    private Reply storeList(Map<String, String> p, String term, double maxKm, int max) {
        final double lat = number(p, "lat");
        final double lng = number(p, "long");
        String device = p.getOrDefault("device", "");
        List<Store> found = new ArrayList<>();
        for (Store s : stores.values()) {
            if (term == null || (s.name + "\n" + s.note).toLowerCase(Locale.ROOT).contains(term)) {
                if (km(lat, lng, s.lat, s.lng) <= maxKm) {
                    found.add(s);
                }
            }
        }
        found.sort(Comparator.comparingDouble(s -> km(lat, lng, s.lat, s.lng)));
        List<Object> list = new ArrayList<>();
        for (Store s : found.subList(0, Math.min(max, found.size()))) {
            List<String> images = new ArrayList<>();
            for (String image : s.images) {
                images.add(getBaseUrl() + image);
            }
            list.add(obj("company_id", s.id, "name", s.name, "url", s.url, "company_note", s.note,
                    "num_iphone_ratings", s.ratings.size(), "iphone_rating", s.average(),
                    "rating", s.ratings.getOrDefault(device, 0.0), "phone", s.phone,
                    "formatedDistance", String.format(Locale.US, "%.1f km", km(lat, lng, s.lat, s.lng)),
                    "images", images, "aptUnit", s.unit, "address1", s.street, "city", s.city,
                    "prov_stat", s.prov, "country", s.country, "post_zip", s.postal, "lat", s.lat, "lng", s.lng));
        }
        return Reply.json(200, arr(list));
    }

    private Reply addStore(Map<String, String> p) {
        Store s = new Store(String.valueOf(nextId), required(p, "name"), number(p, "lat"), number(p, "lng"));
        s.street = p.getOrDefault("address", "");
        s.city = p.getOrDefault("city", "");
        s.prov = p.getOrDefault("prov", "");
        s.country = p.getOrDefault("country", "");
        s.postal = p.getOrDefault("postal_code", "");
        s.unit = p.getOrDefault("unit", "");
        s.phone = p.getOrDefault("phone_number", "");
        s.url = p.getOrDefault("website", "");
        stores.put(s.id, s);
        nextId++;
        return Reply.json(200, obj("success", true, "company_id", s.id));
    }

    private Reply addImage(Store s, String contentType, byte[] body) {
        byte[] image = part(contentType, body, "uploaded");
        if (image == null) {
            throw new Failure(400, "no part named uploaded");
        }
        String path = "/photos/upload" + nextUpload++ + ".jpg";
        files.put(path, image);
        s.images.add(path);
        return Reply.json(200, obj("success", true, "url", getBaseUrl() + path));
    }

    /** The store named by the "store" parameter; 404 when unknown. */
    private Store store(Map<String, String> p) {
        Store s = stores.get(required(p, "store"));
        if (s == null) {
            throw new Failure(404, "unknown store " + p.get("store"));
        }
        return s;
    }

    /** The body of the multipart/form-data part with the given name, or null. */
    static byte[] part(String contentType, byte[] body, String name) {
        String type = contentType == null ? "" : contentType;
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data") || !m.find()) {
            throw new Failure(400, "not multipart/form-data");
        }
        // With CRLF in front of the body, every delimiter, the first included, is CRLF "--" boundary.
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        byte[] delimiter = ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        Pattern disposition = Pattern.compile("(?im)^content-disposition:.*\\bname=\"" + Pattern.quote(name) + "\"");
        int at = indexOf(data, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            int next = indexOf(data, delimiter, start);
            int headEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headEnd < 0 || headEnd > next) {
                return null;
            }
            String head = new String(data, start, headEnd - start, StandardCharsets.ISO_8859_1);
            if (disposition.matcher(head).find()) {
                return Arrays.copyOfRange(data, headEnd + 4, next);
            }
            at = next;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] target, int from) {
        outer:
        for (int i = from; i <= data.length - target.length; i++) {
            for (int j = 0; j < target.length; j++) {
                if (data[i + j] != target[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static final class Store {
        final String id;
        final String name;
        final double lat;
        final double lng;
        String note = "", phone = "", url = "", unit = "", street = "", city = "", prov = "", country = "", postal = "";
        /** Paths of the store's photos under the base URL. */
        final List<String> images = new ArrayList<>();
        /** Rating by device. */
        final Map<String, Double> ratings = new LinkedHashMap<>();

        Store(String id, String name, double lat, double lng) {
            this.id = id;
            this.name = name;
            this.lat = lat;
            this.lng = lng;
        }

        /** Average of all devices' ratings to two decimals, 0 when none. */
        double average() {
            double sum = 0;
            for (double r : ratings.values()) {
                sum += r;
            }
            return ratings.isEmpty() ? 0 : Math.round(sum / ratings.size() * 100) / 100.0;
        }
    }
}
