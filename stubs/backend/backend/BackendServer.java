/*
 * A STAND-IN for the app's backend (http://backend.example/api/... and /profile/...), which cannot
 * be had: a small HTTP server (the JDK's com.sun.net.httpserver, Gson for JSON) holding users,
 * buzzes and place buzzes in memory. It is test-side code, never part of the app. Tests and the
 * start run it in-process on a free loopback port; on its own: java backend.BackendServer PORT.
 * The app reaches it with no code change through the JVM proxy settings (pointAppAtIt): its
 * requests arrive with the path /api/<Name> and the Host backend.example.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The backend stand-in: answers the app's form POSTs with the JSON keys the app reads (spelt as
 * the app spells them). Phone numbers are kept and compared as digits with no "+".
 */
public class BackendServer {

    /** A registered user. */
    public static class User {
        public int userid;
        public String name, email = "", contactno, countrycode, password, profileimage = "";
    }

    /** What a buzz and a place buzz share: who to whom, and the place. */
    public static class Place {
        public String fromNumber, toNumber;
        public String GivenPlaceName, placeName, placeAddress, latitiude, longitude;
    }

    /** A buzz sent: it waits for the recipient's Received poll unless it went by SMS. */
    public static class Buzz extends Place {
        public int BuzzId;
        public String sendTime, reachTime, receivedTime;
        public boolean isLocationBuzz, delivered, bySms;
    }

    /** A place buzz set by its owner (fromNumber), sent when the owner reaches the place. */
    public static class PlaceBuzz extends Place {
        public int BuzzerId;
        public String setTime, repeatDays, lastSendTime;
        public boolean isRepeat;
    }

    /** A request: the endpoint name and its form parameters. */
    public static class Call {
        public String name;
        public Map<String, String> params;
    }

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final HttpServer http;
    private final List<User> users = new ArrayList<>();
    private final List<Buzz> buzzes = new ArrayList<>();
    private final List<PlaceBuzz> placeBuzzes = new ArrayList<>();
    private final Map<String, byte[]> pictures = new HashMap<>();
    private final Map<String, String[]> nextAnswers = new HashMap<>();
    private int lastUserId = 0, lastBuzzId = 0;

    private BackendServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/api/", this::api);
        http.createContext("/profile/", this::picture);
        http.start();
    }

    /** Starts a server on a free loopback port. */
    public static BackendServer start() {
        return start(0);
    }

    public static BackendServer start(int port) {
        try {
            return new BackendServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) {
        BackendServer server = start(Integer.parseInt(args[0]));
        System.out.println("Backend stand-in on 127.0.0.1:" + server.port());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Sends this JVM's plain HTTP requests (the app's) to this server. */
    public BackendServer pointAppAtIt() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
        return this;
    }

    // ---- seeding and inspecting, for tests and the start

    public synchronized User addUser(String name, String contactno, String countrycode, String password) {
        User u = new User();
        u.userid = ++lastUserId;
        u.name = name;
        u.contactno = digits(contactno);
        u.countrycode = countrycode;
        u.password = password;
        users.add(u);
        return u;
    }

    /** A one-time place buzz with no time window that fromNumber set for toNumber, still waiting. */
    public synchronized PlaceBuzz addPlaceBuzz(String fromNumber, String toNumber, String givenPlaceName,
                                               String placeName, double latitude, double longitude) {
        PlaceBuzz pb = new PlaceBuzz();
        pb.BuzzerId = ++lastBuzzId;
        pb.fromNumber = digits(fromNumber);
        pb.toNumber = digits(toNumber);
        pb.GivenPlaceName = givenPlaceName;
        pb.placeName = placeName;
        pb.placeAddress = "";
        pb.latitiude = String.valueOf(latitude);
        pb.longitude = String.valueOf(longitude);
        pb.repeatDays = "";
        pb.setTime = pb.lastSendTime = "2024-05-01 09:00:00";
        placeBuzzes.add(pb);
        return pb;
    }

    public synchronized List<User> users() {
        return new ArrayList<>(users);
    }

    public synchronized List<Buzz> buzzes() {
        return new ArrayList<>(buzzes);
    }

    public synchronized List<PlaceBuzz> placeBuzzes() {
        return new ArrayList<>(placeBuzzes);
    }

    /** The next call to endpoint gets this status and body instead of its answer, as a failing server gives. */
    public synchronized void answerNext(String endpoint, int status, String body) {
        nextAnswers.put(endpoint, new String[] {String.valueOf(status), body});
    }

    // ---- HTTP

    private void api(HttpExchange ex) throws IOException {
        Call call = new Call();
        call.name = ex.getRequestURI().getPath().substring("/api/".length());
        call.params = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Object answer;
        String[] given;
        synchronized (this) {
            given = nextAnswers.remove(call.name);
        }
        if (given != null) {
            send(ex, Integer.parseInt(given[0]), "text/plain", given[1]);
            return;
        }
        try {
            synchronized (this) {
                answer = answer(call.name, call.params);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e));
            return;
        }
        if (answer == null) {
            send(ex, 404, "text/plain", "No endpoint " + call.name);
        } else if (answer instanceof String) {
            send(ex, 200, "text/plain", (String) answer);
        } else {
            send(ex, 200, "application/json", gson.toJson(answer));
        }
    }

    private void picture(HttpExchange ex) throws IOException {
        byte[] data;
        synchronized (this) {
            data = pictures.get(ex.getRequestURI().getPath().substring("/profile/".length()));
        }
        if (data == null) {
            send(ex, 404, "text/plain", "No picture");
        } else {
            send(ex, 200, "application/octet-stream", data);
        }
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        send(ex, code, null, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private static Map<String, String> form(String body) {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    // ---- endpoints: a Map becomes JSON, a String is sent as it is, null is a 404

    private Object answer(String name, Map<String, String> p) {
        switch (name) {
            case "Register": return register(p);
            case "login": return login(p);
            case "Profile": return profile(p);
            case "Fileupload": return fileUpload(p);
            case "Received": return received(p);
            case "SendBuzzerVC6":
            case "SendLocationBuzzVC6": return sendBuzz(p, false);
            case "SendOfflineBuzz":
            case "SendLocationBuzzOffline": return sendBuzz(p, true);
            case "ContactSync": return contactSync(p);
            case "HistorySync": return historySync(p);
            case "PersonAllHistoryVC6": return personHistory(p);
            case "SaveLocationBuzzVC6": return saveLocationBuzz(p);
            case "LocationBuzzQueue": return locationBuzzQueue(p);
            case "DeleteLocationBuzz": return deleteLocationBuzz(p);
            default: return null;
        }
    }

    private Object register(Map<String, String> p) {
        for (String key : new String[]{"name", "email", "contactno", "countrycode", "password"}) {
            if (p.get(key) == null || p.get(key).trim().isEmpty()) {
                return json("response", 0, "message", "Please enter the " + key + ".");
            }
        }
        if (userByNumber(p.get("contactno")) != null) {
            return json("response", 0, "message", "This number is already registered.");
        }
        User u = addUser(p.get("name"), p.get("contactno"), p.get("countrycode"), p.get("password"));
        u.email = p.get("email");
        return json("response", 1, "userid", u.userid);
    }

    private Object login(Map<String, String> p) {
        User u = userByNumber(p.get("contactno"));
        if (u == null || !u.password.equals(p.get("password"))) {
            return json("response", 0, "message", "Wrong number or password.");
        }
        return json("response", 1, "userid", u.userid, "name", u.name, "email", u.email,
                "contactno", u.contactno, "profileimage", u.profileimage, "countrycode", u.countrycode);
    }

    private Object profile(Map<String, String> p) {
        User u = userById(p.get("userid"));
        if (u == null) {
            return json("response", 0, "message", "No such user.");
        }
        u.name = p.get("name");
        u.email = p.get("email");
        if (p.get("profileimage") != null) {
            u.profileimage = p.get("profileimage");
        }
        return json("response", 1);
    }

    private Object fileUpload(Map<String, String> p) {
        User u = userById(p.get("userid"));
        if (u == null) {
            return json("response", 0, "message", "No such user.");
        }
        String file = "user" + u.userid + "_" + (pictures.size() + 1) + ".jpg";
        pictures.put(file, Base64.getMimeDecoder().decode(p.get("image")));
        u.profileimage = file;
        return json("response", 1, "profileimage", file);
    }

    /** The recipient's poll: hands over the oldest buzz waiting for that number, one per poll. */
    private Object received(Map<String, String> p) {
        String me = digits(p.get("myNumber"));
        for (Buzz b : buzzes) {
            if (!b.delivered && b.toNumber.equals(me)) {
                b.delivered = true;
                b.receivedTime = p.get("userReceivedTime");
                User from = userByNumber(b.fromNumber);
                return withPlace(json("response", 1, "BuzzId", b.BuzzId, "ReceivedUserId", id(from),
                        "ReceivedFrom", name(from, b.fromNumber), "ReceivedUserNumber", b.fromNumber,
                        "ReceivedUserImage", image(from), "isLocationBuzz", b.isLocationBuzz ? 1 : 0,
                        "buzzSendTime", b.sendTime), b);
            }
        }
        return json("response", 0);
    }

    /**
     * A direct or place buzz. To a number with no user it answers -1 (the app then sends an SMS);
     * the offline forms record a buzz the app delivered by SMS. A place buzz sent is no longer
     * waiting, or, when it repeats (IsCreateNewRowWithIsSentFalse), waits again under a new id.
     */
    private Object sendBuzz(Map<String, String> p, boolean bySms) {
        User to = userByNumber(p.get("toNumber"));
        if (to == null && !bySms) {
            return json("response", -1);
        }
        Buzz b = new Buzz();
        b.BuzzId = ++lastBuzzId;
        b.fromNumber = digits(p.get("fromNumber"));
        b.toNumber = digits(p.get("toNumber"));
        b.sendTime = p.get("userSendTime");
        b.reachTime = p.get("userReachTime");
        b.isLocationBuzz = "1".equals(p.get("isLocationBuzz"));
        b.GivenPlaceName = p.get("GivenPlaceName");
        b.placeName = p.get("placeName");
        b.placeAddress = p.get("placeAddress");
        b.latitiude = p.get("latitiude");
        b.longitude = p.get("longitude");
        b.delivered = bySms;
        b.bySms = bySms;
        buzzes.add(b);
        int sendBuzzId = b.BuzzId;
        PlaceBuzz pb = b.isLocationBuzz ? placeBuzz(p.get("BuzzerId")) : null;
        if (pb != null && "1".equals(p.get("IsCreateNewRowWithIsSentFalse"))) {
            pb.BuzzerId = ++lastBuzzId;
            pb.lastSendTime = p.get("lastSendTime");
            sendBuzzId = pb.BuzzerId;
        } else if (pb != null) {
            placeBuzzes.remove(pb);
        }
        return json("response", 1, "ToUserId", id(to), "ToContactProfileImage", image(to), "SendBuzzId", sendBuzzId);
    }

    /** Marks which of the phone's numbers are users; users first, then by name. */
    private Object contactSync(Map<String, String> p) {
        JsonObject detail = gson.fromJson(p.get("contactDetail"), JsonObject.class);
        List<Map<String, Object>> list = new ArrayList<>();
        for (JsonElement e : detail.getAsJsonArray("phoneContactList")) {
            JsonObject c = e.getAsJsonObject();
            User u = userByNumber(text(c, "ContactNumber"));
            list.add(json("UserId", c.get("UserId").getAsInt(), "ContactUserId", id(u),
                    "ContactName", text(c, "ContactName"), "ContactNumber", text(c, "ContactNumber"),
                    "ContactProfileImage", image(u), "HasInstalled", u != null));
        }
        list.sort(Comparator.comparing((Map<String, Object> c) -> !(Boolean) c.get("HasInstalled"))
                .thenComparing(c -> String.valueOf(c.get("ContactName")), String.CASE_INSENSITIVE_ORDER));
        return json("response", 1, "phoneContactList", list);
    }

    /** One row per person the user buzzed or was buzzed by, with the last buzz; newest first. */
    private Object historySync(Map<String, String> p) {
        User me = userById(p.get("userid"));
        String mine = me == null ? "" : me.contactno;
        Map<String, Buzz> last = new LinkedHashMap<>();
        for (Buzz b : buzzes) {
            if (b.fromNumber.equals(mine)) {
                last.put(b.toNumber, b);
            } else if (b.toNumber.equals(mine) && b.delivered) {
                last.put(b.fromNumber, b);
            }
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map.Entry<String, Buzz> e : last.entrySet()) {
            User u = userByNumber(e.getKey());
            rows.add(json("ContactUserid", id(u), "ContactName", name(u, e.getKey()), "ContactNumber", e.getKey(),
                    "ContactPhoto", image(u), "MessageTime", e.getValue().sendTime));
        }
        rows.sort(Comparator.comparing((Map<String, Object> r) -> String.valueOf(r.get("MessageTime"))).reversed());
        return json("response", 1, "RecentHistoryList", rows);
    }

    /** The buzzes between two numbers, and the place buzzes one set for the other; oldest first. */
    private Object personHistory(Map<String, String> p) {
        String mine = digits(p.get("fromNumber"));
        String theirs = digits(p.get("toNumber"));
        User them = userByNumber(theirs);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Buzz b : buzzes) {
            boolean sent = b.fromNumber.equals(mine) && b.toNumber.equals(theirs);
            if (sent || b.fromNumber.equals(theirs) && b.toNumber.equals(mine) && b.delivered) {
                rows.add(withPlace(json("IsSent", sent, "IsBuzzDelivered", b.delivered, "IsBuzzSent", true,
                        "IsLocationBuzz", b.isLocationBuzz, "MessageTime", b.sendTime, "BuzzerId", b.BuzzId,
                        "ContactUserid", b.bySms ? 0 : id(them), "ContactName", name(them, theirs),
                        "ContactNumber", theirs, "ContactPhoto", image(them), "SendTime", b.reachTime), b));
            }
        }
        for (PlaceBuzz pb : placeBuzzes) {
            if (pb.fromNumber.equals(mine) && pb.toNumber.equals(theirs)) {
                rows.add(withPlace(json("IsSent", true, "IsBuzzDelivered", false, "IsBuzzSent", false,
                        "IsLocationBuzz", true, "MessageTime", pb.setTime, "BuzzerId", pb.BuzzerId,
                        "ContactUserid", id(them), "ContactName", name(them, theirs), "ContactNumber", theirs,
                        "ContactPhoto", image(them), "SendTime", null), pb));
            }
        }
        rows.sort(Comparator.comparing(r -> String.valueOf(r.get("MessageTime"))));
        return json("response", 1, "RecentHistoryList", rows);
    }

    /** Stores one place buzz per recipient, replacing those named in buzzerIds (an edit). */
    private Object saveLocationBuzz(Map<String, String> p) {
        JsonObject all = gson.fromJson(p.get("locationBuzzes"), JsonObject.class);
        deletePlaceBuzzes(text(all, "buzzerIds"));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (JsonElement e : all.getAsJsonArray("buzzDetails")) {
            JsonObject d = e.getAsJsonObject();
            PlaceBuzz pb = new PlaceBuzz();
            pb.BuzzerId = ++lastBuzzId;
            pb.fromNumber = digits(text(d, "fromNumber"));
            pb.toNumber = digits(text(d, "toNumber"));
            pb.setTime = text(d, "userSendTime");
            pb.GivenPlaceName = text(d, "GivenPlaceName");
            pb.placeName = text(d, "placeName");
            pb.placeAddress = text(d, "placeAddress");
            pb.latitiude = text(d, "latitiude");
            pb.longitude = text(d, "longitude");
            pb.isRepeat = d.has("isRepeat") && d.get("isRepeat").getAsBoolean();
            pb.repeatDays = text(d, "repeatDays");
            pb.lastSendTime = text(d, "lastSendTime");
            placeBuzzes.add(pb);
            rows.add(placeRow(pb));
        }
        return json("response", 1, "buzzDetails", rows);
    }

    /** The place buzzes the user set that are still waiting. */
    private Object locationBuzzQueue(Map<String, String> p) {
        User me = userById(p.get("userid"));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (PlaceBuzz pb : placeBuzzes) {
            if (me != null && pb.fromNumber.equals(me.contactno)) {
                rows.add(placeRow(pb));
            }
        }
        return json("response", 1, "RecentHistoryList", rows);
    }

    /** Deletes the place buzzes of a comma-separated id list; the answer is a bare 1. */
    private Object deleteLocationBuzz(Map<String, String> p) {
        deletePlaceBuzzes(p.get("buzzerId"));
        return "1";
    }

    // ---- helpers

    private Map<String, Object> placeRow(PlaceBuzz pb) {
        User u = userByNumber(pb.toNumber);
        return withPlace(json("BuzzerId", pb.BuzzerId, "ContactUserid", id(u), "ContactName", name(u, pb.toNumber),
                "ContactNumber", pb.toNumber, "ContactPhoto", image(u), "isRepeat", pb.isRepeat,
                "repeatDays", pb.repeatDays, "lastSendTime", pb.lastSendTime), pb);
    }

    private static Map<String, Object> withPlace(Map<String, Object> row, Place place) {
        row.put("GivenPlaceName", place.GivenPlaceName);
        row.put("placeName", place.placeName);
        row.put("placeAddress", place.placeAddress);
        row.put("latitiude", place.latitiude);
        row.put("longitude", place.longitude);
        return row;
    }

    private void deletePlaceBuzzes(String ids) {
        if (ids != null) {
            for (String id : ids.split(",")) {
                placeBuzzes.remove(placeBuzz(id));
            }
        }
    }

    private PlaceBuzz placeBuzz(String id) {
        for (PlaceBuzz pb : placeBuzzes) {
            if (String.valueOf(pb.BuzzerId).equals(id.trim())) {
                return pb;
            }
        }
        return null;
    }

    private User userByNumber(String number) {
        String d = digits(number);
        for (User u : users) {
            if (u.contactno.equals(d)) {
                return u;
            }
        }
        return null;
    }

    private User userById(String id) {
        for (User u : users) {
            if (String.valueOf(u.userid).equals(id)) {
                return u;
            }
        }
        return null;
    }

    private static int id(User u) {
        return u == null ? 0 : u.userid;
    }

    private static String name(User u, String number) {
        return u == null ? number : u.name;
    }

    private static String image(User u) {
        return u == null ? "" : u.profileimage;
    }

    private static String digits(String number) {
        return number == null ? "" : number.replaceAll("\\D", "");
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static Map<String, Object> json(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
