/*
 * Stand-in for the online elevation service (AddTrackElevationTask.DEFAULT_SERVICE_URL,
 * https://api.elevation.example/api/v1/lookup, an Open-Elevation style lookup API): a local HTTP
 * server answering
 *   GET /api/v1/lookup?locations=lat,lng|lat,lng|...
 * with {"results":[{"latitude":..,"longitude":..,"elevation":..}, ...]}, one result per location in
 * order. Elevations are bilinearly interpolated from elevation-grid.txt shipped in
 * stubs/servers/resources/standin/servers (a coarse synthetic grid); points outside it get 0.
 * The app's service address (AddTrackElevationTask.sServiceUrl) is url() + "/api/v1/lookup".
 */
package standin.servers;

import com.sun.net.httpserver.HttpExchange;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ElevationServer extends StandInServer {

    public static final int DEFAULT_PORT = 8083;
    public static final String LOOKUP_PATH = "/api/v1/lookup";

    private double mLat0, mLon0, mStep;
    private int mRows, mCols;
    private int[][] mGrid; // [row = latitude index][column = longitude index]

    private ElevationServer(int port) throws IOException {
        super(port);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(resource("elevation-grid.txt"), StandardCharsets.UTF_8))) {
            int row = -1;
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.isBlank() || line.startsWith("#")) {
                    continue;
                }
                String[] values = line.trim().split("\\s+");
                if (row < 0) {
                    mLat0 = Double.parseDouble(values[0]);
                    mLon0 = Double.parseDouble(values[1]);
                    mStep = Double.parseDouble(values[2]);
                    mRows = Integer.parseInt(values[3]);
                    mCols = Integer.parseInt(values[4]);
                    mGrid = new int[mRows][mCols];
                } else {
                    for (int col = 0; col < mCols; col++) {
                        mGrid[row][col] = Integer.parseInt(values[col]);
                    }
                }
                row++;
            }
            if (row != mRows) {
                throw new IOException("elevation-grid.txt: expected " + mRows + " rows, found " + row);
            }
        }
        handle(LOOKUP_PATH, this::lookup);
    }

    /** Starts the server on 127.0.0.1:port (0 = any free port). */
    public static ElevationServer start(int port) throws IOException {
        ElevationServer server = new ElevationServer(port);
        server.begin();
        return server;
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Elevation stand-in: " + start(portArg(args, DEFAULT_PORT)).url() + LOOKUP_PATH);
    }

    private void lookup(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals(LOOKUP_PATH)) {
            sendJson(exchange, 404, Map.of("error", "unknown path"));
            return;
        }
        // Only the query string is read and the method is not checked, so a POST with a JSON
        // locations body, which Open-Elevation accepts, finds no locations here: the empty string
        // splits into one empty item, parsing it fails and the reply is 400. A GET without
        // locations gets the same 400.
        String locations = query(exchange).getOrDefault("locations", "");
        List<Object> results = new ArrayList<>();
        for (String location : locations.split("\\|")) {
            String[] latLng = location.split(",");
            double lat, lng;
            try {
                lat = Double.parseDouble(latLng[0].trim());
                lng = Double.parseDouble(latLng[1].trim());
            } catch (RuntimeException e) {
                sendJson(exchange, 400, Map.of("error", "Invalid location '" + location + "', expected lat,lng separated by |"));
                return;
            }
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("latitude", lat);
            result.put("longitude", lng);
            result.put("elevation", Math.round(elevation(lat, lng) * 10) / 10.0);
            results.add(result);
        }
        sendJson(exchange, 200, Map.of("results", results));
    }

    /** Bilinear interpolation between the four grid values around the point; 0 outside the grid. */
    double elevation(double lat, double lng) {
        double r = (lat - mLat0) / mStep, c = (lng - mLon0) / mStep;
        if (!(r >= 0 && r <= mRows - 1 && c >= 0 && c <= mCols - 1)) {
            return 0;
        }
        int r0 = Math.min((int) r, mRows - 2), c0 = Math.min((int) c, mCols - 2);
        double fr = r - r0, fc = c - c0;
        return mGrid[r0][c0] * (1 - fr) * (1 - fc) + mGrid[r0][c0 + 1] * (1 - fr) * fc
                + mGrid[r0 + 1][c0] * fr * (1 - fc) + mGrid[r0 + 1][c0 + 1] * fr * fc;
    }
}
