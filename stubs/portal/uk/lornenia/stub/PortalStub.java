/*
 * A stand-in for the LorneNia portal's API, for tests and the start. It serves
 * https://portal.example (the hosts file and the self-signed portal.p12 in stubs/portal point that
 * name at 127.0.0.1:443) with the calls of shared/API.md: owner login, activation, the
 * {api_base} calls, the portal's protected streams, evidence and documents, avatars, chat files,
 * the update APK, and the onboarding proof and vault verify endpoints. Its state is in memory and
 * every reply is computed from that state and the request; reset() puts the seed back. The static
 * hooks below let tests and the start drive it (revoke a session, sign a stream URL, turn an
 * update on, end a journey) and look at what it stored.
 */
package uk.lornenia.stub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PortalStub {
    public static final String HOST = "https://portal.example";
    public static final String API_BASE = HOST + "/wp-json/lornenia-mobile/v1";
    public static final String PROOF_URL = HOST + "/wp-json/lornenia-onboarding/v1/biometric-proof";
    public static final String VAULT_VERIFY_URL = HOST + "/wp-json/lornenia-vault/v1/verify";
    public static final String DISPATCHER = "lornenia-demo";
    public static final String HUB_URL = HOST + "/?lm_daily_hub=1&dispatcher=" + DISPATCHER;
    public static final String CONTROL_URL = HOST + "/?lm_lornenia_control=1&dispatcher=" + DISPATCHER;

    public static final String OWNER = "owner@lornenia.example";
    public static final String OPS = "ops@lornenia.example";
    public static final String DRIVER = "driver1@lornenia.example";
    public static final String DRIVER2 = "driver2@lornenia.example";
    public static final String PASSWORD = "lornenia-pass";
    public static final String ACTIVATE_OWNER = "OWNER-7Q2K";
    public static final String ACTIVATE_OPS = "OPS-4M8P";
    public static final String ACTIVATE_DRIVER = "DRIVER-9X3T";
    public static final String ACTIVATE_DRIVER2 = "DRIVER-2H6W";

    private static final String LOGIN_PATH = "/wp-json/lornenia-owner-login/v1/login";
    private static final String API_PATH = "/wp-json/lornenia-mobile/v1";
    private static final String PROOF_PATH = "/wp-json/lornenia-onboarding/v1/biometric-proof";
    private static final String VAULT_PATH = "/wp-json/lornenia-vault/v1/verify";
    private static final String COOKIE_NAME = "lornenia_portal";
    private static final String[] DOCUMENT_KEYS = {"lmdh_driver_private_evidence", "lmdh_private_evidence", "lmv2_tenant_receipt", "lm_scv2_private_file"};
    private static final Pattern CHALLENGE = Pattern.compile("[A-Za-z0-9_-]{16,128}");
    private static final String PHOTO_MESSAGE = "Choose a JPG, PNG or WebP image.";
    private static final String ACCESS_STOPPED = "Your LorneNia access has stopped on this phone. Ask LorneNia for a new personal link.";

    // The server is shared by every copy of this class in the JVM (Robolectric loads its own copy);
    // the copy that called start() last serves its state.
    private static final String SERVER_KEY = "uk.lornenia.stub.server";
    private static final String OWNER_KEY = "uk.lornenia.stub.owner";
    private static final String COPY_ID = "copy-" + System.identityHashCode(PortalStub.class);

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final byte[] SECRET = randomBytes(32);
    private static final byte[] CONTRACT_PDF = pdf("LorneNia driver contract - Dana Driver");
    private static final byte[] MANIFEST_PDF = pdf("Manifest 5101 - Manchester to Leeds");
    private static final byte[] RECEIPT_PDF = pdf("Receipt 77 - LorneNia tenant");
    private static final byte[] STATEMENT_PDF = pdf("Statement 12 - LorneNia");
    private static final byte[] NOTE_PDF = pdf("Delivery note 5101");
    private static final byte[] LICENCE_JPG = image("jpg", 0x2E7D32, 48);
    private static final byte[] EOD_JPG = image("jpg", 0xFF7900, 48);
    private static final byte[] POD_JPG = image("jpg", 0x1565C0, 48);
    private static final byte[] BADGE_PNG = image("png", 0xFFB300, 32);

    private static final Map<String, Account> accounts = new LinkedHashMap<>();
    private static final Map<String, String> codes = new HashMap<>();
    private static final Set<String> usedCodes = new HashSet<>();
    private static final Map<String, Session> sessions = new HashMap<>();
    private static final Map<String, ChatThread> threads = new LinkedHashMap<>();
    private static final Map<String, StoredFile> chatFiles = new HashMap<>();
    private static final Map<String, Event> events = new LinkedHashMap<>();
    private static final Map<String, Assignment> assignments = new HashMap<>();
    private static final Map<String, StoredFile> streams = new HashMap<>();
    private static final Map<String, StoredFile> documents = new HashMap<>();
    private static final Map<String, String> pushTokens = new HashMap<>();
    private static final Set<String> readEvents = new HashSet<>();
    private static final Set<String> endedJourneys = new HashSet<>();
    private static String updateVersion = "";
    private static byte[] updateApk = new byte[0];
    private static String updateSha = "";
    private static int photoVersion;
    private static int messageCount;
    private static boolean external;

    static { reset(); }

    private PortalStub() {}

    private static final class Account {
        final String id, email, name, role;
        final Map<LocalDate, String> days = new HashMap<>();
        byte[] photo;
        String photoExt = "";
        int photoVersion;
        boolean custom;
        Account(String id, String email, String name, String role) { this.id = id; this.email = email; this.name = name; this.role = role; }
    }
    private record ChatThread(String key, String type, boolean archived, String title, String subtitle, List<Account> members,
            List<Message> messages, Map<Account, Integer> unread) {}
    private record Event(String id, Account account, String title, String body, String deepLink, Instant at) {}
    private record Assignment(String id, Account driver, List<String> fixes) {}
    private record Session(String token, Account account, String deviceId) {}
    private record Message(String id, Account sender, String body, StoredFile file, Instant at) {}
    private record StoredFile(String id, String name, String type, byte[] bytes) {}
    private record Part(String filename, String type, byte[] bytes) {}
    private record Reply(int status, String type, byte[] bytes, String disposition) {}

    private static final class Req {
        String method, path;
        Map<String, String> query = new HashMap<>();
        Map<String, Object> json = new HashMap<>();
        Map<String, Part> parts;
        Headers headers;
    }

    // ---- hooks for tests and the start ----

    /** Starts the server once per JVM; when another process already listens on 443 it is reused. */
    public static synchronized void start() {
        if (external) return;
        HttpServer shared = (HttpServer) System.getProperties().get(SERVER_KEY);
        if (shared == null) {
            try {
                HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
                https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
                https.setExecutor(Executors.newCachedThreadPool(PortalStub::daemon));
                https.createContext("/", PortalStub::handle);
                startAsDaemon(https);
                System.getProperties().put(SERVER_KEY, https);
                System.setProperty(OWNER_KEY, COPY_ID);
                return;
            } catch (BindException inUse) {
                external = true;
                return;
            } catch (Exception e) {
                throw new IllegalStateException("The portal stub could not start: " + e, e);
            }
        }
        if (!COPY_ID.equals(System.getProperty(OWNER_KEY))) {
            shared.removeContext("/");
            shared.createContext("/", PortalStub::handle);
            System.setProperty(OWNER_KEY, COPY_ID);
        }
    }

    /** Puts every account, code, session, thread, event, day, file and setting back to the seed. */
    public static synchronized void reset() {
        accounts.clear(); codes.clear(); usedCodes.clear(); sessions.clear(); threads.clear(); chatFiles.clear();
        events.clear(); assignments.clear(); streams.clear(); documents.clear(); pushTokens.clear();
        readEvents.clear(); endedJourneys.clear();
        updateVersion = ""; updateApk = new byte[0]; updateSha = ""; photoVersion = 0; messageCount = 0;

        Account owner = account("owner", OWNER, "Olivia Owner", "OWNER", 0xEC6800);
        Account ops = account("ops", OPS, "Oscar Ops", "OPERATIONS_MANAGER", 0x2563EB);
        Account driver = account("driver1", DRIVER, "Dana Driver", "DRIVER", 0x059669);
        Account driver2 = account("driver2", DRIVER2, "Dev Driver", "DRIVER", -1);
        codes.put(ACTIVATE_OWNER, OWNER);
        codes.put(ACTIVATE_OPS, OPS);
        codes.put(ACTIVATE_DRIVER, DRIVER);
        codes.put(ACTIVATE_DRIVER2, DRIVER2);

        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        ChatThread direct = thread("direct-owner-driver1", "direct", false, "", "", owner, driver);
        add(direct, owner, "Morning Dana, are you free for the Leeds run on Friday?", null, now.minus(26, ChronoUnit.HOURS));
        add(direct, driver, "Yes, I can take it.", null, now.minus(25, ChronoUnit.HOURS));
        add(direct, owner, "Great, I've booked you on job 5101.", null, now.minus(3, ChronoUnit.HOURS));
        ChatThread opsDirect = thread("direct-ops-driver1", "direct", false, "", "", ops, driver);
        add(opsDirect, ops, "Please upload the EOD photo for 4990.", null, now.minus(50, ChronoUnit.HOURS));
        add(opsDirect, driver, "Uploaded, thanks.", null, now.minus(49, ChronoUnit.HOURS));
        ChatThread job = thread("job-5101", "job", false, "Job 5101 · Leeds", "Manchester → Leeds · Dana Driver", owner, ops, driver);
        StoredFile note = new StoredFile(randomHex(16), "Delivery-note-5101.pdf", "application/pdf", NOTE_PDF);
        chatFiles.put(note.id(), note);
        add(job, ops, "Delivery note for 5101 attached.", note, now.minus(5, ChronoUnit.HOURS));
        add(job, driver, "Loaded and leaving the depot now.", null, now.minus(2, ChronoUnit.HOURS));
        add(job, ops, "Thanks Dana, drive safe.", null, now.minus(1, ChronoUnit.HOURS));
        ChatThread oldJob = thread("job-4990", "job", true, "Job 4990 · Bristol", "Bristol → Cardiff · Dana Driver", owner, ops, driver);
        add(oldJob, owner, "Job 4990 is complete, thank you.", null, now.minus(72, ChronoUnit.HOURS));
        add(oldJob, driver, "Thanks!", null, now.minus(71, ChronoUnit.HOURS));

        event("evt-101", owner, "Job 5101 started", "Dana Driver is on the way to Leeds.", CONTROL_URL + "#job-5101", now.minus(1, ChronoUnit.HOURS), false);
        event("evt-102", owner, "Invoice 77 paid", "The payment for invoice 77 was recorded.", CONTROL_URL + "#finance", now.minus(20, ChronoUnit.HOURS), true);
        event("evt-103", owner, "Availability updated", "Dev Driver changed their availability.", CONTROL_URL + "#availability", now.minus(30, ChronoUnit.HOURS), false);
        event("evt-104", owner, "Weekly summary ready", "Your weekly LorneNia summary is ready.", "", now.minus(100, ChronoUnit.HOURS), true);
        event("evt-201", ops, "POD check for 5101", "Check the proof of delivery for job 5101.", CONTROL_URL + "#job-5101", now.minus(2, ChronoUnit.HOURS), false);
        event("evt-202", ops, "Journey shared", "Dana Driver shares her journey for job 5101.", CONTROL_URL + "#job-5101", now.minus(4, ChronoUnit.HOURS), true);
        event("evt-203", ops, "Job 4990 archived", "Job 4990 moved to the archive.", CONTROL_URL + "#job-4990", now.minus(70, ChronoUnit.HOURS), true);
        event("evt-301", driver, "New job 5101", "You are booked on job 5101, Manchester to Leeds.", HUB_URL + "#job-5101", now.minus(3, ChronoUnit.HOURS), false);
        event("evt-302", driver, "Update your availability", "Please mark your days for next month.", HUB_URL + "#my-availability", now.minus(8, ChronoUnit.HOURS), false);
        event("evt-303", driver, "Payment sent for 4990", "The payment for job 4990 is on its way.", HUB_URL + "#earnings", now.minus(60, ChronoUnit.HOURS), true);
        event("evt-304", driver, "Welcome to LorneNia", "Your LorneNia access is ready.", "", now.minus(200, ChronoUnit.HOURS), true);
        event("evt-401", driver2, "Welcome to LorneNia", "Your LorneNia access is ready.", HUB_URL, now.minus(5, ChronoUnit.HOURS), false);
        event("evt-402", driver2, "Update your availability", "Please mark your days for next month.", HUB_URL + "#my-availability", now.minus(9, ChronoUnit.HOURS), false);
        event("evt-403", driver2, "Documents checked", "Your licence was checked.", HUB_URL + "#documents", now.minus(90, ChronoUnit.HOURS), true);

        assignments.put("5101", new Assignment("5101", driver, new ArrayList<>()));
        assignments.put("4990", new Assignment("4990", driver, new ArrayList<>()));
        endedJourneys.add("4990");

        YearMonth month = YearMonth.now();
        for (YearMonth m : new YearMonth[] {month, month.plusMonths(1)}) {
            days(driver, m, "available", 3, 4, 20, 21);
            days(driver, m, "unavailable", 5);
            days(driver, m, "holiday", 24, 25);
            days(driver, m, "booked_lornenia", 10, 11);
            days(driver, m, "booked_external", 17);
            days(driver2, m, "available", 2, 9);
            days(driver2, m, "unavailable", 6, 7);
            days(driver2, m, "booked_lornenia", 12);
            days(driver2, m, "booked_external", 18, 19);
        }

        file(streams, "contract.pdf", "contract.pdf", "application/pdf", CONTRACT_PDF);
        file(streams, "licence.jpg", "licence.jpg", "image/jpeg", LICENCE_JPG);
        file(streams, "badge.png", "badge.png", "image/png", BADGE_PNG);
        file(documents, "lmdh_driver_private_evidence:manifest-5101", "Manifest-5101.pdf", "application/pdf", MANIFEST_PDF);
        file(documents, "lmdh_driver_private_evidence:eod-5101", "EOD-5101.jpg", "image/jpeg", EOD_JPG);
        file(documents, "lmdh_private_evidence:pod-5101", "POD-5101.jpg", "image/jpeg", POD_JPG);
        file(documents, "lmv2_tenant_receipt:receipt-77", "Receipt-77.pdf", "application/pdf", RECEIPT_PDF);
        file(documents, "lm_scv2_private_file:statement-12", "Statement-12.pdf", "application/pdf", STATEMENT_PDF);
        file(documents, "lm_scv2_private_file:notes-12", "Notes-12.txt", "text/plain; charset=UTF-8",
                "Collection notes for job 5101.\n".getBytes(StandardCharsets.UTF_8));
    }

    /** Revokes every session of that account; its calls then answer 401. */
    public static synchronized void revoke(String email) {
        sessions.values().removeIf(session -> session.account().email.equalsIgnoreCase(email));
    }

    public static String signedStreamUrl(String file, long expiresEpochSeconds, boolean download) {
        return HOST + "/?lmdh_profile_private_stream=1&file=" + encode(file) + "&stream_sig=" + streamSignature(file, expiresEpochSeconds)
                + "&stream_exp=" + expiresEpochSeconds + (download ? "&stream_download=1" : "");
    }

    /** The Cookie header value the portal's browser session holds for that session token. */
    public static String portalCookie(String sessionToken) { return COOKIE_NAME + "=" + sessionToken; }

    public static String evidenceUrl(String evidenceId) { return HOST + "/?lmdh_driver_private_evidence=" + encode(evidenceId); }

    public static void enableUpdate(String version, byte[] apk) { enableUpdate(version, apk, hex(sha256(apk))); }

    public static synchronized void enableUpdate(String version, byte[] apk, String sha256) {
        updateVersion = version;
        updateApk = apk.clone();
        updateSha = sha256;
    }

    /** From then on journey/location for that assignment answers 410. */
    public static synchronized void endJourney(String assignmentId) { endedJourneys.add(assignmentId); }

    public static synchronized List<String> journeyFixes(String assignmentId) {
        Assignment assignment = assignments.get(assignmentId);
        return assignment == null ? new ArrayList<>() : new ArrayList<>(assignment.fixes());
    }

    public static synchronized String pushToken(String email) { return pushTokens.getOrDefault(email.toLowerCase(Locale.ROOT), ""); }

    public static synchronized boolean eventRead(String eventId) { return readEvents.contains(eventId); }

    public static synchronized int chatMessageCount(String threadKey) {
        ChatThread thread = threads.get(threadKey);
        return thread == null ? 0 : thread.messages().size();
    }

    /** The photo the account uploaded, or null while it has only the seeded avatar or none. */
    public static synchronized byte[] profilePhotoBytes(String email) {
        Account account = accounts.get(email.toLowerCase(Locale.ROOT));
        return account == null || !account.custom ? null : account.photo.clone();
    }

    // ---- seed helpers ----

    private static Account account(String id, String email, String name, String role, int colour) {
        Account account = new Account(id, email, name, role);
        if (colour >= 0) {
            account.photo = image("png", colour, 64);
            account.photoExt = "png";
        }
        accounts.put(email, account);
        return account;
    }

    private static ChatThread thread(String key, String type, boolean archived, String title, String subtitle, Account... members) {
        ChatThread thread = new ChatThread(key, type, archived, title, subtitle, List.of(members), new ArrayList<>(), new HashMap<>());
        threads.put(key, thread);
        return thread;
    }

    /** Stores a message: the sender has read the thread, every other member gets one more unread. */
    private static Message add(ChatThread thread, Account sender, String body, StoredFile file, Instant at) {
        Message message = new Message("msg-" + (++messageCount), sender, body, file, at);
        thread.messages().add(message);
        for (Account member : thread.members()) thread.unread().put(member, member == sender ? 0 : thread.unread().getOrDefault(member, 0) + 1);
        return message;
    }

    private static void event(String id, Account account, String title, String body, String deepLink, Instant at, boolean read) {
        events.put(id, new Event(id, account, title, body, deepLink, at));
        if (read) readEvents.add(id);
    }

    private static void days(Account driver, YearMonth month, String status, int... days) {
        for (int day : days) driver.days.put(month.atDay(day), status);
    }

    private static void file(Map<String, StoredFile> into, String key, String name, String type, byte[] bytes) {
        into.put(key, new StoredFile(key, name, type, bytes));
    }

    // ---- HTTP ----

    private static void handle(HttpExchange exchange) {
        try {
            Reply reply;
            try {
                Req req = read(exchange);
                synchronized (PortalStub.class) { reply = route(req); }
            } catch (IllegalArgumentException bad) {
                reply = error(400, bad.getMessage() == null ? "The request could not be read." : bad.getMessage());
            } catch (Exception e) {
                reply = error(500, "The portal stub failed: " + e);
            }
            Headers headers = exchange.getResponseHeaders();
            headers.set("Content-Type", reply.type());
            headers.set("Cache-Control", "no-store");
            if (reply.disposition() != null) headers.set("Content-Disposition", reply.disposition());
            exchange.sendResponseHeaders(reply.status(), reply.bytes().length == 0 ? -1 : reply.bytes().length);
            if (reply.bytes().length > 0) {
                try (OutputStream out = exchange.getResponseBody()) { out.write(reply.bytes()); }
            }
        } catch (Exception ignored) {
        } finally {
            exchange.close();
        }
    }

    private static Req read(HttpExchange exchange) throws Exception {
        Req req = new Req();
        req.method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
        req.path = exchange.getRequestURI().getPath();
        req.headers = exchange.getRequestHeaders();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String name = decode(eq < 0 ? pair : pair.substring(0, eq));
                req.query.putIfAbsent(name, eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) { body = in.readAllBytes(); }
        String type = req.headers.getFirst("Content-Type") == null ? "" : req.headers.getFirst("Content-Type");
        if (type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
            req.parts = multipart(type, body);
        } else if (body.length > 0) {
            Object parsed = new JsonReader(new String(body, StandardCharsets.UTF_8)).document();
            if (!(parsed instanceof Map)) throw new IllegalArgumentException("The request body must be a JSON object.");
            @SuppressWarnings("unchecked") Map<String, Object> json = (Map<String, Object>) parsed;
            req.json = json;
        }
        return req;
    }

    private static Reply route(Req req) {
        String path = req.path;
        boolean get = "GET".equals(req.method), post = "POST".equals(req.method);
        if ("/".equals(path) && get) return portalFile(req);
        if (path.startsWith("/avatars/") && get) return avatar(path.substring("/avatars/".length()));
        if (path.startsWith("/chat-files/") && get) return chatFile(path.substring("/chat-files/".length()));
        if (path.startsWith("/downloads/") && get) return download(path.substring("/downloads/".length()));
        if (LOGIN_PATH.equals(path) && post) return login(req);
        if ((API_PATH + "/activate").equals(path) && post) return activate(req);
        if (PROOF_PATH.equals(path) && post) return verify(req, false);
        if (VAULT_PATH.equals(path) && post) return verify(req, true);
        if (!path.startsWith(API_PATH + "/")) return error(404, "Nothing is here.");
        Session session = session(req);
        if (session == null) return error(401, ACCESS_STOPPED);
        Account me = session.account();
        switch (req.method + " " + path.substring(API_PATH.length())) {
            case "GET /me": return json(200, obj("portal_url", portalUrl(me), "role", me.role, "name", me.name, "email", me.email, "push", push()));
            case "GET /update": return update(req);
            case "GET /chat/threads": return chatThreads(me);
            case "GET /chat/messages": return chatMessages(me, req);
            case "POST /chat/send": return chatSend(me, req);
            case "GET /profile/photo": return json(200, obj("avatar_url", avatarUrl(me), "custom_photo", me.custom));
            case "POST /profile/photo": return uploadPhoto(me, req);
            case "GET /events": return eventList(me);
            case "POST /events/read": return eventMarkRead(me, req);
            case "POST /push/register": return pushRegister(session, req);
            case "POST /journey/location": return journey(me, req);
            case "GET /availability": return availability(me, req);
            case "POST /availability": return setAvailability(me, req);
            default: return error(404, "Nothing is here.");
        }
    }

    // ---- sign in ----

    private static Reply login(Req req) {
        String email = field(req, "email").trim().toLowerCase(Locale.ROOT);
        String password = field(req, "password");
        if (email.isEmpty() || password.isEmpty()) return error(400, "Enter your email and password.");
        Account account = accounts.get(email);
        if (account == null || !PASSWORD.equals(password)) return error(401, "This email and password do not match a LorneNia account.");
        String code = "LOGIN-" + randomHex(8).toUpperCase(Locale.ROOT);
        codes.put(code, account.email);
        return json(200, obj("activation_code", code, "server", HOST));
    }

    private static Reply activate(Req req) {
        String code = field(req, "code").trim();
        String deviceId = field(req, "device_id").trim();
        if (code.isEmpty()) return error(400, "The activation code is missing.");
        if (deviceId.isEmpty()) return error(400, "The device id is missing.");
        String email = codes.remove(code);
        if (email == null) return error(usedCodes.contains(code) ? 410 : 404, "This activation link was already used or is not valid.");
        usedCodes.add(code);
        Account account = accounts.get(email);
        Session session = new Session(randomHex(24), account, deviceId);
        sessions.put(session.token(), session);
        return json(200, obj("session_token", session.token(), "api_base", API_BASE, "portal_url", portalUrl(account),
                "role", account.role, "name", account.name, "push", push()));
    }

    private static Session session(Req req) {
        String auth = req.headers.getFirst("Authorization");
        String device = req.headers.getFirst("X-LorneNia-Device");
        if (auth == null || !auth.startsWith("Bearer ") || device == null) return null;
        Session session = sessions.get(auth.substring(7).trim());
        return session != null && session.deviceId().equals(device.trim()) ? session : null;
    }

    private static Session cookieSession(Req req) {
        List<String> cookies = req.headers.get("Cookie");
        if (cookies == null) return null;
        for (String header : cookies) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && COOKIE_NAME.equals(pair[0]) && sessions.containsKey(pair[1])) return sessions.get(pair[1]);
            }
        }
        return null;
    }

    private static String portalUrl(Account account) {
        return "DRIVER".equals(account.role) ? HUB_URL : CONTROL_URL;
    }

    private static Map<String, Object> push() {
        return obj("enabled", true, "project_id", "lornenia-stub", "application_id", "1:000000000000:android:5eed000000000000",
                "api_key", "stub-push-api-key", "sender_id", "000000000000");
    }

    // ---- update ----

    private static Reply update(Req req) {
        String current = req.query.getOrDefault("current_version", "").trim();
        boolean available = !updateVersion.isEmpty() && compareVersions(updateVersion, current) > 0;
        return json(200, obj("update_available", available, "current_version", current,
                "latest_version", updateVersion.isEmpty() ? current : updateVersion,
                "download_url", available ? HOST + "/downloads/lornenia-" + updateVersion + ".apk" : "",
                "sha256", available ? updateSha : ""));
    }

    private static Reply download(String name) {
        if (updateVersion.isEmpty() || !name.equals("lornenia-" + updateVersion + ".apk")) return error(404, "This update is not available.");
        return new Reply(200, "application/vnd.android.package-archive", updateApk, "attachment; filename=\"" + name + "\"");
    }

    private static int compareVersions(String a, String b) {
        String[] left = a.split("[^0-9]+"), right = b.split("[^0-9]+");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            long l = i < left.length && !left[i].isEmpty() ? Long.parseLong(left[i]) : 0;
            long r = i < right.length && !right[i].isEmpty() ? Long.parseLong(right[i]) : 0;
            if (l != r) return l < r ? -1 : 1;
        }
        return 0;
    }

    // ---- chat ----

    private static Reply chatThreads(Account me) {
        List<ChatThread> mine = new ArrayList<>();
        for (ChatThread thread : threads.values()) if (thread.members().contains(me)) mine.add(thread);
        mine.sort((a, b) -> lastAt(b).compareTo(lastAt(a)));
        List<Object> list = new ArrayList<>();
        int total = 0;
        for (ChatThread thread : mine) {
            list.add(threadJson(thread, me));
            total += thread.unread().getOrDefault(me, 0);
        }
        return json(200, obj("threads", list, "unread_total", total));
    }

    private static Instant lastAt(ChatThread thread) {
        return thread.messages().isEmpty() ? Instant.EPOCH : thread.messages().get(thread.messages().size() - 1).at();
    }

    private static Map<String, Object> threadJson(ChatThread thread, Account me) {
        boolean job = "job".equals(thread.type());
        Account face = null;
        for (Account member : thread.members()) {
            if (job ? "DRIVER".equals(member.role) : member != me) { face = member; break; }
        }
        Message last = thread.messages().isEmpty() ? null : thread.messages().get(thread.messages().size() - 1);
        String preview = last == null ? "" : !last.body().isEmpty() ? last.body() : "📎 " + last.file().name();
        return obj("thread_key", thread.key(), "type", thread.type(), "archived", thread.archived(),
                "title", job || face == null ? thread.title() : face.name,
                "subtitle", job || face == null ? thread.subtitle() : roleLabel(face.role),
                "last_message", preview, "last_at", last == null ? "" : last.at().toString(),
                "avatar_url", face == null ? "" : avatarUrl(face),
                "driver_name", face != null && "DRIVER".equals(face.role) ? face.name : "",
                "unread", thread.unread().getOrDefault(me, 0));
    }

    private static Reply chatMessages(Account me, Req req) {
        ChatThread thread = threads.get(req.query.getOrDefault("thread_key", ""));
        if (thread == null || !thread.members().contains(me)) return error(404, "This chat is not available.");
        thread.unread().put(me, 0);
        List<Object> list = new ArrayList<>();
        for (Message message : thread.messages()) list.add(messageJson(message, me));
        Map<String, Object> head = threadJson(thread, me);
        return json(200, obj("thread", head, "messages", list));
    }

    private static Reply chatSend(Account me, Req req) {
        ChatThread thread = threads.get(field(req, "thread_key").trim());
        if (thread == null || !thread.members().contains(me)) return error(404, "This chat is not available.");
        String body = field(req, "body").trim();
        Part part = req.parts == null ? null : req.parts.get("chat_file");
        boolean hasFile = part != null && part.filename() != null && part.bytes().length > 0;
        if (body.isEmpty() && !hasFile) return error(422, "Enter a message or attach a file.");
        if (body.length() > 4000) return error(422, "Messages can be at most 4000 characters.");
        if (hasFile && part.bytes().length > 25L * 1024 * 1024) return error(422, "Attachments must be 25 MB or smaller.");
        if (thread.archived()) return error(409, "This job chat is archived.");
        StoredFile file = null;
        if (hasFile) {
            String name = part.filename().replaceAll(".*[/\\\\]", "").trim();
            file = new StoredFile(randomHex(16), name.isEmpty() ? "attachment" : name,
                    part.type() == null || part.type().isEmpty() ? "application/octet-stream" : part.type(), part.bytes());
            chatFiles.put(file.id(), file);
        }
        Message message = add(thread, me, body, file, Instant.now().truncatedTo(ChronoUnit.SECONDS));
        return json(201, messageJson(message, me));
    }

    private static Map<String, Object> messageJson(Message message, Account me) {
        Account sender = message.sender();
        StoredFile file = message.file();
        return obj("id", message.id(), "mine", sender == me, "sender_name", sender.name, "sender_avatar_url", avatarUrl(sender),
                "sender_identity_key", sender.id, "sender_role", sender.role, "body", message.body(),
                "attachment_url", file == null ? "" : HOST + "/chat-files/" + file.id(),
                "attachment_name", file == null ? "" : file.name(), "created_at", message.at().toString());
    }

    private static Reply chatFile(String id) {
        StoredFile file = chatFiles.get(id);
        if (file == null) return error(404, "This attachment is not available.");
        return new Reply(200, file.type(), file.bytes(), "attachment; filename=\"" + file.name().replace("\"", "") + "\"");
    }

    // ---- profile photo ----

    private static Reply uploadPhoto(Account me, Req req) {
        Part part = req.parts == null ? null : req.parts.get("profile_photo");
        if (part == null || part.type() == null || !part.type().toLowerCase(Locale.ROOT).startsWith("image/")) return error(422, PHOTO_MESSAGE);
        String ext = imageKind(part.bytes());
        if (ext == null) return error(422, PHOTO_MESSAGE);
        if (part.bytes().length > 8L * 1024 * 1024) return error(422, "Profile photo must be 8 MB or smaller.");
        me.photo = part.bytes();
        me.photoExt = ext;
        me.photoVersion = ++photoVersion;
        me.custom = true;
        return json(200, obj("avatar_url", avatarUrl(me), "custom_photo", true));
    }

    private static String imageKind(byte[] b) {
        if (b.length >= 3 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8 && (b[2] & 0xFF) == 0xFF) return "jpg";
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};
        if (b.length >= 8 && Arrays.equals(Arrays.copyOf(b, 8), png)) return "png";
        if (b.length >= 12 && "RIFF".equals(new String(b, 0, 4, StandardCharsets.ISO_8859_1))
                && "WEBP".equals(new String(b, 8, 4, StandardCharsets.ISO_8859_1))) return "webp";
        return null;
    }

    private static String avatarUrl(Account account) {
        return account.photo == null ? "" : HOST + "/avatars/" + account.id + "." + account.photoExt + "?v=" + account.photoVersion;
    }

    private static Reply avatar(String name) {
        for (Account account : accounts.values()) {
            if (account.photo != null && name.equals(account.id + "." + account.photoExt)) {
                String type = "jpg".equals(account.photoExt) ? "image/jpeg" : "image/" + account.photoExt;
                return new Reply(200, type, account.photo, null);
            }
        }
        return error(404, "This photo is not available.");
    }

    // ---- events and push ----

    private static Reply eventList(Account me) {
        List<Event> mine = new ArrayList<>();
        for (Event event : events.values()) if (event.account() == me) mine.add(event);
        mine.sort((a, b) -> b.at().compareTo(a.at()));
        List<Object> list = new ArrayList<>();
        int unread = 0;
        for (Event event : mine) {
            boolean read = readEvents.contains(event.id());
            list.add(obj("id", event.id(), "title", event.title(), "body", event.body(), "created_at", event.at().toString(),
                    "read", read, "deep_link", event.deepLink()));
            if (!read) unread++;
        }
        return json(200, obj("events", list, "unread_count", unread));
    }

    private static Reply eventMarkRead(Account me, Req req) {
        Event event = events.get(field(req, "event_id").trim());
        if (event == null || event.account() != me) return error(404, "This notification is not available.");
        readEvents.add(event.id());
        return json(200, obj("id", event.id(), "read", true));
    }

    private static Reply pushRegister(Session session, Req req) {
        String token = field(req, "push_token").trim();
        if (token.isEmpty()) return error(422, "The push token is missing.");
        pushTokens.put(session.account().email, token);
        return json(200, obj("registered", true));
    }

    // ---- journey ----

    private static Reply journey(Account me, Req req) {
        if (!"DRIVER".equals(me.role)) return error(403, "Only drivers share their journey.");
        Assignment assignment = assignments.get(field(req, "assignment_id").trim());
        if (assignment == null) return error(404, "This job is not available.");
        if (assignment.driver() != me) return error(403, "This job is not assigned to you.");
        if (endedJourneys.contains(assignment.id())) return error(410, "This job's journey has ended.");
        double latitude = number(req, "latitude"), longitude = number(req, "longitude");
        if (!(latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180)) return error(422, "The location is not valid.");
        assignment.fixes().add(plain(latitude) + "," + plain(longitude));
        return json(200, obj("tracking", true, "assignment_id", assignment.id(), "fixes", assignment.fixes().size()));
    }

    // ---- availability ----

    private static Reply availability(Account me, Req req) {
        if (!"DRIVER".equals(me.role)) return error(403, "Availability is kept for drivers only.");
        String raw = req.query.getOrDefault("month", "").trim();
        YearMonth month;
        try {
            month = raw.isEmpty() ? YearMonth.now() : YearMonth.parse(raw);
        } catch (DateTimeParseException bad) {
            return error(422, "The month must look like YYYY-MM.");
        }
        List<Object> days = new ArrayList<>();
        for (int day = 1; day <= month.lengthOfMonth(); day++) {
            LocalDate date = month.atDay(day);
            days.add(obj("date", date.toString(), "status", me.days.getOrDefault(date, "unknown")));
        }
        return json(200, obj("month", month.toString(), "days", days));
    }

    private static Reply setAvailability(Account me, Req req) {
        if (!"DRIVER".equals(me.role)) return error(403, "Availability is kept for drivers only.");
        LocalDate date;
        try {
            date = LocalDate.parse(field(req, "date").trim());
        } catch (DateTimeParseException bad) {
            return error(422, "The date must look like YYYY-MM-DD.");
        }
        String status = field(req, "status").trim();
        if (!status.equals("available") && !status.equals("unavailable") && !status.equals("holiday")) {
            return error(422, "Choose available, unavailable or holiday.");
        }
        String current = me.days.getOrDefault(date, "unknown");
        if (current.startsWith("booked_")) return error(409, "This day is booked and can't be changed.");
        me.days.put(date, status);
        return json(200, obj("date", date.toString(), "status", status));
    }

    // ---- onboarding proof and vault ----

    /** Onboarding proof or vault unlock: a session and a well-formed challenge, answered with an HMAC of both. */
    private static Reply verify(Req req, boolean vault) {
        Session session = session(req);
        if (session == null) return json(401, obj("success", false, "message", ACCESS_STOPPED));
        String challenge = field(req, "challenge").trim();
        if (!CHALLENGE.matcher(challenge).matches()) return json(400, obj("success", false, "message", "The verification challenge is not valid."));
        byte[] mac = hmac((vault ? "vault|" : "proof|") + session.account().email + "|" + challenge);
        if (vault) return json(200, obj("success", true, "return_url", portalUrl(session.account()) + "&vault=" + hex(mac).substring(0, 32)));
        return json(200, obj("success", true, "proof", Base64.getUrlEncoder().withoutPadding().encodeToString(mac)));
    }

    // ---- protected streams and documents on the portal root ----

    private static Reply portalFile(Req req) {
        if ("1".equals(req.query.get("lmdh_profile_private_stream"))) {
            if (session(req) == null) return error(401, ACCESS_STOPPED);
            String name = req.query.getOrDefault("file", "");
            long expires;
            try {
                expires = Long.parseLong(req.query.getOrDefault("stream_exp", ""));
            } catch (NumberFormatException bad) {
                return error(403, "This protected link has expired or is not valid.");
            }
            byte[] given = req.query.getOrDefault("stream_sig", "").toLowerCase(Locale.ROOT).getBytes(StandardCharsets.US_ASCII);
            boolean signed = MessageDigest.isEqual(given, streamSignature(name, expires).getBytes(StandardCharsets.US_ASCII));
            if (!signed || expires < Instant.now().getEpochSecond()) return error(403, "This protected link has expired or is not valid.");
            StoredFile file = streams.get(name);
            if (file == null) return error(404, "This file is not available.");
            return new Reply(200, file.type(), file.bytes(), "attachment; filename=\"" + file.name() + "\"");
        }
        for (String key : DOCUMENT_KEYS) {
            String id = req.query.get(key);
            if (id == null) continue;
            if (cookieSession(req) == null) return error(403, "Sign in to the LorneNia portal to open this file.");
            StoredFile file = documents.get(key + ":" + id);
            if (file == null) return error(404, "This file is not available.");
            return new Reply(200, file.type(), file.bytes(), "attachment; filename=\"" + file.name() + "\"");
        }
        return error(404, "Nothing is here.");
    }

    private static String streamSignature(String file, long expires) {
        return hex(hmac(file + "|" + expires));
    }

    // ---- request fields ----

    /** A text field from the JSON body or a multipart text part; "" when absent. */
    private static String field(Req req, String name) {
        if (req.parts != null) {
            Part part = req.parts.get(name);
            return part == null || part.filename() != null ? "" : new String(part.bytes(), StandardCharsets.UTF_8);
        }
        Object value = req.json.get(name);
        if (value == null) return "";
        return value instanceof Double ? plain((Double) value) : value.toString();
    }

    private static double number(Req req, String name) {
        Object value = req.json.get(name);
        if (value instanceof Double) return (Double) value;
        try {
            return Double.parseDouble(field(req, name).trim());
        } catch (NumberFormatException bad) {
            return Double.NaN;
        }
    }

    private static String plain(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) return String.valueOf(value);
        String text = BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
        return text.equals("-0") ? "0" : text;
    }

    /** Splits a multipart/form-data body on the boundary given in its Content-Type. */
    private static Map<String, Part> multipart(String contentType, byte[] body) {
        Matcher boundaryMatch = Pattern.compile("boundary=(\"?)([^\";]+)\\1", Pattern.CASE_INSENSITIVE).matcher(contentType);
        if (!boundaryMatch.find()) throw new IllegalArgumentException("The multipart boundary is missing.");
        byte[] first = ("--" + boundaryMatch.group(2)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundaryMatch.group(2)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Map<String, Part> parts = new LinkedHashMap<>();
        int at = indexOf(body, first, 0);
        if (at < 0) throw new IllegalArgumentException("The multipart body is not valid.");
        at += first.length;
        while (at + 1 < body.length && !(body[at] == '-' && body[at + 1] == '-')) {
            if (body[at] == '\r' && body[at + 1] == '\n') at += 2;
            int end = indexOf(body, next, at);
            int headerEnd = indexOf(body, blank, at);
            if (end < 0 || headerEnd < 0 || headerEnd > end) throw new IllegalArgumentException("The multipart body is not valid.");
            String name = null, filename = null, type = null;
            for (String line : new String(body, at, headerEnd - at, StandardCharsets.UTF_8).split("\r\n")) {
                String lower = line.toLowerCase(Locale.ROOT);
                if (lower.startsWith("content-disposition:")) {
                    Matcher n = Pattern.compile("(?:^|;)\\s*name=\"([^\"]*)\"").matcher(line.substring(20));
                    Matcher f = Pattern.compile(";\\s*filename=\"([^\"]*)\"").matcher(line);
                    if (n.find()) name = n.group(1);
                    if (f.find()) filename = f.group(1);
                } else if (lower.startsWith("content-type:")) {
                    type = line.substring(13).trim();
                }
            }
            if (name != null) parts.putIfAbsent(name, new Part(filename, type, Arrays.copyOfRange(body, headerEnd + 4, end)));
            at = end + next.length;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- replies ----

    private static Reply json(int status, Object value) {
        StringBuilder out = new StringBuilder();
        writeJson(out, value);
        return new Reply(status, "application/json; charset=UTF-8", out.toString().getBytes(StandardCharsets.UTF_8), null);
    }

    private static Reply error(int status, String message) { return json(status, obj("message", message)); }

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    private static void writeJson(StringBuilder out, Object value) {
        if (value == null) {
            out.append("null");
        } else if (value instanceof String) {
            String text = (String) value;
            out.append('"');
            for (char c : text.toCharArray()) {
                if (c == '"' || c == '\\') out.append('\\').append(c);
                else if (c < 0x20 || c == '\u2028' || c == '\u2029') out.append(String.format("\\u%04x", (int) c));
                else out.append(c);
            }
            out.append('"');
        } else if (value instanceof Map) {
            String separator = "{";
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                writeJson(out.append(separator), String.valueOf(entry.getKey()));
                writeJson(out.append(':'), entry.getValue());
                separator = ",";
            }
            out.append(separator.equals("{") ? "{}" : "}");
        } else if (value instanceof List) {
            String separator = "[";
            for (Object item : (List<?>) value) {
                writeJson(out.append(separator), item);
                separator = ",";
            }
            out.append(separator.equals("[") ? "[]" : "]");
        } else if (value instanceof Double) {
            out.append(plain((Double) value));
        } else {
            out.append(value);
        }
    }

    /** A small JSON reader: objects become maps, arrays lists, numbers Double. */
    private static final class JsonReader {
        private final String text;
        private int at;

        JsonReader(String text) { this.text = text; }

        Object document() {
            Object value = value();
            if (space() != text.length()) throw fail();
            return value;
        }

        private Object value() {
            if (space() >= text.length()) throw fail();
            if (peek('{')) {
                Map<String, Object> map = new LinkedHashMap<>();
                if (space() < text.length() && peek('}')) return map;
                do {
                    space();
                    String key = string();
                    space();
                    expect(':');
                    map.put(key, value());
                    space();
                } while (peek(','));
                expect('}');
                return map;
            }
            if (peek('[')) {
                List<Object> list = new ArrayList<>();
                if (space() < text.length() && peek(']')) return list;
                do { list.add(value()); space(); } while (peek(','));
                expect(']');
                return list;
            }
            if (text.charAt(at) == '"') return string();
            if (text.startsWith("true", at)) { at += 4; return Boolean.TRUE; }
            if (text.startsWith("false", at)) { at += 5; return Boolean.FALSE; }
            if (text.startsWith("null", at)) { at += 4; return null; }
            int start = at;
            while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) at++;
            try {
                return Double.parseDouble(text.substring(start, at));
            } catch (NumberFormatException bad) {
                throw fail();
            }
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (at < text.length()) {
                char c = text.charAt(at++);
                if (c == '"') return out.toString();
                if (c != '\\') { out.append(c); continue; }
                if (at >= text.length()) break;
                char e = text.charAt(at++);
                int simple = "nrtbf".indexOf(e);
                if (simple >= 0) {
                    out.append("\n\r\t\b\f".charAt(simple));
                } else if (e == 'u' && at + 4 <= text.length()) {
                    try { out.append((char) Integer.parseInt(text.substring(at, at + 4), 16)); } catch (NumberFormatException bad) { throw fail(); }
                    at += 4;
                } else {
                    out.append(e);
                }
            }
            throw fail();
        }

        private int space() { while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++; return at; }
        private boolean peek(char c) { if (at < text.length() && text.charAt(at) == c) { at++; return true; } return false; }
        private void expect(char c) { if (!peek(c)) throw fail(); }
        private IllegalArgumentException fail() { return new IllegalArgumentException("The request body is not valid JSON."); }
    }

    // ---- crypto, bytes and TLS ----

    private static byte[] hmac(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sha256(byte[] data) {
        try { return MessageDigest.getInstance("SHA-256").digest(data); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static String hex(byte[] bytes) { return HexFormat.of().formatHex(bytes); }
    private static byte[] randomBytes(int count) { byte[] bytes = new byte[count]; RANDOM.nextBytes(bytes); return bytes; }
    private static String randomHex(int count) { return hex(randomBytes(count)); }
    private static String encode(String value) { return URLEncoder.encode(value, StandardCharsets.UTF_8); }
    private static String decode(String value) { return URLDecoder.decode(value, StandardCharsets.UTF_8); }

    private static String roleLabel(String role) {
        if ("OWNER".equals(role)) return "Owner";
        if ("OPERATIONS_MANAGER".equals(role)) return "Operations Manager";
        return "Driver";
    }

    /** A one-page PDF showing one line of text, with a correct cross-reference table. */
    private static byte[] pdf(String line) {
        String content = "BT /F1 18 Tf 72 720 Td (" + line + ") Tj ET";
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
            "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream"
        };
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = out.length();
            out.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = out.length();
        out.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) out.append(String.format("%010d 00000 n \n", offset));
        out.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /** A small square image in the given colour with a white diagonal, encoded as "jpg" or "png". */
    private static byte[] image(String format, int rgb, int size) {
        try {
            BufferedImage picture = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) picture.setRGB(x, y, Math.abs(x - y) < 3 ? 0xFFFFFF : rgb);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (!ImageIO.write(picture, format, out)) throw new IllegalStateException("No ImageIO writer for " + format);
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static SSLContext sslContext() throws Exception {
        String dir = System.getProperty("portal.stub.dir", "stubs/portal");
        char[] password = "lornenia-stub".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(dir + "/portal.p12")) { store.load(in, password); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    /** Starts the server from a daemon thread, so its dispatcher thread is a daemon too and never keeps the JVM alive. */
    private static void startAsDaemon(HttpServer https) throws InterruptedException {
        Thread starter = daemon(https::start);
        starter.start();
        starter.join();
    }

    private static Thread daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "PortalStub");
        thread.setDaemon(true);
        return thread;
    }
}
