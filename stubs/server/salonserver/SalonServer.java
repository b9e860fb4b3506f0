/*
 * A replacement for the salon's web service, for running the app here.
 *
 * The app's SimpleSalonMobileAPI talks JSON over HTTP to <simple_salon_api_url>/<method> (POST,
 * session cookie, answer under "d"). That service can't be had, so this small server answers the
 * same calls from its own state (SalonState, seeded from stubs/server/seed-data.json): it checks
 * logins and keys later calls to the session cookie it sets, keeps the diary, clients, files,
 * settings, SMS and push records, and refuses clashes. Built on the JDK's com.sun.net.httpserver
 * and Gson only.
 *
 *   GET  /ClientPicLoader.aspx?ClientID=..&width=..&height=..  the client's picture
 *   POST /iAPI.asmx/<method>                                  the API calls (JSON body)
 *   PUT  /upload/<token>?file=<name>                          a signed, one-time file upload
 *   GET  /files/<fileID>/<name>, /files/<fileID>/thumb/<name> the uploaded files
 *
 * A refused call (no session, wrong token or credentials, a company the user can't see) gets
 * HTTP 200 with {"d":null}, which every handler in the app takes as its failure case.
 *
 * Run: SalonServer [seed file] [port]; it listens on 127.0.0.1:8734 by default.
 */
package salonserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import salonserver.SalonState.Client;
import salonserver.SalonState.ClientFile;
import salonserver.SalonState.Company;
import salonserver.SalonState.Device;
import salonserver.SalonState.Operator;
import salonserver.SalonState.Roster;
import salonserver.SalonState.SentSms;
import salonserver.SalonState.Service;
import salonserver.SalonState.Session;
import salonserver.SalonState.TestPush;
import salonserver.SalonState.UploadTicket;
import salonserver.SalonState.User;
import salonserver.SalonState.Visit;

/**
 * Instances come only from start, since the constructor is private. Every request enters through
 * handle, which routes it by path and method. API calls, picture lookups, uploads and file lookups
 * all take the state monitor, so changes from two requests never interleave, while bodies are read
 * and answers are written outside that lock.
 */
public class SalonServer {

    public static final int DEFAULT_PORT = 8734;
    /**
     * A relative path, so it resolves against the JVM's working directory; main and start(int)
     * both fall back to it.
     */
    public static final String DEFAULT_SEED = "stubs/server/seed-data.json";
    /** The app's simple_salon_api_token; calls that carry a token must carry this one. */
    public static final String API_TOKEN = "simple-salon-local-token";
    /**
     * The same name is written by authenticate in Set-Cookie and read back by sessionCookie, both
     * for API calls and for the picture loader.
     */
    public static final String SESSION_COOKIE = "ASP.NET_SessionId";

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    /**
     * Shared by randomHex for session cookies, login tokens, upload tokens, file IDs and the
     * upload signature.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Day/month/year, then a 12-hour clock with no leading zero on the hour and an English AM/PM
     * marker. It formats the "created" field of file metadata.
     */
    private static final DateTimeFormatter CREATED = DateTimeFormatter.ofPattern("dd/MM/yyyy h:mm a", Locale.ENGLISH);

    /** The server's state; hold its lock (synchronized (state)) to read or change it while running. */
    public final SalonState state;
    private final HttpServer http;
    private final ExecutorService executor;
    /**
     * The port actually bound, which can differ from the requested one (see the constructor).
     */
    private final int port;

    private SalonServer(SalonState state, int port) throws IOException {
        this.state = state;
        // Binds to the loopback address only, so only the same machine or a forwarded port can
        // reach it. A backlog of 0 leaves the queue length to the system default.
        this.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Reading the port back from the bound address means start(0) gets a free ephemeral port
        // and baseURL still reports the right number.
        this.port = http.getAddress().getPort();
        // Four daemon threads, so the pool alone never keeps the JVM running; main blocks on a
        // latch for that instead.
        this.executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "salon-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        // A single context for "/" sends every path to handle, which does its own routing and
        // answers 404 for anything it does not know.
        http.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1:port with fresh state from the seed file. */
    public static SalonServer start(int port) throws IOException {
        return start(port, Paths.get(DEFAULT_SEED));
    }

    public static SalonServer start(int port, Path seedFile) throws IOException {
        // The seed is loaded before the HttpServer is created, because arguments are evaluated
        // first, so a broken seed file throws before any socket is bound. Today's date goes to
        // SalonState.load together with the file.
        SalonServer s = new SalonServer(SalonState.load(seedFile, LocalDate.now()), port);
        // Listening starts only after construction, so no request can arrive before state,
        // executor and context are all in place.
        s.http.start();
        return s;
    }

    public void stop() {
        // A delay of 0 closes the listener without waiting for exchanges in progress; shutdownNow
        // then interrupts the pool threads.
        http.stop(0);
        executor.shutdownNow();
    }

    public SalonState getState() {
        return state;
    }

    /**
     * Uses the name localhost while the socket is bound to the loopback address, and uses the port
     * read back at bind time.
     */
    public String baseURL() {
        return "http://localhost:" + port;
    }

    public static void main(String[] args) throws Exception {
        // The first argument is the seed file and the second the port; with neither given, the
        // defaults apply. A non-numeric port makes parseInt throw before anything starts.
        Path seed = Paths.get(args.length > 0 ? args[0] : DEFAULT_SEED);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        final SalonServer s = start(port, seed);
        // Ctrl-C runs this hook, which stops the listener and the pool.
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("Salon web service replacement listening at " + s.baseURL() + "/iAPI.asmx (seed "
                + seed.toAbsolutePath() + "); Ctrl-C stops it.");
        // Nothing ever counts this latch down, so main waits here until the JVM is stopped. This
        // wait is what keeps the process alive, since the pool threads are daemons.
        new CountDownLatch(1).await();
    }

    // ---- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            // Matching uses a lower-cased copy, so /IAPI.asmx/Authenticate and
            // /iapi.asmx/authenticate route alike. The substrings are cut from the original path,
            // so upload tokens and file IDs keep their case.
            String lower = path.toLowerCase(Locale.ROOT);
            String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            if (lower.startsWith("/iapi.asmx/") && method.equals("POST")) {
                handleCall(ex, path.substring("/iapi.asmx/".length()));
            } else if ((lower.equals("/clientpicloader.aspx") || lower.equals("/iapi.asmx")) && method.equals("GET")) {
                handlePicture(ex);
            } else if (lower.startsWith("/upload/") && method.equals("PUT")) {
                handleUpload(ex, path.substring("/upload/".length()));
            } else if (lower.startsWith("/files/") && method.equals("GET")) {
                handleFile(ex, path.substring("/files/".length()));
            } else {
                send(ex, 404, "text/plain", bytes("Not found"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            JsonObject err = new JsonObject();
            err.addProperty("Message", String.valueOf(e));
            send(ex, 500, "application/json; charset=utf-8", bytes(GSON.toJson(err)));
        } finally {
            // Closing in finally ends every exchange, whichever branch ran and whether it threw.
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null)
            ex.getResponseHeaders().set("Content-Type", type);
        // An empty body is sent with length -1, which tells HttpExchange that no body follows.
        // That is how handlePicture's "no picture" answer goes out as a bare 200.
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        // The loop stops when read returns 0 or -1. The whole body is kept in memory.
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    /**
     * Gives two hex digits per byte, so 16 bytes become 32 characters. Formatter treats a negative
     * byte as unsigned, so -1 becomes "ff", never a longer string.
     */
    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /**
     * Splits a raw query on "&" and URL-decodes each name and value. A later duplicate name
     * overwrites an earlier one. A part with no "=" maps to "". A part starting with "=" also
     * lands in that branch, with the whole part as its name. A part with a broken %-escape is
     * skipped without error. A null query gives an empty map.
     */
    private static Map<String, String> query(String q) {
        Map<String, String> m = new LinkedHashMap<>();
        if (q == null)
            return m;
        for (String part : q.split("&")) {
            int eq = part.indexOf('=');
            try {
                if (eq > 0)
                    m.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
                else if (!part.isEmpty())
                    m.put(URLDecoder.decode(part, "UTF-8"), "");
            } catch (UnsupportedEncodingException | IllegalArgumentException ignored) {
            }
        }
        return m;
    }

    /** The value of the session cookie, coping with quoted values and $-attributes. */
    private static String sessionCookie(HttpExchange ex) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers == null)
            return null;
        for (String h : headers) {
            // Splitting on both ";" and "," accepts several cookies in one header as well as
            // several Cookie headers. The first part whose name matches wins. For example,
            // $Version=1; ASP.NET_SessionId="abc" yields abc once the quotes are stripped.
            for (String part : h.split("[;,]")) {
                int eq = part.indexOf('=');
                if (eq <= 0)
                    continue;
                String name = part.substring(0, eq).trim();
                String value = part.substring(eq + 1).trim();
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
                    value = value.substring(1, value.length() - 1);
                if (name.equals(SESSION_COOKIE))
                    return value;
            }
        }
        return null;
    }

    /** "http://host:port" as the device addressed this server, for URLs handed back to it. */
    private String origin(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null || host.trim().isEmpty())
            host = "localhost:" + port;
        return "http://" + host.trim();
    }

    // ---- one API call

    /** A call's request: body, session and helpers that read the body the way the app writes it. */
    private final class Call {
        final HttpExchange ex;
        final JsonObject body;
        final Session session;

        Call(HttpExchange ex, JsonObject body, Session session) {
            this.ex = ex;
            this.body = body;
            this.session = session;
        }

        String str(String key) {
            return str(body, key);
        }

        /**
         * Whole JSON numbers below 1e15 come back as plain integer text, so 42 and 42.0 both give
         * "42" and compare equal to string IDs in state. A fractional number such as 1.5 keeps its
         * usual text. Objects and arrays come back as their JSON text. A missing key or JSON null
         * gives null.
         */
        String str(JsonObject o, String key) {
            JsonElement e = o == null ? null : o.get(key);
            if (e == null || e.isJsonNull())
                return null;
            if (e.isJsonPrimitive()) {
                if (e.getAsJsonPrimitive().isNumber()) {
                    double d = e.getAsDouble();
                    if (d == Math.rint(d) && Math.abs(d) < 1e15)
                        return Long.toString((long) d);
                }
                return e.getAsString();
            }
            return e.toString();
        }

        /**
         * Only "true" in any case, after trimming, counts; JSON true, "TRUE" and " true " are
         * true, while "1", "yes", missing keys and null are false.
         */
        boolean bool(JsonObject o, String key) {
            String s = str(o, key);
            return s != null && s.trim().equalsIgnoreCase("true");
        }

        /**
         * Parses the text as a double and rounds it, so "2.6" and 2.6 both give 3. Text that is
         * not a number, and missing keys, give null, which callers treat as "not sent".
         */
        Integer integer(JsonObject o, String key) {
            String s = str(o, key);
            if (s == null)
                return null;
            try {
                return (int) Math.round(Double.parseDouble(s.trim()));
            } catch (NumberFormatException e) {
                return null;
            }
        }

        Double number(JsonObject o, String key) {
            String s = str(o, key);
            if (s == null)
                return null;
            try {
                return Double.parseDouble(s.trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }

        /**
         * Null when the key is missing or holds something other than an object; handlers answer
         * their failure shape for that.
         */
        JsonObject obj(String key) {
            JsonElement e = body.get(key);
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
        }

        /**
         * A missing or non-array value gives a new empty array. Loops over it then simply do not
         * run, and handlers that check for size 0 answer failure.
         */
        JsonArray arr(String key) {
            JsonElement e = body.get(key);
            return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
        }

        User user() {
            return session.User;
        }
    }

    /** Thrown to answer a call with the refusal {"d":null}. */
    private static final class Refused extends Exception {
        private static final long serialVersionUID = 1L;

        Refused(String why) {
            super(why);
        }
    }

    /** Calls that carry the stored login (username, password) and the API token. */
    private static final Set<String> CREDENTIAL_CALLS = new HashSet<>(java.util.Arrays.asList(
            "getslickunapprovedappointments", "confirmslickappointment", "getclienthistory", "getclientforid",
            "addclient", "updateclient", "uploadclientimage", "getclientfilemetadata", "signuploadrequest",
            "testpushnotification", "registerforpushnotifications", "setvisitflag", "getvisit", "getchildvisits",
            "addchildvisit", "updatevisithistorycomments", "sendsms", "getsettings"));

    private void handleCall(HttpExchange ex, String method) throws IOException {
        // The body is read before the lock is taken, so a slow client does not hold up other
        // requests.
        String text = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        JsonObject body;
        try {
            // An empty body counts as an empty object, and valid JSON that is not an object (an
            // array or a bare string) is also replaced by an empty object. Only unparseable text
            // gives null, which is refused just below.
            JsonElement e = text.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(text);
            body = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            body = null;
        }
        String name = method.toLowerCase(Locale.ROOT);
        JsonObject answer;
        // All reads and changes of state happen under this one monitor, including the session
        // lookup, so each call sees and leaves the state consistent.
        synchronized (state) {
            try {
                if (body == null)
                    throw new Refused("The request body is not JSON");
                // authenticate, version and logout are handled before the session check, so they
                // work without a cookie; every other method needs a live session.
                if (name.equals("authenticate")) {
                    answer = authenticate(ex, body);
                } else if (name.equals("version")) {
                    answer = d(version());
                } else if (name.equals("logout")) {
                    answer = logOut(ex, body);
                } else {
                    Call c = new Call(ex, body, checkSession(ex, name, body));
                    answer = dispatch(name, c);
                }
            } catch (Refused r) {
                answer = new JsonObject();
                answer.add("d", JsonNull.INSTANCE);
                answer.addProperty("Message", r.getMessage());
            }
        }
        // Every API answer, refusals included, goes out as 200; only exceptions from the handlers
        // produce 500, in handle.
        send(ex, 200, "application/json; charset=utf-8", bytes(GSON.toJson(answer)));
    }

    /**
     * Looks the cookie up in the session table and refuses when it is missing or unknown. For the
     * calls in CREDENTIAL_CALLS, the body must also carry the exact API token, a username matching
     * the session user's in any case, and exactly the same password.
     */
    private Session checkSession(HttpExchange ex, String name, JsonObject body) throws Refused {
        String cookie = sessionCookie(ex);
        Session s = cookie == null ? null : state.sessions.get(cookie);
        if (s == null)
            throw new Refused("Not signed in, or the session has ended");
        if (CREDENTIAL_CALLS.contains(name)) {
            JsonElement token = body.get("token");
            if (token == null || token.isJsonNull() || !API_TOKEN.equals(token.getAsString()))
                throw new Refused("Invalid API token");
            JsonElement u = body.get("username");
            JsonElement p = body.get("password");
            if (u == null || u.isJsonNull() || !s.User.UserName.equalsIgnoreCase(u.getAsString())
                    || p == null || p.isJsonNull() || !s.User.Password.equals(p.getAsString()))
                throw new Refused("The username or password does not match the session");
        }
        return s;
    }

    /**
     * The switch runs on the lower-cased name, so the app's casing of method names does not
     * matter. An unknown name is refused like a call without a session.
     */
    private JsonObject dispatch(String name, Call c) throws Refused {
        switch (name) {
            case "getoperatorsforcompany": return d(getOperatorsForCompany(c));
            case "getchildcompanies": return d(getChildCompanies(c));
            case "getappointmentsfordaterange": return d(getAppointments(c, false));
            case "getappointmentsfordaterange2": return d(getAppointments(c, true));
            case "moveappointment": return d(moveAppointment(c));
            case "getslickunapprovedappointments": return d(getSlickUnapproved(c));
            case "confirmslickappointment": return d(confirmSlick(c));
            case "searchclients": return d(searchClients(c));
            case "getclienthistory": return d(getClientHistory(c));
            case "getclientforid": return d(getClientForID(c));
            case "addclient": return d(addClient(c));
            case "updateclient": return d(updateClient(c));
            case "uploadclientimage": return d(uploadClientImage(c));
            case "getclientfilemetadata": return d(getClientFileMetaData(c));
            case "signuploadrequest": return d(signUploadRequest(c));
            case "deleteappointment": return d(deleteAppointment(c));
            case "bookappointment2": return d(bookAppointment(c));
            case "isappointmentslotfree": return d(isAppointmentSlotFree(c));
            case "getappointmentoptions": return d(getAppointmentOptions(c));
            case "getservicescategories": return d(getServiceCategories(c));
            case "getservices": return d(getServices(c));
            case "testpushnotification": return d(testPushNotification(c));
            // This call alone also gets a top-level Success beside "d", which is set to true even
            // when the inner result is false.
            case "registerforpushnotifications": {
                JsonObject o = d(registerForPushNotifications(c));
                o.addProperty("Success", true);
                return o;
            }
            case "setvisitflag": return d(setVisitFlag(c));
            case "getvisit": return d(getVisit(c));
            case "getchildvisits": return d(getChildVisits(c));
            case "addchildvisit": return d(addChildVisit(c));
            case "updatevisithistorycomments": return d(updateVisitHistoryComments(c));
            case "sendsms": return d(sendSMS(c));
            case "getsettings": return d(getSettings(c));
            default: throw new Refused("Unknown method " + name);
        }
    }

    /**
     * A null payload becomes an explicit "d":null, the same shape as a refusal.
     */
    private static JsonObject d(JsonElement payload) {
        JsonObject o = new JsonObject();
        o.add("d", payload == null ? JsonNull.INSTANCE : payload);
        return o;
    }

    /**
     * moveAppointment, deleteAppointment, addClient and updateClient report their outcome under
     * "Result"; the other handlers that return a status object use "Success".
     */
    private static JsonObject success(boolean ok) {
        JsonObject o = new JsonObject();
        o.addProperty("Success", ok);
        return o;
    }

    private static JsonObject result(boolean ok) {
        JsonObject o = new JsonObject();
        o.addProperty("Result", ok);
        return o;
    }

    // ---- access

    /** Whether the session's user may work in the company: their own, or a child of their dome company. */
    private boolean canAccess(Session s, String companyID) {
        if (companyID == null)
            return false;
        if (companyID.equals(s.User.CompanyID))
            return true;
        Company c = state.company(companyID);
        return c != null && s.User.CompanyID.equals(c.DomeCompanyID);
    }

    /** The company a call names, or the user's own when it names none ("null" included); refused if out of reach. */
    private Company company(Call c, String companyID) throws Refused {
        if (companyID == null || companyID.trim().isEmpty() || companyID.equals("null"))
            companyID = c.user().CompanyID;
        Company co = state.company(companyID.trim());
        if (co == null || !canAccess(c.session, co.CompanyID))
            throw new Refused("No access to company " + companyID);
        return co;
    }

    /**
     * An unknown client and a client of a company the user cannot reach get the same refusal, so
     * neither case reveals whether the ID exists.
     */
    private Client client(Call c, String clientID) throws Refused {
        Client cl = clientID == null ? null : state.client(clientID.trim());
        if (cl == null || !canAccess(c.session, cl.CompanyID))
            throw new Refused("No such client " + clientID);
        return cl;
    }

    private Visit visit(Call c, String visitID) throws Refused {
        Visit v = visitID == null ? null : state.visit(visitID.trim());
        if (v == null || !canAccess(c.session, v.CompanyID))
            throw new Refused("No such visit " + visitID);
        return v;
    }

    // ---- sign in and out

    private JsonObject authenticate(HttpExchange ex, JsonObject body) throws Refused {
        String token = optString(body, "token");
        String username = optString(body, "username");
        String password = optString(body, "password");
        String companyID = optString(body, "companyID");
        if (!API_TOKEN.equals(token))
            throw new Refused("Invalid API token");
        // The username is trimmed before lookup, but the password must match exactly. The company
        // ID sent must be the user's own company, not a child company.
        User u = username == null ? null : state.user(username.trim());
        if (u == null || !u.Password.equals(password) || companyID == null || !u.CompanyID.equals(companyID.trim()))
            throw new Refused("The company ID, username or password is incorrect");
        Company co = state.company(u.CompanyID);
        Session s = new Session();
        s.Cookie = randomHex(16);
        s.LoginToken = "tok-" + randomHex(16);
        s.User = u;
        s.CreatedAt = LocalDateTime.now();
        state.sessions.put(s.Cookie, s);
        // Path=/ makes the client send the cookie to /ClientPicLoader.aspx as well, which checks
        // the same session.
        ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + s.Cookie + "; Path=/");
        JsonObject o = new JsonObject();
        o.addProperty("UserID", u.UserID);
        o.addProperty("RoleID", u.RoleID);
        o.addProperty("UserName", u.UserName);
        o.addProperty("isDome", u.isDome);
        o.addProperty("DisplayName", u.DisplayName);
        // The company ID is stored as a string but sent as a number, so it must hold an integer
        // for parseInt to succeed.
        o.addProperty("CompanyID", Integer.parseInt(u.CompanyID));
        o.addProperty("CompanyName", co == null ? "" : co.CompanyName);
        o.addProperty("LoginToken", s.LoginToken);
        return d(o);
    }

    /**
     * Only JSON primitives are read; an object or array under the key counts as missing, unlike
     * Call.str, which would return its JSON text.
     */
    private static String optString(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    /**
     * Ends every session carrying the given login token and also the one named by the cookie, so
     * either one is enough. The answer is "d" true if at least one session ended. It never
     * refuses, even when nothing matched.
     */
    private JsonObject logOut(HttpExchange ex, JsonObject body) {
        String token = optString(body, "loginToken");
        boolean ended = false;
        for (java.util.Iterator<Session> it = state.sessions.values().iterator(); it.hasNext(); ) {
            Session s = it.next();
            if (token != null && token.equals(s.LoginToken)) {
                it.remove();
                ended = true;
            }
        }
        String cookie = sessionCookie(ex);
        if (cookie != null && state.sessions.remove(cookie) != null)
            ended = true;
        return d(new com.google.gson.JsonPrimitive(ended));
    }

    private JsonObject version() {
        JsonObject o = new JsonObject();
        o.addProperty("MinVersion", state.minVersion);
        return o;
    }

    // ---- companies, operators, services

    private JsonArray getOperatorsForCompany(Call c) throws Refused {
        Company co = company(c, c.str("companyID"));
        JsonArray a = new JsonArray();
        for (Operator op : state.operatorsOf(co.CompanyID))
            a.add(state.operatorJson(op));
        return a;
    }

    /**
     * Lists only companies whose dome is the user's company. The user's own company is not
     * included, and deeper levels are not reached.
     */
    private JsonArray getChildCompanies(Call c) {
        JsonArray a = new JsonArray();
        for (Company co : state.companies) {
            if (c.user().CompanyID.equals(co.DomeCompanyID)) {
                JsonObject o = new JsonObject();
                o.addProperty("CompanyID", co.CompanyID);
                o.addProperty("CompanyName", co.CompanyName);
                o.addProperty("DomeCompanyID", co.DomeCompanyID);
                a.add(o);
            }
        }
        return a;
    }

    /**
     * The company lookup only gates access; the same full category list is returned for every
     * company.
     */
    private JsonArray getServiceCategories(Call c) throws Refused {
        company(c, c.str("companyID"));
        JsonArray a = new JsonArray();
        for (SalonState.Category cat : state.categories) {
            JsonObject o = new JsonObject();
            o.addProperty("VisitTypeCategoryID", cat.VisitTypeCategoryID);
            o.addProperty("Name", cat.Name);
            a.add(o);
        }
        return a;
    }

    /**
     * A blank or missing serviceCategoryID returns every service. Otherwise a service's numeric
     * category ID must equal the trimmed text, so "3" matches 3 but "03" does not.
     */
    private JsonArray getServices(Call c) throws Refused {
        company(c, c.str("companyID"));
        String cat = c.str("serviceCategoryID");
        JsonArray a = new JsonArray();
        for (Service s : state.services)
            if (cat == null || cat.trim().isEmpty() || cat.trim().equals(Integer.toString(s.VisitTypeCategoryID)))
                a.add(state.serviceJson(s));
        return a;
    }

    /**
     * Both companyID and settingCompanyID must be within the user's reach. The values come from
     * the second company, in the iteration order of its Settings map.
     */
    private JsonObject getSettings(Call c) throws Refused {
        company(c, c.str("companyID"));
        Company co = company(c, c.str("settingCompanyID"));
        JsonArray values = new JsonArray();
        for (Map.Entry<String, String> e : co.Settings.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("Key", e.getKey());
            o.addProperty("Value", e.getValue());
            values.add(o);
        }
        JsonObject o = success(true);
        o.add("Values", values);
        return o;
    }

    // ---- the diary

    private JsonObject getAppointments(Call c, boolean allOperators) throws Refused {
        // Clamps the range. A missing start means today; a missing end, or one before the start,
        // means a single day. A range longer than 63 days, counting both ends, is cut to the start
        // plus 62 days.
        LocalDate from = SalonState.parseDate(c.str("startDate"));
        LocalDate to = SalonState.parseDate(c.str("endDate"));
        if (from == null)
            from = LocalDate.now();
        if (to == null || to.isBefore(from))
            to = from;
        if (to.isAfter(from.plusDays(62)))
            to = from.plusDays(62);
        String operatorID = c.str("operatorID");
        if (operatorID != null && operatorID.trim().isEmpty())
            operatorID = null;
        Company co;
        // The "2" variant always covers all operators. Its company comes from the options list of
        // key/value pairs, and the last "companyID" entry wins. Any operatorID sent with it is
        // ignored.
        if (allOperators) {
            String companyID = null;
            for (JsonElement e : c.arr("options")) {
                if (e.isJsonObject() && "companyID".equals(c.str(e.getAsJsonObject(), "key")))
                    companyID = c.str(e.getAsJsonObject(), "value");
            }
            co = company(c, companyID);
            operatorID = null;
        } else if (operatorID != null) {
            Operator op = state.operator(operatorID);
            if (op == null)
                throw new Refused("No such operator " + operatorID);
            co = company(c, op.CompanyID);
        } else {
            co = company(c, null);
        }
        // The operators sent back are all working operators of the company, even when only one
        // operator's visits and rosters are included.
        List<Operator> ops = state.workingOperatorsOf(co.CompanyID);
        Set<String> opIDs = new LinkedHashSet<>();
        for (Operator op : ops)
            if (operatorID == null || op.OperatorID.equals(operatorID))
                opIDs.add(op.OperatorID);
        List<Visit> visits = new ArrayList<>();
        for (Visit v : state.visits) {
            // Child visits of a group are left out here and fetched through getChildVisits; so are
            // visits of operators outside the selection.
            if (!v.ParentVisitID.isEmpty() || !opIDs.contains(v.OperatorID))
                continue;
            LocalDate day = SalonState.parseDate(v.Date);
            // Visits whose date cannot be read are dropped; the range check includes both end
            // days.
            if (day != null && !day.isBefore(from) && !day.isAfter(to))
                visits.add(v);
        }
        sortVisits(visits, false);
        List<Roster> rosters = new ArrayList<>();
        // Rosters are gathered day by day and, within each day, operator by operator, in the order
        // the operators were listed.
        for (LocalDate day = from; !day.isAfter(to); day = day.plusDays(1))
            for (String opID : opIDs)
                rosters.addAll(state.rostersOn(opID, day));
        JsonObject o = dayPayload(co, from, to, ops, visits, c.integer(c.body, "pageTypeID"));
        JsonArray ra = new JsonArray();
        for (Roster r : rosters)
            ra.add(state.rosterJson(r));
        o.add("Rosters", ra);
        return o;
    }

    /** The IAppointment shape: hours, operators, the visits and what they refer to. */
    private JsonObject dayPayload(Company co, LocalDate from, LocalDate to, List<Operator> ops, List<Visit> visits, Integer pageTypeID) {
        JsonObject o = new JsonObject();
        // ViewType is "day" only when the range is a single day. A range of two days or more, such
        // as the Slick list spanning several dates, is reported as "week".
        o.addProperty("ViewType", from.equals(to) ? "day" : "week");
        o.addProperty("StartDate", SalonState.formatDate(from));
        o.addProperty("EndDate", SalonState.formatDate(to));
        o.addProperty("CurrentDate", SalonState.formatDate(LocalDate.now()));
        o.addProperty("StartTime", co.StartTime);
        o.addProperty("EndTime", co.EndTime);
        o.addProperty("Interval", co.Interval);
        o.addProperty("NameDisplay", co.NameDisplay);
        o.addProperty("PageType", "Appointments");
        o.addProperty("PageTypeID", pageTypeID == null ? 1 : pageTypeID);
        o.addProperty("AutomaticRosterOff", co.AutomaticRosterOff);
        o.addProperty("SlickFeePaymentDetailsRequired", false);
        LocalDateTime now = LocalDateTime.now();
        long seconds = 0;
        // Finds the nearest visit start still in the future. For example, with visits at 09:00 and
        // 11:30 and the time now 10:00, the answer is 5400. It stays 0 when no visit is ahead or a
        // visit's date or time can't be read, and is capped at Integer.MAX_VALUE.
        for (Visit v : visits) {
            LocalDate day = SalonState.parseDate(v.Date);
            int t = SalonState.parseTime(v.Time);
            if (day == null || t < 0)
                continue;
            LocalDateTime at = day.atStartOfDay().plusMinutes(t);
            long s = java.time.Duration.between(now, at).getSeconds();
            if (s > 0 && (seconds == 0 || s < seconds))
                seconds = s;
        }
        o.addProperty("SecondsUntilFirstAppointment", seconds > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) seconds);
        JsonArray oa = new JsonArray();
        for (Operator op : ops)
            oa.add(state.operatorJson(op));
        o.add("Operators", oa);
        JsonArray va = new JsonArray();
        // Each client is listed once, in the order of their first visit; an ID with no stored
        // client is skipped.
        Set<String> clientIDs = new LinkedHashSet<>();
        for (Visit v : visits) {
            va.add(state.visitJson(v));
            clientIDs.add(v.ClientID);
        }
        o.add("Visits", va);
        JsonArray ca = new JsonArray();
        for (String id : clientIDs) {
            Client cl = state.client(id);
            if (cl != null)
                ca.add(state.clientJson(cl));
        }
        o.add("Clients", ca);
        JsonArray ta = new JsonArray();
        // VisitTypes always carries every service, not just those used by the listed visits.
        for (Service s : state.services)
            ta.add(state.serviceJson(s));
        o.add("VisitTypes", ta);
        o.add("VisitFlags", state.visitFlagsJson());
        o.add("RosterTypes", state.rosterTypesJson());
        return o;
    }

    /**
     * Sorts by date, then by start time. Unreadable dates count as the earliest possible day, so
     * they sort first in ascending order and last when newestFirst reverses the order.
     */
    private static void sortVisits(List<Visit> visits, final boolean newestFirst) {
        Comparator<Visit> cmp = Comparator.comparing((Visit v) -> {
            LocalDate d = SalonState.parseDate(v.Date);
            return d == null ? LocalDate.MIN : d;
        }).thenComparingInt(v -> SalonState.parseTime(v.Time));
        Collections.sort(visits, newestFirst ? cmp.reversed() : cmp);
    }

    private JsonObject moveAppointment(Call c) throws Refused {
        JsonObject sent = c.obj("visit");
        // The failure answer is built first, with Result false, the sent VisitID and empty
        // Message, ErrorCode and AvailableOptions. Every early return through moveFailed therefore
        // has the same fields, and only full success flips Result to true.
        JsonObject o = result(false);
        o.addProperty("VisitID", sent == null ? "" : SalonState.nz(c.str(sent, "VisitID")));
        o.addProperty("Message", "");
        o.addProperty("ErrorCode", "");
        o.add("AvailableOptions", new JsonArray());
        if (sent == null)
            return moveFailed(o, "BAD_REQUEST", "The appointment was not sent");
        Visit v = state.visit(SalonState.nz(c.str(sent, "VisitID")));
        // Children of a group can't be moved on their own, so they get NOT_FOUND like an unknown
        // visit; moving the parent shifts them below.
        if (v == null || !canAccess(c.session, v.CompanyID) || !v.ParentVisitID.isEmpty())
            return moveFailed(o, "NOT_FOUND", "That appointment no longer exists");
        // Each field the request leaves out (OperatorID, Date, Time, Duration) keeps the visit's
        // current value. The new operator must be a regular, not a system, operator of the visit's
        // own company.
        String opID = c.str(sent, "OperatorID");
        Operator op = state.operator(opID == null ? v.OperatorID : opID);
        if (op == null || op.isSystemOperator() || !op.CompanyID.equals(v.CompanyID))
            return moveFailed(o, "BAD_OPERATOR", "That staff member can't take this appointment");
        String date = c.str(sent, "Date");
        LocalDate day = SalonState.parseDate(date == null ? v.Date : date);
        String time = c.str(sent, "Time");
        int start = SalonState.parseTime(time == null ? v.Time : time);
        Integer duration = c.integer(sent, "Duration");
        int dur = duration == null ? v.Duration : duration;
        if (day == null || start < 0 || dur <= 0)
            return moveFailed(o, "BAD_TIME", "The new date or time could not be read");
        Set<String> ignore = new HashSet<>();
        ignore.add(v.VisitID);
        // A double-booked visit skips the clash check. Otherwise the visit itself is passed in the
        // ignore set, so a move that overlaps only its old position succeeds.
        Visit other = v.IsDB ? null : state.clash(op.OperatorID, day, start, start + dur, ignore);
        if (other != null)
            return moveFailed(o, "CLASH", op.DisplayName + " already has an appointment from " + other.Time + " to " + other.EndTime);
        // The old start is read before v.Time is overwritten, so the children can be shifted by
        // the same amount.
        int oldStart = SalonState.parseTime(v.Time);
        v.Date = date == null ? v.Date : date;
        v.Time = time == null ? v.Time : time;
        v.Duration = dur;
        String end = c.str(sent, "EndTime");
        // A readable EndTime from the request is kept as sent; otherwise the end is computed from
        // start plus duration.
        v.EndTime = end != null && SalonState.parseTime(end) >= 0 ? end : SalonState.formatTime(start + dur);
        v.OperatorID = op.OperatorID;
        String flags = c.str(sent, "Flags");
        if (flags != null)
            v.Flags = flags;
        // Children follow the parent's new date and operator and keep their offset. For example,
        // if the parent moves from 10:00 to 11:30, a child at 10:45 moves to 12:15 and ends 12:15
        // plus its own duration.
        for (Visit child : state.children(v.VisitID)) {
            int cs = SalonState.parseTime(child.Time) + (start - oldStart);
            child.Date = v.Date;
            child.OperatorID = v.OperatorID;
            child.Time = SalonState.formatTime(cs);
            child.EndTime = SalonState.formatTime(cs + child.Duration);
        }
        o.addProperty("Result", true);
        return o;
    }

    private static JsonObject moveFailed(JsonObject o, String code, String message) {
        o.addProperty("Message", message);
        o.addProperty("ErrorCode", code);
        return o;
    }

    /**
     * Returns Result false, never a refusal, for an unknown visit or one out of reach.
     */
    private JsonObject deleteAppointment(Call c) {
        JsonObject sent = c.obj("visit");
        Visit v = sent == null ? null : state.visit(SalonState.nz(c.str(sent, "VisitID")));
        if (v == null || !canAccess(c.session, v.CompanyID))
            return result(false);
        // The visit is removed first, so when it is a child, the check below no longer counts it.
        // If its parent has no children left, the parent goes too; otherwise the remaining group
        // is passed to reflowGroup.
        state.visits.remove(v);
        if (!v.ParentVisitID.isEmpty()) {
            Visit parent = state.visit(v.ParentVisitID);
            if (parent != null) {
                if (state.children(parent.VisitID).isEmpty())
                    state.visits.remove(parent);
                else
                    state.reflowGroup(parent);
            }
        } else {
            // Deleting a top-level visit also deletes all its children.
            state.visits.removeAll(state.children(v.VisitID));
        }
        return result(true);
    }

    private JsonObject getVisit(Call c) throws Refused {
        Visit v = visit(c, c.str("visitID"));
        JsonObject o = new JsonObject();
        o.add("Visit", state.visitJson(v));
        return o;
    }

    private JsonObject setVisitFlag(Call c) throws Refused {
        Visit v = visit(c, c.str("visitID"));
        Integer flagID = c.integer(c.body, "visitFlagID");
        // An unknown flag ID, or none, gives Success false and leaves the visit's flags unchanged.
        if (flagID == null || state.visitFlag(flagID) == null)
            return success(false);
        // The stored flag text is split into IDs, changed and joined again. Setting a flag that is
        // already there adds no duplicate, and clearing an absent flag changes nothing.
        List<String> ids = SalonState.flagIDs(v.Flags);
        String id = Integer.toString(flagID);
        if (c.bool(c.body, "state")) {
            if (!ids.contains(id))
                ids.add(id);
        } else {
            ids.remove(id);
        }
        v.Flags = SalonState.joinFlags(ids);
        return success(true);
    }

    private JsonObject updateVisitHistoryComments(Call c) throws Refused {
        Visit v = visit(c, c.str("visitID"));
        // Locked comments answer Success false without changing anything. A missing comments value
        // clears the text to "".
        if (v.CommentsLocked)
            return success(false);
        String comments = c.str("comments");
        v.Comments = comments == null ? "" : comments;
        return success(true);
    }

    /**
     * Lists the group's children, each service they use once and only when it is known, and at
     * most one client, the parent's.
     */
    private JsonObject getChildVisits(Call c) throws Refused {
        Visit parent = visit(c, c.str("parentVisitID"));
        JsonArray va = new JsonArray();
        JsonArray ta = new JsonArray();
        Set<String> types = new LinkedHashSet<>();
        for (Visit child : state.children(parent.VisitID)) {
            va.add(state.visitJson(child));
            types.add(child.VisitTypeID);
        }
        for (String t : types) {
            Service s = state.service(t);
            if (s != null)
                ta.add(state.serviceJson(s));
        }
        JsonArray ca = new JsonArray();
        Client cl = state.client(parent.ClientID);
        if (cl != null)
            ca.add(state.clientJson(cl));
        JsonObject o = new JsonObject();
        o.add("Visits", va);
        o.add("Clients", ca);
        o.add("VisitTypes", ta);
        return o;
    }

    /**
     * Adds a service to a visit. A plain visit becomes a group first: its own service turns into
     * the first child. The new service follows the last one, with the same operator and client.
     */
    private JsonObject addChildVisit(Call c) throws Refused {
        Visit parent = visit(c, c.str("parentVisitID"));
        // If a child ID is sent, its parent is used, so services are always added to the top of
        // the group.
        if (!parent.ParentVisitID.isEmpty())
            parent = visit(c, parent.ParentVisitID);
        Service s = state.service(SalonState.nz(c.str("visitTypeID")));
        // The service is checked before any change, so an unknown service leaves a plain visit
        // plain.
        if (s == null)
            return success(false);
        // On the first addition, a copy of the visit's own service, duration and price becomes the
        // first child, and the visit is marked as the group parent.
        if (!parent.IsGroupParent) {
            Visit first = newVisitLike(parent, parent.VisitTypeID, parent.Duration, parent.Price);
            first.Time = parent.Time;
            state.visits.add(first);
            parent.IsGroupParent = true;
        }
        // Like every child from newVisitLike, the new one starts at the parent's time; it is then
        // passed to reflowGroup along with the rest of the group.
        Visit added = newVisitLike(parent, s.VisitTypeID, s.Duration, s.Price);
        state.visits.add(added);
        state.reflowGroup(parent);
        JsonObject o = success(true);
        o.addProperty("ParentVisitID", parent.VisitID);
        return o;
    }

    /**
     * Gives the child a fresh ID and copies date, start, client, operator and company from the
     * parent. The end is the parent's start plus this child's own duration: a 45-minute service
     * under a 10:00 parent ends at 10:45.
     */
    private Visit newVisitLike(Visit parent, String visitTypeID, int duration, Double price) {
        Visit v = new Visit();
        v.VisitID = state.newID();
        v.ParentVisitID = parent.VisitID;
        v.Date = parent.Date;
        v.Time = parent.Time;
        v.Duration = duration;
        v.EndTime = SalonState.formatTime(SalonState.parseTime(parent.Time) + duration);
        v.Price = price;
        v.ClientID = parent.ClientID;
        v.VisitTypeID = visitTypeID;
        v.OperatorID = parent.OperatorID;
        v.CompanyID = parent.CompanyID;
        return v;
    }

    // ---- online (Slick) bookings

    private JsonObject getSlickUnapproved(Call c) throws Refused {
        Company co = company(c, c.str("companyID"));
        // Past days are included unless incCurrent is the text "false". When they are excluded,
        // today's bookings are still kept, because only days before today are skipped.
        boolean incCurrent = !"false".equalsIgnoreCase(c.str("incCurrent"));
        LocalDate today = LocalDate.now();
        List<Visit> visits = new ArrayList<>();
        Set<String> companyIDs = new LinkedHashSet<>();
        for (Visit v : state.visits) {
            if (!v.IsSlickUnconfirmed || !v.ParentVisitID.isEmpty())
                continue;
            Company vc = state.company(v.CompanyID);
            // Unconfirmed top-level online bookings of the named company or of any company
            // directly under it are included.
            if (vc == null || !(vc.CompanyID.equals(co.CompanyID) || co.CompanyID.equals(vc.DomeCompanyID)))
                continue;
            LocalDate day = SalonState.parseDate(v.Date);
            if (!incCurrent && day != null && day.isBefore(today))
                continue;
            visits.add(v);
            companyIDs.add(v.CompanyID);
        }
        sortVisits(visits, false);
        List<Operator> ops = new ArrayList<>();
        // Operators come only from companies that actually have a listed booking, so with no
        // bookings the Operators list is empty.
        for (String id : companyIDs)
            ops.addAll(state.workingOperatorsOf(id));
        // Since the visits are sorted ascending, the range spans the earliest to the latest
        // booking day. With no bookings it is today; an unreadable date also falls back to today.
        LocalDate from = visits.isEmpty() ? today : SalonState.parseDate(visits.get(0).Date);
        LocalDate to = visits.isEmpty() ? today : SalonState.parseDate(visits.get(visits.size() - 1).Date);
        JsonObject o = dayPayload(co, from == null ? today : from, to == null ? today : to, ops, visits, c.integer(c.body, "pageTypeID"));
        o.add("Rosters", new JsonArray());
        return o;
    }

    /** Approving confirms the online booking; rejecting removes it. */
    private JsonObject confirmSlick(Call c) throws Refused {
        Visit v = visit(c, c.str("VisitID"));
        if (!v.IsSlickUnconfirmed)
            return success(false);
        if ("true".equalsIgnoreCase(c.str("approve"))) {
            v.IsSlickUnconfirmed = false;
        } else {
            state.visits.removeAll(state.children(v.VisitID));
            state.visits.remove(v);
        }
        return success(true);
    }

    // ---- booking

    /** A service placed for an operator at a time: one visit of a proposed option. */
    private static final class Placed {
        Operator op;
        Service service;
        String requestedVisitTypeID;
        int start;
        int end;
    }

    /**
     * Builds a proposal only, never stored. VisitID "0" marks it as not booked, and the service
     * name and requested type are added to the usual visit shape.
     */
    private JsonObject proposedVisitJson(LocalDate day, Placed p, String clientID) {
        Visit v = new Visit();
        v.VisitID = "0";
        v.Date = SalonState.formatDate(day);
        v.Time = SalonState.formatTime(p.start);
        v.EndTime = SalonState.formatTime(p.end);
        v.Duration = p.end - p.start;
        v.Price = p.service.Price;
        v.ClientID = clientID == null ? "" : clientID;
        v.VisitTypeID = p.service.VisitTypeID;
        v.OperatorID = p.op.OperatorID;
        JsonObject o = state.visitJson(v);
        o.addProperty("RequestedVisitTypeID", p.requestedVisitTypeID);
        o.addProperty("VisitTypeName", p.service.Name);
        return o;
    }

    /** Whether the operator is free and working over [start, end) on the day. */
    private boolean fits(Company co, Operator op, LocalDate day, int start, int end) {
        return !state.isClosed(co, op.OperatorID, day, start, end) && state.clash(op.OperatorID, day, start, end, null) == null;
    }

    /** The operators a requested service may go to: the one named, or any working one for ANYOPERATOR. */
    private List<Operator> candidates(Call c, Company co, String operatorID) {
        List<Operator> l = new ArrayList<>();
        if (operatorID == null || operatorID.trim().isEmpty() || operatorID.equalsIgnoreCase("ANYOPERATOR")) {
            l.addAll(state.workingOperatorsOf(co.CompanyID));
        } else {
            Operator op = state.operator(operatorID.trim());
            if (op != null && !op.isSystemOperator() && canAccess(c.session, op.CompanyID))
                l.add(op);
        }
        return l;
    }

    /**
     * Places the services back to back from the given time. For each service, the first candidate
     * operator that fits is taken and never revisited. For example, from 10:00 a 30-minute cut and
     * a 60-minute colour take 10:00–10:30 and 10:30–11:30. Any service that can't be placed makes
     * the whole answer Success false.
     */
    private JsonObject isAppointmentSlotFree(Call c) throws Refused {
        Company co = company(c, c.str("companyID"));
        LocalDate day = SalonState.parseDate(c.str("date"));
        int start = SalonState.parseTime(c.str("time"));
        JsonArray services = c.arr("services");
        if (day == null || start < 0 || services.size() == 0)
            return success(false);
        JsonArray out = new JsonArray();
        int cur = start;
        for (JsonElement e : services) {
            if (!e.isJsonObject())
                return success(false);
            JsonObject req = e.getAsJsonObject();
            Service s = state.service(SalonState.nz(c.str(req, "VisitTypeID")));
            if (s == null)
                return success(false);
            Placed p = null;
            for (Operator op : candidates(c, co, c.str(req, "OperatorID"))) {
                if (fits(co, op, day, cur, cur + s.Duration)) {
                    p = new Placed();
                    p.op = op;
                    break;
                }
            }
            if (p == null)
                return success(false);
            p.service = s;
            p.requestedVisitTypeID = s.VisitTypeID;
            p.start = cur;
            p.end = cur + s.Duration;
            out.add(proposedVisitJson(day, p, ""));
            cur = p.end;
        }
        JsonObject o = success(true);
        o.add("Appointments", out);
        return o;
    }

    /**
     * Searches the requested day, from the part of day asked for (morning, lunchtime, afternoon,
     * evening, "" for the whole day, or a time to resume from), for start times at which every
     * requested service fits back to back with its operator (any working operator for
     * ANYOPERATOR). Returns up to maxOptions options in time order, with MoreAvailable and the
     * NextTime to resume from when there are more.
     */
    private JsonObject getAppointmentOptions(Call c) throws Refused {
        Company co = company(c, c.str("companyID"));
        String clientID = c.str("clientID");
        // The client must exist and be in reach, or the call is refused; its value is only used to
        // fill ClientID in the proposals.
        client(c, clientID);
        LocalDate day = SalonState.parseDate(c.str("date"));
        Integer maxOptions = c.integer(c.body, "maxOptions");
        // A missing, zero or negative maxOptions means 5, and anything above 100 is cut to 100.
        int max = maxOptions == null || maxOptions <= 0 ? 5 : Math.min(maxOptions, 100);
        JsonArray services = c.arr("services");
        if (day == null || services.size() == 0)
            return success(false);
        List<Service> wanted = new ArrayList<>();
        List<List<Operator>> choices = new ArrayList<>();
        for (JsonElement e : services) {
            if (!e.isJsonObject())
                return success(false);
            JsonObject req = e.getAsJsonObject();
            Service s = state.service(SalonState.nz(c.str(req, "VisitTypeID")));
            List<Operator> ops = candidates(c, co, c.str(req, "OperatorID"));
            if (s == null || ops.isEmpty())
                return success(false);
            wanted.add(s);
            choices.add(ops);
        }
        // Searching is bounded by the company's opening and closing times as hoursToMinutes
        // converts them.
        int open = SalonState.hoursToMinutes(co.StartTime);
        int close = SalonState.hoursToMinutes(co.EndTime);
        int from = open;
        int until = close;
        // Lower-cased and stripped of spaces, so "Lunch Time" matches "lunchtime". Morning runs
        // from opening to 12:00, lunchtime 12:00–14:00, afternoon 14:00–17:00 and evening 17:00 to
        // closing.
        String time = SalonState.nz(c.str("time")).trim().toLowerCase(Locale.ROOT).replace(" ", "");
        if (time.equals("morning")) {
            until = 12 * 60;
        } else if (time.equals("lunchtime")) {
            from = 12 * 60;
            until = 14 * 60;
        } else if (time.equals("afternoon")) {
            from = 14 * 60;
            until = 17 * 60;
        } else if (time.equals("evening")) {
            from = 17 * 60;
        } else if (!time.isEmpty() && SalonState.parseTime(c.str("time")) >= 0) {
            from = SalonState.parseTime(c.str("time"));
        }
        // For today, starts at least one minute after now: at 10:07 the search begins at 10:08.
        if (day.equals(LocalDate.now())) {
            LocalTime now = LocalTime.now();
            from = Math.max(from, now.getHour() * 60 + now.getMinute() + 1);
        }
        if (from < open)
            from = open;
        int step = co.Interval > 0 ? co.Interval : 15;
        // Rounds the start up onto the company's slot grid, counted from opening, with 15 minutes
        // when Interval is not positive. For example, with opening 09:00 (540), step 15 and from
        // 10:08 (608): 540 + ceil(68 / 15) × 15 = 615, which is 10:15.
        int first = open + ((from - open + step - 1) / step) * step;

        JsonArray options = new JsonArray();
        boolean more = false;
        int nextStart = -1;
        int[] pick = new int[wanted.size()];
        search:
        for (int start = first; start < until && start < close; start += step) {
            // pick works like an odometer over each service's candidate operators, with the last
            // service turning fastest. For two services with 2 and 3 candidates, the six
            // combinations go (0,0), (0,1), (0,2), (1,0) and so on. Every combination that fits
            // becomes its own option, so one start time can yield several.
            java.util.Arrays.fill(pick, 0);
            while (true) {
                List<Placed> placed = place(co, day, start, wanted, choices, pick);
                if (placed != null) {
                    // Finding one more fitting option after max are collected ends the whole
                    // search. That option's start time becomes NextTime, and MoreAvailable is set.
                    if (options.size() >= max) {
                        more = true;
                        nextStart = start;
                        break search;
                    }
                    options.add(optionJson(day, placed, clientID));
                }
                int i = pick.length - 1;
                while (i >= 0 && ++pick[i] >= choices.get(i).size()) {
                    pick[i] = 0;
                    i--;
                }
                // When every digit has rolled over, all combinations for this start are done and
                // the loop moves to the next slot.
                if (i < 0)
                    break;
            }
        }
        JsonObject o = success(true);
        o.add("Options", options);
        o.addProperty("MoreAvailable", more);
        o.addProperty("NextTime", more ? SalonState.formatTime(nextStart) : "");
        return o;
    }

    /** The services placed back to back from start with the picked operators, or null if one doesn't fit. */
    private List<Placed> place(Company co, LocalDate day, int start, List<Service> wanted, List<List<Operator>> choices, int[] pick) {
        List<Placed> l = new ArrayList<>();
        int cur = start;
        for (int i = 0; i < wanted.size(); i++) {
            Placed p = new Placed();
            p.op = choices.get(i).get(pick[i]);
            p.service = wanted.get(i);
            p.requestedVisitTypeID = p.service.VisitTypeID;
            p.start = cur;
            p.end = cur + p.service.Duration;
            if (!fits(co, p.op, day, p.start, p.end))
                return null;
            l.add(p);
            cur = p.end;
        }
        return l;
    }

    /**
     * The option spans the first service's start to the last one's end; Duration is that span in
     * minutes.
     */
    private JsonObject optionJson(LocalDate day, List<Placed> placed, String clientID) {
        JsonObject o = new JsonObject();
        int start = placed.get(0).start;
        int end = placed.get(placed.size() - 1).end;
        o.addProperty("Date", SalonState.formatDate(day));
        o.addProperty("Time", SalonState.formatTime(start));
        o.addProperty("EndTime", SalonState.formatTime(end));
        o.addProperty("Duration", end - start);
        JsonArray list = new JsonArray();
        for (Placed p : placed)
            list.add(proposedVisitJson(day, p, clientID));
        o.add("VisitList", list);
        return o;
    }

    /**
     * Books the proposed visits for the client, all or none: each must name a known operator and
     * service and clash with no other visit of its operator (nor with one booked alongside it).
     * The Date and Time strings are kept as proposed.
     */
    private JsonObject bookAppointment(Call c) throws Refused {
        Client cl = client(c, c.str("clientID"));
        // The company is only checked for access; each visit takes the company of its operator
        // instead.
        company(c, c.str("companyID"));
        JsonArray appointments = c.arr("appointments");
        if (appointments.size() == 0)
            return success(false);
        List<Visit> booked = new ArrayList<>();
        for (JsonElement e : appointments) {
            if (!e.isJsonObject())
                return success(false);
            JsonObject a = e.getAsJsonObject();
            Operator op = state.operator(SalonState.nz(c.str(a, "OperatorID")));
            Service s = state.service(SalonState.nz(c.str(a, "VisitTypeID")));
            LocalDate day = SalonState.parseDate(c.str(a, "Date"));
            int start = SalonState.parseTime(c.str(a, "Time"));
            // Any bad entry returns Success false before anything is stored, because the new
            // visits wait in booked until the whole list passes.
            if (op == null || op.isSystemOperator() || !canAccess(c.session, op.CompanyID) || s == null || day == null || start < 0)
                return success(false);
            Integer duration = c.integer(a, "Duration");
            // A missing or non-positive Duration falls back to the service's own duration.
            int dur = duration == null || duration <= 0 ? s.Duration : duration;
            boolean doubleBooking = c.bool(a, "isDB");
            if (!doubleBooking && state.clash(op.OperatorID, day, start, start + dur, null) != null)
                return success(false);
            // Checks against earlier entries of the same request for the same operator and day.
            // Overlap means each one starts before the other ends: 10:00 for 30 minutes and 10:15
            // clash, but 10:30 does not. A double booking skips this check too.
            for (Visit b : booked) {
                int bs = SalonState.parseTime(b.Time);
                if (b.OperatorID.equals(op.OperatorID) && day.equals(SalonState.parseDate(b.Date))
                        && bs < start + dur && start < bs + b.Duration && !doubleBooking)
                    return success(false);
            }
            Visit v = new Visit();
            // A placeholder ID; real IDs are given only once every entry has passed.
            v.VisitID = "pending";
            // Date and Time are kept exactly as the request wrote them, not rewritten in the
            // parsed form.
            v.Date = c.str(a, "Date");
            v.Time = c.str(a, "Time");
            String end = c.str(a, "EndTime");
            v.EndTime = end != null && SalonState.parseTime(end) >= 0 ? end : SalonState.formatTime(start + dur);
            v.Duration = dur;
            Double price = c.number(a, "Price");
            v.Price = price == null ? s.Price : price;
            v.ClientID = cl.ClientID;
            v.VisitTypeID = s.VisitTypeID;
            v.OperatorID = op.OperatorID;
            v.CompanyID = op.CompanyID;
            v.IsDB = doubleBooking;
            v.IsClass = c.bool(a, "isClass");
            booked.add(v);
        }
        for (Visit v : booked) {
            v.VisitID = state.newID();
            state.visits.add(v);
        }
        boolean confirm = false;
        // A confirmation goes out only when the options list has key "sendConfirmation" with value
        // "Y" in any case.
        for (JsonElement e : c.arr("options"))
            if (e.isJsonObject() && "sendConfirmation".equals(c.str(e.getAsJsonObject(), "key"))
                    && "Y".equalsIgnoreCase(c.str(e.getAsJsonObject(), "value")))
                confirm = true;
        // Needs a mobile number on the client. The message uses the first booked visit's company,
        // date and time, and is only recorded in sentSms through recordSms.
        if (confirm && !SalonState.nz(cl.Mobile).trim().isEmpty()) {
            Visit first = booked.get(0);
            Company co = state.company(first.CompanyID);
            recordSms("confirmation", cl, c.user(), "Hi " + cl.Firstname + ", your appointment at "
                    + (co == null ? "the salon" : co.CompanyName) + " is confirmed for " + first.Date + " at " + first.Time + ".");
        }
        return success(true);
    }

    // ---- clients

    private JsonArray searchClients(Call c) throws Refused {
        // Searches only the named company, or the user's own, and not its child companies.
        Company co = company(c, c.str("companyID"));
        String term = SalonState.nz(c.str("searchTerm")).trim().toLowerCase(Locale.ROOT);
        String digits = term.replaceAll("[^0-9]", "");
        List<Client> found = new ArrayList<>();
        for (Client cl : state.clients) {
            if (!cl.CompanyID.equals(co.CompanyID))
                continue;
            // The term is matched against "first surname", "surname first", "surname, first", the
            // display name and the email, joined with "|" and lower-cased. A search for "smith, j"
            // thus matches through the third form.
            String names = (cl.Firstname + " " + cl.Surname + "|" + cl.Surname + " " + cl.Firstname + "|"
                    + cl.Surname + ", " + cl.Firstname + "|" + cl.DisplayName + "|" + cl.Email).toLowerCase(Locale.ROOT);
            String mobile = SalonState.nz(cl.Mobile).replaceAll("[^0-9]", "");
            // Digit matching needs at least three digits and ignores spacing: "0412 3" becomes
            // "04123", which matches a mobile stored as "0412 345 678". An empty term returns
            // every client of the company.
            if (term.isEmpty() || names.contains(term) || (digits.length() >= 3 && mobile.contains(digits)))
                found.add(cl);
        }
        // Sorted by surname, then first name, ignoring case.
        Collections.sort(found, Comparator.comparing((Client x) -> x.Surname.toLowerCase(Locale.ROOT))
                .thenComparing(x -> x.Firstname.toLowerCase(Locale.ROOT)));
        JsonArray a = new JsonArray();
        for (Client cl : found)
            a.add(state.clientJson(cl));
        return a;
    }

    private JsonObject getClientForID(Call c) throws Refused {
        return state.clientJson(client(c, c.str("id")));
    }

    /**
     * Lists only top-level, confirmed visits, newest first. For a group, the name is built from
     * its children's known services joined with " + ", such as "Cut + Colour", while the colour
     * stays that of the parent's own service.
     */
    private JsonObject getClientHistory(Call c) throws Refused {
        Client cl = client(c, c.str("clientID"));
        List<Visit> visits = new ArrayList<>();
        for (Visit v : state.visits)
            if (cl.ClientID.equals(v.ClientID) && v.ParentVisitID.isEmpty() && !v.IsSlickUnconfirmed)
                visits.add(v);
        sortVisits(visits, true);
        JsonArray rows = new JsonArray();
        for (Visit v : visits) {
            Service s = state.service(v.VisitTypeID);
            String name = s == null ? "" : s.Name;
            if (v.IsGroupParent) {
                StringBuilder sb = new StringBuilder();
                for (Visit child : state.children(v.VisitID)) {
                    Service cs = state.service(child.VisitTypeID);
                    if (cs != null)
                        sb.append(sb.length() > 0 ? " + " : "").append(cs.Name);
                }
                if (sb.length() > 0)
                    name = sb.toString();
            }
            JsonObject r = new JsonObject();
            r.addProperty("VisitID", v.VisitID);
            r.addProperty("Date", v.Date);
            r.addProperty("ClientID", v.ClientID);
            r.addProperty("VisitTypeID", v.VisitTypeID);
            r.addProperty("VisitTypeName", name);
            r.addProperty("VisitTypeDisplayColour", s == null ? "" : SalonState.nz(s.DisplayColour));
            r.addProperty("OperatorID", v.OperatorID);
            r.addProperty("Comments", SalonState.nz(v.Comments));
            rows.add(r);
        }
        JsonObject o = new JsonObject();
        o.add("Client", state.clientJson(cl));
        o.add("VisitHistory", rows);
        return o;
    }

    /** Copies the client fields the app sends; false when the name is missing or a contact the company requires is empty. */
    private boolean applyClientFields(Call c, JsonObject sent, Client cl, Map<String, String> settings) {
        for (String key : new String[]{"Firstname", "Surname", "Mobile", "Email"}) {
            String v = c.str(sent, key);
            if (v == null)
                continue;
            v = v.trim();
            if (key.equals("Firstname")) cl.Firstname = v;
            if (key.equals("Surname")) cl.Surname = v;
            if (key.equals("Mobile")) cl.Mobile = v;
            if (key.equals("Email")) cl.Email = v;
        }
        if (sent.has("SMSPromotionEnabled")) cl.SMSPromotionEnabled = c.bool(sent, "SMSPromotionEnabled");
        if (sent.has("EmailPromotionEnabled")) cl.EmailPromotionEnabled = c.bool(sent, "EmailPromotionEnabled");
        if (sent.has("SMSReminderEnabled")) cl.SMSReminderEnabled = c.bool(sent, "SMSReminderEnabled");
        if (sent.has("EmailReminderEnabled")) cl.EmailReminderEnabled = c.bool(sent, "EmailReminderEnabled");
        cl.DisplayName = (cl.Firstname + " " + cl.Surname).trim();
        if (cl.Firstname.isEmpty() && cl.Surname.isEmpty())
            return false;
        // A requirement holds unless the setting is exactly "false". A company with no
        // CLIENT_REQUIRES_EMAIL setting therefore rejects a client with no email.
        if (settings != null) {
            if (!"false".equals(settings.get("CLIENT_REQUIRES_EMAIL")) && cl.Email.isEmpty())
                return false;
            if (!"false".equals(settings.get("CLIENT_REQUIRES_MOBILE")) && cl.Mobile.isEmpty())
                return false;
        }
        return true;
    }

    private JsonObject addClient(Call c) throws Refused {
        JsonObject sent = c.obj("client");
        if (sent == null)
            throw new Refused("No client sent");
        // The company comes from the sent client's CompanyID, or the user's own when it is blank.
        Company co = company(c, c.str(sent, "CompanyID"));
        Client cl = new Client();
        cl.CompanyID = co.CompanyID;
        if (!applyClientFields(c, sent, cl, co.Settings))
            throw new Refused("The client needs a name and the contact details the company requires");
        // The ID is given and the client stored only after the fields pass, so a rejected client
        // never appears in the list.
        cl.ClientID = state.newID();
        state.clients.add(cl);
        JsonObject o = result(true);
        o.addProperty("ClientID", cl.ClientID);
        return o;
    }

    private JsonObject updateClient(Call c) throws Refused {
        JsonObject sent = c.obj("client");
        if (sent == null)
            throw new Refused("No client sent");
        Client cl = client(c, c.str(sent, "ClientID"));
        // Changes go to a copy made through Gson, so a rejected update leaves the stored client as
        // it was. The copy then takes the stored one's place at the same index, keeping the list
        // order.
        Client changed = GSON.fromJson(GSON.toJson(cl), Client.class);
        if (!applyClientFields(c, sent, changed, state.settings(cl.CompanyID)))
            throw new Refused("The client needs a name and the contact details the company requires");
        state.clients.set(state.clients.indexOf(cl), changed);
        JsonObject o = result(true);
        o.addProperty("ClientID", changed.ClientID);
        return o;
    }

    private JsonElement uploadClientImage(Call c) throws Refused {
        Client cl = client(c, c.str("clientID"));
        String pic = SalonState.nz(c.str("pic")).trim();
        // A data URL prefix such as data:image/png;base64, is cut off at the first comma. The MIME
        // decoder accepts line breaks inside the Base64 text.
        int comma = pic.indexOf(',');
        if (pic.startsWith("data:") && comma > 0)
            pic = pic.substring(comma + 1);
        byte[] data;
        try {
            data = Base64.getMimeDecoder().decode(pic);
        } catch (IllegalArgumentException e) {
            data = new byte[0];
        }
        // The data must decode to something ImageIO can read. Failure is answered as a message
        // string in "d", not as a refusal, so "d" is not null either way.
        if (data.length == 0 || readImage(data) == null)
            return new com.google.gson.JsonPrimitive("The picture could not be read");
        // A new picture replaces any earlier one for the client.
        state.clientPictures.put(cl.ClientID, data);
        return new com.google.gson.JsonPrimitive("OK");
    }

    /**
     * Gives null for data ImageIO can't read, whether it has no reader for the format or the data
     * is broken.
     */
    private static BufferedImage readImage(byte[] data) {
        try {
            return ImageIO.read(new ByteArrayInputStream(data));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** The client's stored picture, or 200 with no body (the app's "no picture") when none or refused. */
    private void handlePicture(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        byte[] pic = null;
        // The lock is held only for the session and client lookups; the bytes are sent after it is
        // released.
        synchronized (state) {
            String cookie = sessionCookie(ex);
            Session s = cookie == null ? null : state.sessions.get(cookie);
            Client cl = state.client(SalonState.nz(q.get("ClientID")).trim());
            if (s != null && cl != null && canAccess(s, cl.CompanyID))
                pic = state.clientPictures.get(cl.ClientID);
        }
        if (pic == null) {
            send(ex, 200, "image/jpeg", new byte[0]);
            return;
        }
        send(ex, 200, imageType(pic), pic);
    }

    /**
     * Checks the PNG and GIF signatures at the start of the data; anything else is labelled JPEG,
     * including other formats ImageIO may have accepted.
     */
    private static String imageType(byte[] data) {
        if (data.length > 3 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G')
            return "image/png";
        if (data.length > 3 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F')
            return "image/gif";
        return "image/jpeg";
    }

    // ---- client files: signed one-time upload, listing and serving

    private JsonObject signUploadRequest(Call c) throws Refused {
        Client cl = client(c, c.str("clientID"));
        company(c, c.str("companyID"));
        // A blank visit ID becomes "0", which getClientFileMetaData treats as "all of the client's
        // files".
        String visitID = SalonState.nz(c.str("visitID")).trim();
        if (visitID.isEmpty())
            visitID = "0";
        // The file name is taken from the "file" parameter of the urlParams text and defaults to
        // clientID<id>_visitID<visit>.jpg.
        String name = query(SalonState.nz(c.str("urlParams"))).get("file");
        if (name == null || name.trim().isEmpty())
            name = "clientID" + cl.ClientID + "_visitID" + visitID + ".jpg";
        // Every character other than letters, digits, ".", "_" and "-" becomes "_", so "my photo
        // (1).png" turns into "my_photo__1_.png".
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        UploadTicket t = new UploadTicket();
        t.Token = randomHex(16);
        t.ClientID = cl.ClientID;
        t.CompanyID = cl.CompanyID;
        t.VisitID = visitID;
        t.FileName = name;
        state.uploadTickets.put(t.Token, t);
        String url;
        try {
            url = origin(c.ex) + "/upload/" + t.Token + "?file=" + URLEncoder.encode(name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        JsonObject o = new JsonObject();
        // signature, api_key and timestamp fill out the answer's fields; handleUpload checks only
        // the token in the signed URL's path.
        o.addProperty("signature", randomHex(20));
        o.addProperty("api_key", "salon-local");
        o.addProperty("timestamp", Long.toString(System.currentTimeMillis() / 1000));
        o.addProperty("signedURL", url);
        return o;
    }

    /** PUT of the file to a signed URL: 200 once, then the ticket is spent (403). */
    private void handleUpload(HttpExchange ex, String token) throws IOException {
        // The body is read before the lock is taken, so a large upload does not hold up other
        // calls.
        byte[] data = readAll(ex.getRequestBody());
        int code;
        synchronized (state) {
            UploadTicket t = state.uploadTickets.get(token);
            // An unknown or spent token gets 403. An empty body gets 400 and leaves the ticket
            // unspent for another try.
            if (t == null || t.Used) {
                code = 403;
            } else if (data.length == 0) {
                code = 400;
            } else {
                // The ticket is spent at the first non-empty upload. The stored name is the one
                // fixed when the URL was signed; the ?file= parameter of the PUT is not read.
                t.Used = true;
                ClientFile f = new ClientFile();
                f.FileID = randomHex(12);
                f.ClientID = t.ClientID;
                f.CompanyID = t.CompanyID;
                f.VisitID = t.VisitID;
                f.Name = t.FileName;
                f.Data = data;
                f.Created = LocalDateTime.now();
                BufferedImage img = readImage(data);
                f.IsImage = img != null;
                f.ContentType = f.IsImage ? imageType(data) : "application/octet-stream";
                // Non-images keep their own bytes as the thumbnail, so a thumb request for them
                // returns the whole file.
                f.Thumbnail = f.IsImage ? thumbnail(img, data) : data;
                state.clientFiles.add(f);
                code = 200;
            }
        }
        send(ex, code, "text/plain", bytes(code == 200 ? "OK" : "Refused"));
    }

    /** A JPEG at most 200 px on its longer side (the original when it is already small). */
    private static byte[] thumbnail(BufferedImage img, byte[] original) {
        int w = img.getWidth();
        int h = img.getHeight();
        int max = Math.max(w, h);
        if (max <= 200)
            return original;
        int tw = Math.max(1, w * 200 / max);
        int th = Math.max(1, h * 200 / max);
        BufferedImage small = new BufferedImage(tw, th, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = small.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(img, 0, 0, tw, th, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(small, "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            return original;
        }
    }

    /**
     * Finds the file by the first path segment alone; the name segment is not compared with the
     * stored one.
     */
    private void handleFile(HttpExchange ex, String rest) throws IOException {
        String[] parts = rest.split("/");
        ClientFile found = null;
        synchronized (state) {
            for (ClientFile f : state.clientFiles)
                if (parts.length > 0 && f.FileID.equals(parts[0]))
                    found = f;
        }
        if (found == null) {
            send(ex, 404, "text/plain", bytes("Not found"));
            return;
        }
        // A thumbnail needs three segments, fileID/thumb/name; fileID/thumb alone has only two and
        // serves the full file.
        boolean thumb = parts.length > 2 && parts[1].equals("thumb");
        send(ex, 200, thumb && found.IsImage ? "image/jpeg" : found.ContentType, thumb ? found.Thumbnail : found.Data);
    }

    private JsonObject getClientFileMetaData(Call c) throws Refused {
        Client cl = client(c, c.str("clientID"));
        company(c, c.str("companyID"));
        String visitID = SalonState.nz(c.str("visitID")).trim();
        boolean onlyImages = c.bool(c.body, "onlyImages");
        List<ClientFile> files = new ArrayList<>();
        for (ClientFile f : state.clientFiles)
            if (f.ClientID.equals(cl.ClientID) && (visitID.isEmpty() || visitID.equals("0") || visitID.equals(f.VisitID)))
                files.add(f);
        // Newest first, by upload time.
        Collections.sort(files, (a, b) -> b.Created.compareTo(a.Created));
        String origin = origin(c.ex);
        JsonArray images = new JsonArray();
        JsonArray others = new JsonArray();
        for (ClientFile f : files) {
            String url = origin + "/files/" + f.FileID + "/";
            String encoded;
            try {
                // Spaces are encoded as %20 rather than "+" for use in a path; names made by
                // signUploadRequest contain none, but stored names from elsewhere may.
                encoded = URLEncoder.encode(f.Name, "UTF-8").replace("+", "%20");
            } catch (UnsupportedEncodingException e) {
                encoded = f.Name;
            }
            JsonObject o = new JsonObject();
            o.addProperty("visitID", f.VisitID);
            o.addProperty("resourceType", f.IsImage ? "image" : "raw");
            o.addProperty("name", f.Name);
            o.addProperty("isImage", f.IsImage);
            o.addProperty("path", url + encoded);
            o.addProperty("thumbnail_path", url + "thumb/" + encoded);
            o.addProperty("filesize_bytes", f.Data.length);
            // Below 1024 bytes the size is given in bytes; otherwise in kilobytes rounded up, so
            // 500 gives "500 B" and 1500 gives "2 KB".
            o.addProperty("filesize", f.Data.length < 1024 ? f.Data.length + " B" : ((f.Data.length + 1023) / 1024) + " KB");
            int dot = f.Name.lastIndexOf('.');
            o.addProperty("ext", dot >= 0 ? f.Name.substring(dot + 1).toLowerCase(Locale.ROOT) : "");
            o.addProperty("created", f.Created.format(CREATED));
            JsonArray tags = new JsonArray();
            for (String t : f.Tags)
                tags.add(t);
            o.add("tags", tags);
            // Images are always listed. Other files are listed only when onlyImages is false or
            // missing.
            if (f.IsImage)
                images.add(o);
            else if (!onlyImages)
                others.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("Images", images);
        o.add("Files", others);
        return o;
    }

    // ---- messages: SMS and push

    private void recordSms(String kind, Client cl, User by, String message) {
        SentSms m = new SentSms();
        m.Kind = kind;
        m.ClientID = cl.ClientID;
        m.CompanyID = cl.CompanyID;
        m.Mobile = cl.Mobile;
        m.Message = message;
        m.SentBy = by.UserName;
        m.SentAt = LocalDateTime.now();
        state.sentSms.add(m);
    }

    private JsonObject sendSMS(Call c) throws Refused {
        Client cl = client(c, c.str("clientID"));
        company(c, c.str("companyID"));
        String message = SalonState.nz(c.str("message")).trim();
        String error = null;
        Map<String, String> settings = state.settings(cl.CompanyID);
        // Role "2" may send only when the client's company has ALLOW_STAFF_TO_SMS set to exactly
        // "true". The checks run in order (role, then mobile, then message), and only the first
        // failure is reported.
        if ("2".equals(c.user().RoleID) && (settings == null || !"true".equals(settings.get("ALLOW_STAFF_TO_SMS"))))
            error = "Staff are not allowed to send SMS";
        else if (SalonState.nz(cl.Mobile).trim().isEmpty())
            error = "The client has no mobile number";
        else if (message.isEmpty())
            error = "The message is empty";
        if (error != null) {
            JsonObject o = success(false);
            JsonObject err = new JsonObject();
            err.addProperty("ErrorMessage", error);
            o.add("Error", err);
            return o;
        }
        recordSms("manual", cl, c.user(), message);
        return success(true);
    }

    private JsonObject registerForPushNotifications(Call c) throws Refused {
        Company co = company(c, c.str("companyID"));
        String token = SalonState.nz(c.str("deviceToken")).trim();
        Operator op = state.operator(SalonState.nz(c.str("operatorID")));
        // The operator must belong to the named company; a blank token or unknown operator also
        // gives Success false.
        if (token.isEmpty() || op == null || !op.CompanyID.equals(co.CompanyID))
            return success(false);
        Device dev = null;
        // A device token already registered is updated in place rather than added again, so
        // re-registering moves it to the new company, operator and user.
        for (Device d : state.devices)
            if (d.DeviceToken.equals(token))
                dev = d;
        if (dev == null) {
            dev = new Device();
            dev.DeviceToken = token;
            state.devices.add(dev);
        }
        dev.DeviceName = c.str("deviceName");
        dev.DeviceType = c.str("deviceType");
        dev.DeviceUUID = c.str("deviceUUID");
        dev.CompanyID = co.CompanyID;
        dev.OperatorID = op.OperatorID;
        dev.UserName = c.user().UserName;
        dev.RegisteredAt = LocalDateTime.now();
        return success(true);
    }

    /** Records a test push to the devices registered for the company and operator; refused when there are none. */
    private JsonElement testPushNotification(Call c) throws Refused {
        Company co = company(c, c.str("companyID"));
        // The operator ID is trimmed and must equal a device's stored operator ID exactly.
        String operatorID = SalonState.nz(c.str("operatorID")).trim();
        TestPush p = new TestPush();
        for (Device d : state.devices)
            if (d.CompanyID.equals(co.CompanyID) && d.OperatorID.equals(operatorID))
                p.DeviceTokens.add(d.DeviceToken);
        if (p.DeviceTokens.isEmpty()) {
            JsonObject o = success(false);
            o.addProperty("Message", "No device is registered for that company and operator");
            return o;
        }
        p.CompanyID = co.CompanyID;
        p.OperatorID = operatorID;
        p.RoleName = c.str("roleName");
        p.SentBy = c.user().UserName;
        p.SentAt = LocalDateTime.now();
        state.testPushes.add(p);
        // On success, "d" is a plain message string with the device count, for example "Test
        // notification sent to 2 device(s)".
        return new com.google.gson.JsonPrimitive("Test notification sent to " + p.DeviceTokens.size() + " device(s)");
    }
}
