/*
 * Stand-in for the "Trackbook" cloud service (api.service.example / api.gpx-cloud.example /
 * api.account-service.example in the app): a local HTTP server keeping
 * accounts, login tokens, tracks and waypoints in memory.
 *
 * Serves POST /public/<name> at the server root, so the app's base address is url()
 * (http://127.0.0.1:PORT): register and login take email/password; every other call must carry
 * "Authorization: Bearer <token from login>" and works on the data of that token's user:
 * get-all, update-track, update-waypoint (id -1 or unknown format = create, else update by id),
 * delete-track, delete-waypoint, update-purchase-token, delete-user. Replies are JSON; failures
 * have a status other than 200 and a "msg" the app shows.
 */
package standin.servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class TrackbookServer extends StandInServer {

    public static final int DEFAULT_PORT = 8081;

    /** Fields of a track the app uploads and reads back from get-all (all strings). */
    static final List<String> TRACK_FIELDS = List.of("name", "desc", "cmt", "src", "number", "type", "links",
            "controlPoints", "trackPoints", "trackPointsEle", "trackPointsTime", "trackPointsSpeed",
            "trackPointsCadence", "trackPointsHeartRate", "trackPointsPower", "trackPointsTemperature",
            "color", "routing", "pub");
    /** Fields of a waypoint the app uploads and reads back from get-all (all strings). */
    static final List<String> WAYPOINT_FIELDS = List.of("name", "desc", "cmt", "src", "type", "links",
            "point", "ele", "localTime", "icon");

    /** The app's own time format (Unit.dateTimeMillisToString), parsed back by Unit.parseDateTime. */
    private static final DateTimeFormatter UPDATED_AT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private static final class Account {
        int mId;
        String mEmail;
        byte[] mSalt;
        byte[] mPasswordHash;
        boolean mReceiveNewsletter;
        String mPurchaseToken = "";
    }

    private final SecureRandom mRandom = new SecureRandom();
    private final Map<String, Account> mAccounts = new HashMap<>();      // by lower-case email
    private final Map<String, Account> mTokens = new HashMap<>();        // login token -> account
    private final Map<Integer, JsonObject> mTracks = new TreeMap<>();    // by id
    private final Map<Integer, JsonObject> mWaypoints = new TreeMap<>(); // by id
    private int mNextUserId = 1;
    private int mNextTrackId = 1;
    private int mNextWaypointId = 1;

    private TrackbookServer(int port) throws IOException {
        super(port);
        handle("/public/", this::serve);
    }

    /** Starts the server on 127.0.0.1:port (0 = any free port). */
    public static TrackbookServer start(int port) throws IOException {
        TrackbookServer server = new TrackbookServer(port);
        server.begin();
        return server;
    }

    /** Test hook: the purchase token last posted by the account with this e-mail address ("" if none, null if no account). */
    public synchronized String purchaseToken(String email) {
        Account account = mAccounts.get(email.toLowerCase());
        return account == null ? null : account.mPurchaseToken;
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Trackbook stand-in: " + start(portArg(args, DEFAULT_PORT)).url());
    }

    private void serve(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/public/".length());
        if (!Arrays.asList("register", "login", "get-all", "update-track", "update-waypoint", "delete-track",
                "delete-waypoint", "update-purchase-token", "delete-user").contains(name)) {
            sendJson(exchange, 404, msg("Unknown endpoint /public/" + name + "."));
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            sendJson(exchange, 405, msg("Use POST."));
            return;
        }
        JsonObject body;
        try {
            // lenient: the app builds its bodies by string concatenation
            JsonElement element = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
            body = element.getAsJsonObject();
        } catch (RuntimeException e) {
            sendJson(exchange, 400, msg("The request body is not a JSON object."));
            return;
        }

        synchronized (this) {
            if (name.equals("register")) {
                register(exchange, body);
                return;
            }
            if (name.equals("login")) {
                login(exchange, body);
                return;
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            Account account = (authorization != null && authorization.startsWith("Bearer "))
                    ? mTokens.get(authorization.substring("Bearer ".length()).trim()) : null;
            if (account == null) {
                sendJson(exchange, 401, msg(authorization == null ? "Not logged in." : "Invalid or expired token, please log in again."));
                return;
            }
            switch (name) {
                case "get-all": getAll(exchange, account); break;
                case "update-track": update(exchange, account, body, mTracks, TRACK_FIELDS, "Track"); break;
                case "update-waypoint": update(exchange, account, body, mWaypoints, WAYPOINT_FIELDS, "Waypoint"); break;
                case "delete-track": delete(exchange, account, body, mTracks, "Track"); break;
                case "delete-waypoint": delete(exchange, account, body, mWaypoints, "Waypoint"); break;
                case "update-purchase-token":
                    account.mPurchaseToken = str(body, "googlePurchaseToken");
                    sendJson(exchange, 200, msg("Purchase token saved."));
                    break;
                default: // delete-user
                    mAccounts.remove(account.mEmail.toLowerCase());
                    mTokens.values().removeIf(a -> a == account);
                    mTracks.values().removeIf(t -> t.get("userId").getAsInt() == account.mId);
                    mWaypoints.values().removeIf(w -> w.get("userId").getAsInt() == account.mId);
                    sendJson(exchange, 200, msg("Account deleted."));
            }
        }
    }

    private void register(HttpExchange exchange, JsonObject body) throws IOException {
        String email = str(body, "email").trim();
        String password = str(body, "password");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            sendJson(exchange, 400, msg("Please enter a valid e-mail address."));
        } else if (password.length() < 6) {
            sendJson(exchange, 400, msg("The password must have at least 6 characters."));
        } else if (mAccounts.containsKey(email.toLowerCase())) {
            sendJson(exchange, 409, msg("An account with this e-mail address already exists."));
        } else {
            Account account = new Account();
            account.mId = mNextUserId++;
            account.mEmail = email;
            account.mSalt = new byte[16];
            mRandom.nextBytes(account.mSalt);
            account.mPasswordHash = hash(account.mSalt, password);
            account.mReceiveNewsletter = body.has("receiveNewsletter") && body.get("receiveNewsletter").getAsBoolean();
            mAccounts.put(email.toLowerCase(), account);
            sendJson(exchange, 200, msg("Your account has been created. You can log in now."));
        }
    }

    private void login(HttpExchange exchange, JsonObject body) throws IOException {
        Account account = mAccounts.get(str(body, "email").trim().toLowerCase());
        if (account == null || !MessageDigest.isEqual(account.mPasswordHash, hash(account.mSalt, str(body, "password")))) {
            sendJson(exchange, 401, msg("Wrong e-mail address or password."));
            return;
        }
        byte[] tokenBytes = new byte[24];
        mRandom.nextBytes(tokenBytes);
        String token = HexFormat.of().formatHex(tokenBytes);
        mTokens.put(token, account);
        JsonObject reply = msg("Logged in as " + account.mEmail + ".");
        reply.addProperty("token", token);
        reply.addProperty("subscriptionId", "");
        reply.addProperty("settings", "");
        sendJson(exchange, 200, reply);
    }

    private void getAll(HttpExchange exchange, Account account) throws IOException {
        JsonObject reply = new JsonObject();
        reply.add("tracks", ofUser(mTracks, account));
        reply.add("waypoints", ofUser(mWaypoints, account));
        sendJson(exchange, 200, reply);
    }

    private static JsonArray ofUser(Map<Integer, JsonObject> items, Account account) {
        JsonArray array = new JsonArray();
        for (JsonObject item : items.values()) {
            if (item.get("userId").getAsInt() == account.mId) {
                array.add(item.deepCopy());
            }
        }
        return array;
    }

    /** Creates (id -1 or absent) or updates (id of one of the user's items) a track or waypoint. */
    private void update(HttpExchange exchange, Account account, JsonObject body, Map<Integer, JsonObject> items,
                        List<String> fields, String kind) throws IOException {
        int id = id(body);
        JsonObject item;
        if (id < 0) {
            id = kind.equals("Track") ? mNextTrackId++ : mNextWaypointId++;
            item = new JsonObject();
            item.addProperty("id", id);
            item.addProperty("userId", account.mId);
            item.addProperty("uuid", UUID.randomUUID().toString());
            items.put(id, item);
        } else {
            item = items.get(id);
            if (item == null || item.get("userId").getAsInt() != account.mId) {
                sendJson(exchange, 404, msg(kind + " " + id + " does not exist."));
                return;
            }
        }
        item.addProperty("updatedAt", UPDATED_AT.format(Instant.now()));
        for (String field : fields) {
            if (body.has(field) || !item.has(field)) {
                item.addProperty(field, str(body, field));
            }
        }
        JsonObject reply = msg(kind + " saved.");
        reply.addProperty("id", id);
        sendJson(exchange, 200, reply);
    }

    private void delete(HttpExchange exchange, Account account, JsonObject body, Map<Integer, JsonObject> items,
                        String kind) throws IOException {
        int id = id(body);
        JsonObject item = items.get(id);
        if (item == null || item.get("userId").getAsInt() != account.mId) {
            sendJson(exchange, 404, msg(kind + " " + id + " does not exist."));
            return;
        }
        items.remove(id);
        sendJson(exchange, 200, msg(kind + " deleted."));
    }

    /** The "id" field (sent by the app as a string); -1 when absent or not a number. */
    private static int id(JsonObject body) {
        try {
            return Integer.parseInt(str(body, "id").trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String str(JsonObject body, String field) {
        JsonElement value = body.get(field);
        return (value == null || value.isJsonNull()) ? "" : value.getAsString();
    }

    private static JsonObject msg(String text) {
        JsonObject reply = new JsonObject();
        reply.addProperty("msg", text);
        return reply;
    }

    private static byte[] hash(byte[] salt, String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            return digest.digest(password.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
