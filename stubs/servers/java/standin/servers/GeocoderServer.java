/*
 * Stand-in for the Pelias geocoder (https://geocoding.example in the app's address search): a
 * local HTTP server answering the Pelias search API
 *   GET /v1/search?text=..&focus.point.lat=..&focus.point.lon=..[&size=..]
 * as pelias-android-sdk 1.2.0 (PeliasService.getSearch(text, lat, lon)) sends it, with a GeoJSON
 * FeatureCollection read by com.mapzen.pelias.gson.Result. The places come from places.csv shipped
 * in stubs/servers/resources/standin/servers; a place matches when its name or label contains the
 * query text (case and accents ignored); matches are ordered by distance from the focus point.
 * The app's base address (Retrofit baseUrl) is url() (http://127.0.0.1:PORT).
 */
package standin.servers;

import com.sun.net.httpserver.HttpExchange;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GeocoderServer extends StandInServer {

    public static final int DEFAULT_PORT = 8082;

    private static final class Place {
        String mName, mLabel, mLayer, mCountry;
        double mLat, mLon;
    }

    private final List<Place> mPlaces = new ArrayList<>();

    private GeocoderServer(int port) throws IOException {
        super(port);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(resource("places.csv"), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.isBlank() || line.startsWith("#")) {
                    continue;
                }
                String[] cols = line.split(";");
                Place place = new Place();
                place.mName = cols[0];
                place.mLabel = cols[1];
                place.mLayer = cols[2];
                place.mCountry = cols[3];
                place.mLat = Double.parseDouble(cols[4]);
                place.mLon = Double.parseDouble(cols[5]);
                mPlaces.add(place);
            }
        }
        handle("/v1/search", this::search);
    }

    /** Starts the server on 127.0.0.1:port (0 = any free port). */
    public static GeocoderServer start(int port) throws IOException {
        GeocoderServer server = new GeocoderServer(port);
        server.begin();
        return server;
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Geocoder stand-in: " + start(portArg(args, DEFAULT_PORT)).url());
    }

    private void search(HttpExchange exchange) throws IOException {
        Map<String, String> params = query(exchange);
        String text = params.getOrDefault("text", "").trim();
        Map<String, Object> reply = new LinkedHashMap<>();
        // The geocoding block holds only the version and the query text, and the reply has no
        // bbox. Pelias also reports attribution, engine, a timestamp, the parsed query and a
        // bounding box.
        reply.put("geocoding", Map.of("version", "0.2", "query", Map.of("text", text)));
        reply.put("type", "FeatureCollection");
        if (!exchange.getRequestURI().getPath().equals("/v1/search") || text.isEmpty()) {
            reply.put("geocoding", Map.of("version", "0.2", "errors", List.of(text.isEmpty()
                    ? "invalid param 'text': text length, must be >0" : "unknown path")));
            reply.put("features", List.of());
            sendJson(exchange, text.isEmpty() ? 400 : 404, reply);
            return;
        }
        boolean focus = params.containsKey("focus.point.lat") && params.containsKey("focus.point.lon");
        double lat, lon;
        int size;
        try {
            lat = focus ? Double.parseDouble(params.get("focus.point.lat")) : 0;
            lon = focus ? Double.parseDouble(params.get("focus.point.lon")) : 0;
            size = params.containsKey("size") ? Integer.parseInt(params.get("size")) : 10;
        } catch (NumberFormatException e) {
            reply.put("geocoding", Map.of("version", "0.2", "errors", List.of("invalid number: " + e.getMessage())));
            reply.put("features", List.of());
            sendJson(exchange, 400, reply);
            return;
        }

        String needle = fold(text);
        List<Place> matches = new ArrayList<>();
        for (Place place : mPlaces) {
            // A place matches when the folded query is a substring of its folded name or label, so
            // "sice" finds "Košice". Pelias instead matches analysed words and ranks results by
            // relevance.
            if (fold(place.mName).contains(needle) || fold(place.mLabel).contains(needle)) {
                matches.add(place);
            }
        }
        if (focus) {
            // Results are ordered only by distance, nearest first. Pelias uses focus.point just to
            // raise nearby text matches in the ranking. Without a focus point the order of
            // places.csv is kept.
            matches.sort(Comparator.comparingDouble(place -> distanceKm(lat, lon, place.mLat, place.mLon)));
        }

        List<Object> features = new ArrayList<>();
        for (Place place : matches.subList(0, Math.min(size, matches.size()))) {
            Map<String, Object> properties = new LinkedHashMap<>();
            properties.put("id", Integer.toString(mPlaces.indexOf(place) + 1));
            properties.put("gid", "standin:" + place.mLayer + ":" + (mPlaces.indexOf(place) + 1));
            properties.put("layer", place.mLayer);
            properties.put("name", place.mName);
            properties.put("country", place.mCountry);
            properties.put("label", place.mLabel);
            if (focus) {
                properties.put("distance", Math.round(distanceKm(lat, lon, place.mLat, place.mLon) * 1000) / 1000.0);
            }
            Map<String, Object> feature = new LinkedHashMap<>();
            feature.put("type", "Feature");
            feature.put("geometry", Map.of("type", "Point", "coordinates", List.of(place.mLon, place.mLat)));
            feature.put("properties", properties);
            features.add(feature);
        }
        reply.put("features", features);
        sendJson(exchange, 200, reply);
    }

    /** Lower case without accents, so "kosice" finds "Košice". */
    private static String fold(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    /** Great-circle distance (haversine, mean Earth radius). */
    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371.0 * 2 * Math.asin(Math.sqrt(a));
    }
}
