/*
 * Stands in for the app's outside servers, all answered by one JDK HTTP server on 127.0.0.1:
 * - the bike-rental backend, a LoopBack 3 REST server under /api/ (collections kept in memory, loaded from a seed JSON
 *   file; ?filter= with where/include/order/limit, findOne, /{id}, update?where, PATCH, upsertWithWhere, and the
 *   remote methods the app calls), written from what the app's callers send and read;
 * - the SMS gateway (/vendorsms/pushsms.aspx), the GPS device command server (/device_command_result.php)
 *   and the web PHP page /Whee/api/forceLogout.php, which record what they are asked.
 * String equality in a where ignores case, as MySQL's default collation behind such a server does.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

public class StubServer {
    /**
     * Each request to the SMS, GPS and forced-logout paths is appended here. Handler threads add
     * while the test thread reads, hence CopyOnWriteArrayList.
     */
    public final List<String> sms = new CopyOnWriteArrayList<>();
    public final List<String> gps = new CopyOnWriteArrayList<>();
    public final List<String> forcedLogouts = new CopyOnWriteArrayList<>();
    /** Milliseconds each answer waits, as on a slow network. */
    public volatile int delay;

    /**
     * Collections by name, in seed order. route and all() touch this map only while holding its
     * lock; each list is a CopyOnWriteArrayList, so tests may iterate rows without the lock.
     */
    private final Map<String, List<JSONObject>> data = new LinkedHashMap<>();
    /**
     * Null until start or bind; stop() skips the stop call while it is null.
     */
    private HttpServer server;

    // Property types the backend's model files declare where no seed row shows them (custs start empty)
    private static final Map<String, String> TYPES = new HashMap<>();
    static {
        TYPES.put("otpVerified", "boolean");
        TYPES.put("logoutotpVerified", "boolean");
        TYPES.put("forgototpVerified", "boolean");
        TYPES.put("deviceId", "string");
    }
    // belongsTo relations whose model is not the relation name plus "s"
    private static final Map<String, String> TARGETS = new HashMap<>();
    static {
        TARGETS.put("pickupstand", "bikestands");
        TARGETS.put("dropstand", "bikestands");
    }

    /** A LoopBack error answer. */
    private static class Fail extends RuntimeException {
        /**
         * The HTTP status, and LoopBack's error code string; handle turns both into the error
         * body.
         */
        final int status;
        final String code;

        Fail(int status, String message, String code) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    public StubServer(String seedPath) {
        try {
            JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8));
            for (Iterator<String> it = seed.keys(); it.hasNext(); ) {
                String coll = it.next();
                JSONArray rows = seed.getJSONArray(coll);
                // all() creates the list even for a seed key whose array is empty, which matters
                // because route answers 404 for any collection that was never created.
                List<JSONObject> live = all(coll);
                for (int i = 0; i < rows.length(); i++) live.add(relativeDates(rows.getJSONObject(i)));
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot load seed " + seedPath, e);
        }
    }

    /** Seed values "$daysAgo:N" become the ISO time N days before now. */
    private static JSONObject relativeDates(JSONObject row) throws JSONException {
        for (Iterator<String> it = row.keys(); it.hasNext(); ) {
            String k = it.next();
            // optString gives "" for a missing key and the text of numbers, so only string values
            // with the prefix change.
            String v = row.optString(k);
            if (v.startsWith("$daysAgo:")) {
                // 9 is the length of "$daysAgo:". For "$daysAgo:2" this subtracts 2 × 86400000 ms
                // from now. A non-numeric N throws NumberFormatException, which the constructor's
                // catch does not take.
                long days = Long.parseLong(v.substring(9));
                row.put(k, iso(new Date(System.currentTimeMillis() - days * 86400000L)));
            }
        }
        return row;
    }

    public int start() {
        // Port 0 lets the system pick a free port; the port actually bound is returned.
        return bind(0);
    }

    private int bind(int port) {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // One context for "/" sends every path to handle. No executor is set, so the server's own
        // thread serves requests one at a time, and delay adds up across queued requests.
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        // stop(0) closes at once, without waiting for exchanges in progress.
        if (server != null) server.stop(0);
    }

    /** The live rows of a collection; tests may read and add to them. */
    public List<JSONObject> all(String collection) {
        // Creating a missing list here also makes route accept that collection from then on, so a
        // test reading all("x") enables /api/x.
        synchronized (data) {
            List<JSONObject> rows = data.get(collection);
            if (rows == null) {
                rows = new CopyOnWriteArrayList<>();
                data.put(collection, rows);
            }
            return rows;
        }
    }

    public static void main(String[] a) throws Exception {
        StubServer s = new StubServer("stubs/server/seed.json");
        // Run on its own, the server listens on the port given as the first argument, else 3000,
        // and join on its own thread blocks forever.
        int port = s.bind(a.length > 0 ? Integer.parseInt(a[0]) : 3000);
        System.out.println("Stub server: API at http://127.0.0.1:" + port + "/api/ ; web pages, SMS gateway and GPS server"
                + " on http://127.0.0.1:" + port + "/");
        Thread.currentThread().join();
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object body;
        try {
            String rawQuery = ex.getRequestURI().getRawQuery();
            // The query string and the body are both read as form fields, whatever the body's
            // content type; route gets the parsed query and the raw query string.
            Map<String, String> query = decodeForm(rawQuery);
            Map<String, String> form = decodeForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
            // The delay comes before the lock, so a test thread calling all() is not held up while
            // an answer waits.
            Thread.sleep(delay);
            synchronized (data) {
                // Routing under the data lock keeps the read-and-update steps of one request from
                // mixing with a test's all() calls.
                body = route(ex.getRequestMethod(), ex.getRequestURI().getRawPath(), rawQuery, query, form);
            }
        } catch (Fail f) {
            status = f.status;
            body = error(f.status, f.getMessage(), f.code);
        } catch (Exception e) {
            status = 500;
            body = error(500, String.valueOf(e), "INTERNAL_ERROR");
        }
        byte[] out = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // The exact length is sent, so the client reads a fixed-length body rather than chunks.
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static JSONObject error(int status, String message, String code) {
        try {
            // LoopBack's error envelope: everything sits under "error", with statusCode, name,
            // message and code.
            return new JSONObject().put("error", new JSONObject().put("statusCode", status).put("name", "Error")
                    .put("message", message).put("code", code));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Reads until read returns -1; with a 4096-byte buffer, read never returns 0.
        for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
        return bytes.toByteArray();
    }

    /**
     * A pair without "=" maps to "", a repeated key keeps its first position with its last value,
     * and URLDecoder turns "+" into a space. For example, "a=1&b&a=2" gives {a: "2", b: ""}.
     */
    private static Map<String, String> decodeForm(String s) throws UnsupportedEncodingException {
        Map<String, String> map = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return map;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            map.put(URLDecoder.decode(k, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private Object route(String method, String path, String rawQuery, Map<String, String> q, Map<String, String> form)
            throws Exception {
        if (path.equals("/vendorsms/pushsms.aspx")) {
            // Recorded as the msisdn followed by a space and the msg; tests compare against that
            // form.
            sms.add(q.get("msisdn") + " " + q.get("msg"));
            return new JSONObject().put("ErrorCode", "000").put("ErrorMessage", "Success").put("JobId", sms.size());
        }
        if (path.equals("/device_command_result.php")) {
            // The whole raw query is stored decoded, so tests can match its beginning with
            // startsWith.
            gps.add(URLDecoder.decode(rawQuery == null ? "" : rawQuery, "UTF-8"));
            return new JSONObject().put("status", "success").put("vehicle", q.get("vehicle")).put("command", q.get("command"));
        }
        if (path.equals("/Whee/api/forceLogout.php")) {
            forcedLogouts.add(q.get("custId"));
            return new JSONObject().put("status", "success").put("custId", q.get("custId"));
        }
        // "/api/trips/findOne" gives ["trips", "findOne"]; split drops a trailing empty segment.
        // Any path outside /api/ gives no segments and ends in the 404 below.
        String[] p = path.startsWith("/api/") ? path.substring(5).split("/") : new String[0];
        for (int i = 0; i < p.length; i++) p[i] = URLDecoder.decode(p[i], "UTF-8");
        if (p.length == 0 || !data.containsKey(p[0])) {
            throw new Fail(404, "There is no method to handle " + method + " " + path, "NOT_FOUND");
        }
        String coll = p[0];
        String op = p.length > 1 ? p[1] : "";
        // filter comes from the query's "filter" parameter as JSON; malformed JSON throws
        // JSONException, which handle answers with a 500.
        JSONObject filter = q.containsKey("filter") ? new JSONObject(q.get("filter")) : new JSONObject();
        JSONObject where = filter.optJSONObject("where");
        // The key joins method, collection and op, for example "POST custs/login". Cases without a
        // return fall through to the generic REST handling below.
        switch (method + " " + coll + "/" + op) {
            case "POST custs/createCustomer_custom": return createCustomer(form);
            case "POST custs/login": return login(form);
            case "POST custs/verifylogoutOTP": return verifyLogoutOtp(form);
            case "POST customers/logoutcurrentdevice": {
                // The customer id is the third path segment, as in
                // /api/customers/logoutcurrentdevice/201; a missing segment gives 400 and an
                // unknown id 404.
                JSONObject customer = byId(coll, arg(p, 2));
                customer.put("deviceId", "");
                return out(coll, customer, null);
            }
            case "GET referrals/validatereferral": return validateReferral(where);
            case "GET coupons/availablecoupon": {
                // Only couponname is taken from the where; without it, every Activated coupon is
                // listed.
                Object code = whereValue(where, "couponname");
                JSONArray list = new JSONArray();
                for (JSONObject c : all(coll)) {
                    if (same(c.opt("status"), "Activated") && (code == null || same(c.opt("couponname"), code))) {
                        list.put(out(coll, c, null));
                    }
                }
                return list;
            }
            // The form becomes a new trip with the next free id; tests find it after the seeded
            // rows.
            case "POST trips/TripStart": return out(coll, insert(coll, form), null);
            case "PATCH trips/sendMail": return sendMail(arg(p, 2), form);
            case "POST bikeassignhistories/updateBikeAssignment": {
                JSONObject row = find(coll, "id", arg(p, 2));
                // An unknown assignment id answers count 0 rather than 404.
                if (row != null) merge(coll, row, form);
                return new JSONObject().put("count", row == null ? 0 : 1);
            }
            case "GET trippenalties/getPenaltydetailview": return penaltyView(arg(p, 2), arg(p, 3));
            case "GET notifications/mynotification": // the customer's notifications: a find with the app's filter
                // Clearing op turns the call into the plain find below, using the filter the app
                // sent.
                op = "";
                break;
            default:
        }
        // Past this point only /coll and /coll/{op-or-id} are handled, so extra segments give 404.
        if (p.length > 2) throw new Fail(404, "There is no method to handle " + method + " " + path, "NOT_FOUND");
        if (method.equals("GET") && op.isEmpty()) {
            JSONArray list = new JSONArray();
            for (JSONObject r : query(coll, filter)) list.put(out(coll, r, filter.opt("include")));
            return list;
        }
        if (method.equals("GET") && op.equals("findOne")) {
            // findOne is a find capped at one row; no match is a 404 with MODEL_NOT_FOUND.
            filter.put("limit", 1);
            List<JSONObject> found = query(coll, filter);
            if (found.isEmpty()) throw new Fail(404, "Unknown \"" + model(coll) + "\" for this filter.", "MODEL_NOT_FOUND");
            return out(coll, found.get(0), filter.opt("include"));
        }
        // Any other op in a GET is taken as a row id, as in GET /api/bikes/2.
        if (method.equals("GET") && !op.isEmpty()) return out(coll, byId(coll, op), filter.opt("include"));
        if (method.equals("POST") && op.equals("update")) {
            // update reads its where from a "where" query parameter, not from filter. With no
            // where, matches accepts every row, so every row of the collection is merged with the
            // form.
            JSONObject w = q.containsKey("where") ? new JSONObject(q.get("where")) : null;
            int count = 0;
            for (JSONObject r : all(coll)) {
                if (matches(r, w)) {
                    merge(coll, r, form);
                    count++;
                }
            }
            return new JSONObject().put("count", count);
        }
        if (method.equals("POST") && op.equals("upsertWithWhere")) {
            JSONObject w = q.containsKey("where") ? new JSONObject(q.get("where")) : null;
            List<JSONObject> found = query(coll, new JSONObject().putOpt("where", w));
            // LoopBack refuses an upsert that matches more than one row; no match inserts the
            // form, and one match merges it.
            if (found.size() > 1) throw new Fail(400, "There are multiple instances found. Upsert Operation will not be"
                    + " performed!", "UPSERT_MULTIPLE");
            JSONObject row = found.isEmpty() ? insert(coll, form) : merge(coll, found.get(0), form);
            return out(coll, row, null);
        }
        // An unknown id gives 404 from byId before anything is merged.
        if (method.equals("PATCH") && !op.isEmpty()) return out(coll, merge(coll, byId(coll, op), form), null);
        throw new Fail(404, "There is no method to handle " + method + " " + path, "NOT_FOUND");
    }

    private static String arg(String[] p, int i) {
        // A missing path argument answers 400, as LoopBack does for a required argument.
        if (i >= p.length) throw new Fail(400, "argument " + i + " is a required argument", "INVALID_ARGUMENT");
        return p[i];
    }

    // ---- remote methods ----

    /** Sign-up: the cust (login account) and its customers row (the profile), linked by custId. */
    private JSONArray createCustomer(Map<String, String> form) throws JSONException {
        JSONObject cust = insert("custs", form);
        JSONObject customer = new JSONObject();
        // For example, with customers holding ids up to 201, the new row gets id 202 and
        // customer_no "WH000202".
        long id = nextId("customers");
        customer.put("id", id).put("custId", cust.get("id")).put("email", cust.opt("email"))
                .put("customer_no", String.format(Locale.US, "WH%06d", id)).put("status", "Activated").put("deviceId", "");
        all("customers").add(customer);
        // An array with the new cust; out removes its password.
        return new JSONArray().put(out("custs", cust, null));
    }

    /** LoopBack User login; one device at a time per customer. */
    private JSONObject login(Map<String, String> form) throws JSONException {
        JSONObject cust = find("custs", "username", form.get("username"));
        // An unknown username and a wrong password give the same 401; the password comparison is
        // exact, while the username lookup ignores case.
        if (cust == null || !str(cust, "password").equals(form.get("password"))) {
            throw new Fail(401, "login failed", "LOGIN_FAILED");
        }
        // A missing deviceId counts as "", which passes the device check only when the customer
        // has no recorded device.
        String device = form.get("deviceId") == null ? "" : form.get("deviceId");
        JSONObject customer = find("customers", "custId", cust.get("id"));
        if (customer != null) {
            String known = str(customer, "deviceId");
            // An empty recorded device accepts any device and records it. The same device may log
            // in again, but a different device is refused until logout blanks deviceId.
            if (!known.isEmpty() && !known.equals(device)) {
                throw new Fail(401, "login failed: already logged in on another device", "LOGIN_FAILED_OTHER_DEVICE");
            }
            customer.put("deviceId", device);
        }
        byte[] b = new byte[32];
        new SecureRandom().nextBytes(b);
        StringBuilder token = new StringBuilder();
        // 32 random bytes become a 64-character hex token. A ttl of 1209600 seconds is 14 × 86400,
        // that is, 14 days.
        for (byte x : b) token.append(String.format("%02x", x));
        return new JSONObject().put("id", token.toString()).put("ttl", 1209600).put("created", iso(new Date()))
                .put("userId", cust.get("id"));
    }

    private JSONObject verifyLogoutOtp(Map<String, String> form) throws JSONException {
        for (JSONObject c : all("custs")) {
            // Username and OTP are compared through same, so case and number-versus-text
            // differences don't matter.
            if (same(c.opt("username"), form.get("username")) && same(c.opt("logoutotp"), form.get("logoutotp"))) {
                c.put("logoutotpVerified", true);
                JSONObject customer = find("customers", "custId", c.get("id"));
                // Blanking deviceId frees the account, so login from any device passes again.
                if (customer != null) customer.put("deviceId", "");
                return out("custs", c, null);
            }
        }
        // No match still answers 200, with an empty object.
        return new JSONObject();
    }

    /** The referral settings when the code belongs to another active customer; none ([]) otherwise. */
    private JSONArray validateReferral(JSONObject where) throws JSONException {
        Object self = whereValue(where, "custId");
        Object code = whereValue(where, "couponname");
        // The code's owner is the customers row whose id is the where's customerId; the caller is
        // identified by custId, and an owner with the caller's custId gets nothing.
        JSONObject owner = find("customers", "id", whereValue(where, "customerId"));
        JSONArray list = new JSONArray();
        if (owner != null && code != null && !String.valueOf(code).isEmpty() && same(owner.opt("referralcode"), code)
                && same(owner.opt("status"), "Activated") && !same(owner.opt("custId"), self)) {
            for (JSONObject r : all("referrals")) {
                if (same(r.opt("status"), "Activated")) list.put(out("referrals", r, null));
            }
        }
        return list;
    }

    /** Records the invoice mail on the trip, or on the order (ordersId) when the trip is unknown. */
    private JSONObject sendMail(String tripId, Map<String, String> form) throws JSONException {
        String coll = "trips";
        JSONObject row = find(coll, "id", tripId);
        if (row == null) {
            coll = "orders";
            // When the trip id is unknown, the form's ordersId names the order to mark instead.
            row = find(coll, "id", form.get("ordersId"));
        }
        if (row == null) throw new Fail(404, "Unknown \"trip\" id \"" + tripId + "\".", "MODEL_NOT_FOUND");
        row.put("invoicesent", true).put("invoiceemail", form.get("email"));
        return out(coll, row, null);
    }

    /**
     * The customer's penalty order with its penalties. Order "0" (none pending): the customer's unpaid, active
     * penalties not yet in an order are gathered into a new pending order. Nothing to pay: {}.
     */
    private JSONObject penaltyView(String custId, String orderId) throws JSONException {
        JSONObject order = find("orders", "id", orderId);
        // An order of another customer is treated like order "0".
        if (order == null || !same(order.opt("custId"), custId)) {
            List<JSONObject> open = new ArrayList<>();
            long sum = 0;
            for (JSONObject t : all("trippenalties")) {
                if (same(t.opt("custId"), custId) && same(t.opt("paymentstatus"), "Unpaid")
                        && same(t.opt("status"), "Activated") && isNull(t.opt("ordersId"))) {
                    open.add(t);
                    sum += t.optLong("amount");
                }
            }
            if (open.isEmpty()) return new JSONObject();
            long id = nextId("orders");
            order = new JSONObject().put("id", id).put("orderno", String.format(Locale.US, "ORD%05d", id))
                    .put("custId", coerce("orders", "custId", custId)).put("tripId", JSONObject.NULL)
                    .put("amount", sum).put("penalty", sum).put("orderpaymentstatus", "Pending").put("orderdate", iso(new Date()));
            all("orders").add(order);
            // Once marked, these penalties no longer count as open, so a later call with "0"
            // answers {} and the pending order is shown only when asked for by its id.
            for (JSONObject t : open) t.put("ordersId", id);
        }
        JSONArray penalties = new JSONArray();
        for (JSONObject t : all("trippenalties")) {
            if (same(t.opt("ordersId"), order.get("id"))) penalties.put(out("trippenalties", t, null));
        }
        // The penalties go under the key "trippenalty", each copied through out.
        return out("orders", order, null).put("trippenalty", penalties);
    }

    // ---- rows ----

    private List<JSONObject> query(String coll, JSONObject filter) {
        List<JSONObject> found = new ArrayList<>();
        JSONObject where = filter.optJSONObject("where");
        for (JSONObject r : all(coll)) if (matches(r, where)) found.add(r);
        // Only the first field of the order is used, with DESC if given. Ascending puts null
        // values first; DESC reverses the whole comparison, so nulls come last. For example, "id
        // DESC" with limit 1 gives the row with the highest id.
        String order = filter.optString("order", "");
        if (!order.isEmpty()) {
            final String[] o = order.trim().split("\\s+");
            Comparator<JSONObject> byField = (x, y) -> compareNullsFirst(x.opt(o[0]), y.opt(o[0]));
            Collections.sort(found, o.length > 1 && o[1].equalsIgnoreCase("DESC") ? byField.reversed() : byField);
        }
        int limit = filter.optInt("limit", 0);
        // subList is a view of found; a limit of 0 or less means no limit.
        return limit > 0 && found.size() > limit ? found.subList(0, limit) : found;
    }

    private static int compareNullsFirst(Object a, Object b) {
        if (isNull(a) || isNull(b)) return isNull(a) ? (isNull(b) ? 0 : -1) : 1;
        return cmp(a, b);
    }

    private JSONObject find(String coll, String field, Object value) {
        // Gives the first match; same() makes "101" find 101 and ignores case in text.
        for (JSONObject r : all(coll)) if (same(r.opt(field), value)) return r;
        return null;
    }

    private JSONObject byId(String coll, String id) {
        JSONObject r = find(coll, "id", id);
        if (r == null) throw new Fail(404, "Unknown \"" + model(coll) + "\" id \"" + id + "\".", "MODEL_NOT_FOUND");
        return r;
    }

    private JSONObject insert(String coll, Map<String, String> form) throws JSONException {
        // The id is set before the merge, and merge skips "id", so a client never chooses the id.
        JSONObject row = new JSONObject().put("id", nextId(coll));
        merge(coll, row, form);
        all(coll).add(row);
        return row;
    }

    private long nextId(String coll) {
        long max = 0;
        // Rows without a numeric id count as 0, so an empty collection starts at 1.
        for (JSONObject r : all(coll)) max = Math.max(max, r.optLong("id"));
        return max + 1;
    }

    private JSONObject merge(String coll, JSONObject row, Map<String, String> form) throws JSONException {
        for (Map.Entry<String, String> e : form.entrySet()) {
            // Form fields overwrite or add to the row; no property is ever removed.
            if (!e.getKey().equals("id")) row.put(e.getKey(), coerce(coll, e.getKey(), e.getValue()));
        }
        return row;
    }

    /** A form value as the property's type: declared, else that of the rows, else id-like digits are numbers. */
    private Object coerce(String coll, String field, String value) {
        String type = TYPES.get(field);
        // The first row holding a boolean, number or string in this field decides the type; null
        // values are passed over.
        for (Iterator<JSONObject> it = all(coll).iterator(); type == null && it.hasNext(); ) {
            Object o = it.next().opt(field);
            if (o instanceof Boolean) type = "boolean";
            else if (o instanceof Number) type = "number";
            else if (o instanceof String) type = "string";
        }
        if (type == null) {
            // For example, "bikeId" = "3" in a collection with no typed value becomes the number
            // 3, while "name" = "3" stays "3".
            type = (field.equals("id") || field.endsWith("Id")) && value.matches("-?\\d+") ? "number" : "string";
        }
        // For a boolean, only "1" or "true" in any case gives true; everything else, "" included,
        // is false.
        if (type.equals("boolean")) return value.equals("1") || value.equalsIgnoreCase("true");
        if (type.equals("number")) {
            // An empty number field becomes JSON null; "12.5" becomes a Double, and text that
            // doesn't parse is kept as it came.
            if (value.isEmpty()) return JSONObject.NULL;
            try {
                return value.matches("-?\\d+") ? (Object) Long.valueOf(value) : (Object) Double.valueOf(value);
            } catch (NumberFormatException e) {
                return value;
            }
        }
        return value;
    }

    /** A copy of the row for an answer: hidden properties left out, the included relations added. */
    private JSONObject out(String coll, JSONObject row, Object include) throws JSONException {
        // The round trip through text gives a separate object, so removing fields or adding
        // relations never touches the stored row.
        JSONObject o = new JSONObject(row.toString());
        if (coll.equals("custs")) o.remove("password");
        if (include instanceof String) include = new JSONArray().put(include);
        if (include instanceof JSONArray) {
            JSONArray names = (JSONArray) include;
            for (int i = 0; i < names.length(); i++) {
                String rel = names.getString(i);
                // A name that is itself a collection is read as hasMany. For example, customers
                // including "customerdocuments" lists the document rows whose customerId equals
                // this row's id, each without further includes.
                if (data.containsKey(rel)) {
                    // hasMany: the related rows point back by <model>Id, e.g. customerdocuments.customerId
                    JSONArray children = new JSONArray();
                    for (JSONObject c : all(rel)) {
                        if (same(c.opt(model(coll) + "Id"), row.opt("id"))) children.put(out(rel, c, null));
                    }
                    o.put(rel, children);
                } else {
                    // belongsTo: this row holds <relation>Id
                    String target = TARGETS.containsKey(rel) ? TARGETS.get(rel) : rel + "s";
                    if (!data.containsKey(target)) {
                        throw new Fail(400, "Relation \"" + rel + "\" is not defined for " + model(coll) + " model",
                                "INVALID_INCLUSION_FILTER");
                    }
                    JSONObject parent = isNull(row.opt(rel + "Id")) ? null : find(target, "id", row.opt(rel + "Id"));
                    // A missing or null key leaves the relation out of the answer rather than
                    // setting null.
                    if (parent != null) o.put(rel, out(target, parent, null));
                }
            }
        }
        return o;
    }

    private static String model(String coll) {
        // Drops one trailing "s": "customers" gives "customer", used in error messages and hasMany
        // keys.
        return coll.endsWith("s") ? coll.substring(0, coll.length() - 1) : coll;
    }

    // ---- where ----

    private static boolean matches(JSONObject row, JSONObject where) {
        if (where == null) return true;
        for (Iterator<String> it = where.keys(); it.hasNext(); ) {
            String key = it.next();
            Object cond = where.opt(key);
            // Each element of "and" must match on its own; "or" and any other key are compared as
            // a property name.
            if (key.equals("and")) {
                JSONArray parts = (JSONArray) cond;
                for (int i = 0; i < parts.length(); i++) if (!matches(row, parts.optJSONObject(i))) return false;
                continue;
            }
            Object v = row.opt(key);
            if (!(cond instanceof JSONObject)) {
                // A plain value is an equality test through same, so a null condition matches only
                // rows where the field is null or missing.
                if (!same(v, cond)) return false;
                continue;
            }
            JSONObject ops = (JSONObject) cond;
            for (Iterator<String> oi = ops.keys(); oi.hasNext(); ) {
                String op = oi.next();
                Object x = ops.opt(op);
                boolean ok;
                if (op.equals("neq")) {
                    ok = !same(v, x);
                } else if (op.equals("gt")) {
                    // gt and between fail for a null field; neq on a null field passes unless the
                    // compared value is null too.
                    ok = !isNull(v) && cmp(v, x) > 0;
                } else if (op.equals("between")) {
                    JSONArray b = (JSONArray) x;
                    ok = !isNull(v) && cmp(v, b.opt(0)) >= 0 && cmp(v, b.opt(1)) <= 0;
                } else {
                    // Operators other than neq, gt and between answer 400, so an app filter using
                    // one of them fails loudly.
                    throw new Fail(400, "Invalid operator \"" + op + "\"", "INVALID_OPERATOR");
                }
                if (!ok) return false;
            }
        }
        return true;
    }

    /** The value a where gives a property, at its top or inside its "and". */
    private static Object whereValue(JSONObject where, String key) {
        if (where == null) return null;
        // For example, {"and": [{"custId": 5}, {"couponname": "X"}]} gives 5 for custId; a null
        // value at the top level counts as absent here.
        if (where.has(key)) return where.opt(key);
        JSONArray parts = where.optJSONArray("and");
        for (int i = 0; parts != null && i < parts.length(); i++) {
            Object v = whereValue(parts.optJSONObject(i), key);
            if (v != null) return v;
        }
        return null;
    }

    private static boolean isNull(Object o) {
        return o == null || o == JSONObject.NULL;
    }

    private static boolean same(Object a, Object b) {
        // Null only equals null; otherwise cmp decides, so 101 equals "101" and "ACTIVATED" equals
        // "Activated".
        if (isNull(a) || isNull(b)) return isNull(a) && isNull(b);
        return cmp(a, b) == 0;
    }

    /** Compares as LoopBack coerces: to the stored type (number, boolean), else as text; a day bound covers its day. */
    private static int cmp(Object a, Object b) {
        // If either side is a boolean, both are read as booleans, so "1" and "true" equal true.
        if (a instanceof Boolean || b instanceof Boolean) return Boolean.compare(bool(a), bool(b));
        if (a instanceof Number || b instanceof Number) {
            try {
                // If either side is a number, both are parsed as doubles; text such as "abc" falls
                // through to text comparison.
                return Double.compare(Double.parseDouble(a.toString()), Double.parseDouble(b.toString()));
            } catch (NumberFormatException e) {
                // not a number: compare as text
            }
        }
        String s = a.toString(), t = b.toString();
        // A stored date-time compared with a bare yyyy-MM-dd bound is cut to its first ten
        // characters, so a between whose upper bound is a day includes all of that day.
        if (t.matches("\\d{4}-\\d\\d-\\d\\d") && s.matches("\\d{4}-\\d\\d-\\d\\d[T ].*")) s = s.substring(0, 10);
        return s.compareToIgnoreCase(t);
    }

    private static boolean bool(Object o) {
        // Any value other than a Boolean is true only when its text is "1" or "true", case
        // ignored.
        return o instanceof Boolean ? (Boolean) o : o.toString().equals("1") || o.toString().equalsIgnoreCase("true");
    }

    private static String str(JSONObject row, String key) {
        // A null or missing value reads as "", so callers can compare with equals directly.
        return isNull(row.opt(key)) ? "" : row.opt(key).toString();
    }

    private static String iso(Date d) {
        // A new formatter on each call, so the constructor and request handling never share
        // formatter state; the time is UTC with milliseconds and a literal Z.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }
}
