package nortetor.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the app's servers (API host, NG host and photo upload host) on 127.0.0.1, for runs
 * and tests on this machine. It answers the endpoints of nortetor.app.model.api.ApiInterface,
 * the capture SDK's collector (/thickclient/...) and the upload URLs of ImageUploadService in the shapes the model/entity classes parse, computed
 * from each request: an OTP is issued per mobile number (printed here, as the SMS would carry it)
 * and checked on verify, tokens (RTN/ATN) are issued on verify and checked on later calls, uploads
 * are stored in a temporary folder, and the country list comes from countries.txt beside this
 * file. Members (with their state and deactivation texts), products and the pages of message types
 * come from members.txt, products.txt and pages.txt beside it; a number that is no member's is a new
 * user, whom the registration page makes a member (in memory). Payment is a plain stand-in: orders
 * are made but never paid.
 * Start: Backend.start() (returns the base URL), or run main with an optional port
 * (java stubs/nortetor/backend/Backend.java 8080, from the project folder). The app takes
 * its base URL from the system property nortetor.backend. More endpoints: add them to ROUTES.
 */
public final class Backend {

    /** One endpoint; its answer is sent as is when a String, else as JSON. */
    public interface Route {
        Object answer(Request request) throws IOException;
    }

    /** A request as the routes see it: form or multipart fields, uploaded files saved to disk. */
    public static final class Request {
        public final HttpExchange exchange;
        public final byte[] body;
        public final Map<String, String> fields = new HashMap<>();
        public final Map<String, File> files = new HashMap<>();

        Request(HttpExchange exchange, byte[] body) {
            this.exchange = exchange;
            this.body = body;
        }

        public String field(String name) {
            String value = fields.get(name);
            return value == null ? "" : value;
        }

        public String baseUrl() {
            return "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        }
    }

    static final class Member {
        String id, mobile, code, otp, rtn, atn, lang = "", mainPhoto = "";
        /** "active", "deactivated" (with texts: TITLE, BODY, CTA, WCTA, CALLINGNUMBER, CONTACTWTNUMBER) or "new". */
        String state = "active";
        String[] texts;
        /** The ID proof sides received so far (front, back), by document name, until both are in. */
        final Map<String, boolean[]> sides = new HashMap<>();
        final List<String> photos = new ArrayList<>();
    }

    /** Routes by path; any other GET is the deep-link call. */
    static final Map<String, Route> ROUTES = new LinkedHashMap<>();

    static {
        ROUTES.put("/registrationform/v1", Backend::registrationForm);
        ROUTES.put("/login/loginapi/v1", Backend::login);
        ROUTES.put("/login/verifyotp/v1", Backend::verifyOtp);
        ROUTES.put("/login/resendotp/v1", Backend::resendOtp);
        ROUTES.put("/login/autologin/v1", Backend::autoLogin);
        ROUTES.put("/login/logout/v1", Backend::logout);
        ROUTES.put("/registration/", Backend::registrationPage);
        ROUTES.put("/login/switchlanguage/v1", Backend::switchLanguage);
        ROUTES.put("/editprofile/setmainpicture/v1", Backend::setMainPicture);
        ROUTES.put("/registration/uploadphoto", Backend::uploadPhoto);
        ROUTES.put("/nbphoto/addprofilepic.php", Backend::uploadPhoto);
        ROUTES.put("/nbphoto/uploadhoroscope.php", Backend::uploadHoroscope);
        ROUTES.put("/nbphoto/addtrustbadge.php", Backend::uploadTrustBadge);
        ROUTES.put("/nbphoto/passportupload.php", Backend::uploadTrustBadge);
        ROUTES.put("/payment/nbpaymentcheckout", Backend::checkout);
        ROUTES.put("/payment/nbpaymentprocess", Backend::unpaid);
        ROUTES.put("/payment/phonepaycallback", Backend::unpaid);
    }

    private static final Map<String, Member> MEMBERS = new HashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static HttpServer server;
    private static Path uploads;
    private static int photoCount, orderCount;

    public static void main(String[] args) throws IOException {
        System.out.println("Backend stand-in at " + start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
    }

    /** Starts the server once per process, on a free port; returns its base URL. */
    public static String start() throws IOException {
        return start(0);
    }

    static synchronized String start(int port) throws IOException {
        if (server == null) {
            uploads = Files.createTempDirectory("backend-uploads");
            for (String[] cells : rows("members")) {
                Member member = new Member();
                member.id = cells[0];
                member.code = cells[1];
                member.mobile = cells[2];
                member.state = cells[3];
                member.texts = java.util.Arrays.copyOfRange(cells, 4, 10);
                MEMBERS.put(member.id, member);
            }
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", Backend::handle);
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] out;
        try {
            Request request = new Request(exchange, exchange.getRequestBody().readAllBytes());
            readFields(request);
            String path = exchange.getRequestURI().getPath();
            Route route = path.startsWith("/thickclient/") ? Backend::collector : ROUTES.get(path);
            Object answer;
            synchronized (Backend.class) {
                answer = route != null ? route.answer(request)
                        : "GET".equals(exchange.getRequestMethod()) ? deepLink(request) : null;
            }
            if (answer == null) {
                status = 404;
                answer = "";
            }
            out = (answer instanceof String ? (String) answer : json(answer)).getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            status = 500;
            out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", (out.length > 0 && out[0] == '<' ? "text/html" : "application/json") + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(out);
        }
    }

    /** Query parameters, then url-encoded form fields or multipart parts (files saved to disk). */
    private static void readFields(Request request) throws IOException {
        parseForm(request.exchange.getRequestURI().getRawQuery(), request.fields);
        String type = request.exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null) return;
        if (type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(request.body, StandardCharsets.ISO_8859_1), request.fields);
        } else if (type.startsWith("multipart/")) {
            byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
            byte[] body = request.body;
            int at = indexOf(body, boundary, 0);
            while (at >= 0) {
                int headersStart = at + boundary.length + 2;
                int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
                int next = indexOf(body, boundary, headersStart);
                if (headersEnd < 0 || next < 0) break;
                String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
                byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2);
                String name = attribute(headers, "name");
                String fileName = attribute(headers, "filename");
                if (fileName == null) {
                    request.fields.put(name, new String(content, StandardCharsets.UTF_8));
                } else {
                    Path file = Files.write(uploads.resolve(UUID.randomUUID() + "-" + Paths.get(fileName).getFileName()), content);
                    request.files.put(name, file.toFile());
                }
                at = next;
            }
        }
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static String attribute(String headers, String name) {
        int at = headers.indexOf(" " + name + "=\"");
        if (at < 0) at = headers.indexOf(";" + name + "=\"");
        if (at < 0) return null;
        int start = at + name.length() + 3;
        return headers.substring(start, headers.indexOf('"', start));
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = from; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) if (data[i + j] != part[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** The rows of a data file beside this one (the property backend.NAME names another), cells split at "|". */
    private static List<String[]> rows(String name) throws IOException {
        return rows(name, -1);
    }

    /** The same, split into at most limit cells (the last one keeps its "|"s). */
    private static List<String[]> rows(String name, int limit) throws IOException {
        Path data = Paths.get(System.getProperty("backend." + name, "stubs/nortetor/backend/" + name + ".txt"));
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && !line.isBlank()) rows.add(line.split("\\|", limit));
        }
        return rows;
    }

    /** JSON of maps, lists, strings, numbers and booleans; null values are left out of objects. */
    private static String json(Object value) {
        if (value instanceof Map) {
            StringBuilder out = new StringBuilder("{");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (entry.getValue() == null) continue;
                out.append(out.length() > 1 ? "," : "").append(json(entry.getKey().toString())).append(':').append(json(entry.getValue()));
            }
            return out.append('}').toString();
        }
        if (value instanceof List) {
            StringBuilder out = new StringBuilder("[");
            for (Object item : (List<?>) value) out.append(out.length() > 1 ? "," : "").append(json(item));
            return out.append(']').toString();
        }
        if (value instanceof String) {
            StringBuilder out = new StringBuilder("\"");
            for (char c : ((String) value).toCharArray()) {
                if (c == '"' || c == '\\') out.append('\\').append(c);
                else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                else out.append(c);
            }
            return out.append('"').toString();
        }
        return String.valueOf(value);
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    /** RESPONSECODE 1 / ERRCODE 0 on success, 2 / 1 otherwise, then the given fields. */
    private static Map<String, Object> reply(boolean ok, String message, Object... keysAndValues) {
        Map<String, Object> reply = map("RESPONSECODE", ok ? 1 : 2, "ERRCODE", ok ? 0 : 1, "MESSAGE", message);
        reply.putAll(map(keysAndValues));
        return reply;
    }

    /** The member whose ID, RTN and ATN the request carries, or null. */
    private static Member session(Request request) {
        Member member = MEMBERS.get(request.field("ID"));
        if (member == null || member.atn == null || !member.rtn.equals(request.field("RTN"))
                || !member.atn.equals(request.field("ATN"))) return null;
        return member;
    }

    private static String newOtp(Member member) {
        member.otp = String.format("%04d", RANDOM.nextInt(10000));
        System.out.println("Backend stand-in: OTP for +" + member.code + " " + member.mobile + " is " + member.otp);
        return member.otp;
    }

    private static Object registrationForm(Request request) throws IOException {
        String type = request.field("type");
        if (type.equalsIgnoreCase("GLASSBOX")) {
            // The capture SDK's switch; on unless the property says "0".
            return reply(true, "", "RESPONSE", map("GLASSBOXFLAG", Integer.parseInt(System.getProperty("backend.glassbox", "1"))));
        }
        if (!type.equalsIgnoreCase("country")) return reply(false, "Unknown type " + type);
        List<Object> countries = new ArrayList<>();
        for (String[] cells : rows("countries")) {
            if (cells.length < 3) continue;
            countries.add(map("COUNTRYKEY", Integer.parseInt(cells[0]), "VALUE", cells[1], "CCODE", Integer.parseInt(cells[2]), "FLAGIMG", ""));
        }
        Object defaultCode = countries.isEmpty() ? 0 : ((Map<?, ?>) countries.get(0)).get("CCODE");
        return reply(true, "", "RESPONSE", map("TOPCOUNTRYLIST", countries, "CCODE", defaultCode));
    }

    /**
     * The RESPONSE of sign-in replies (loginapi, verifyotp, autologin): a new user gets LOGINFLAG "0" and the
     * registration page, a deactivated member the texts, a MSGTYPE its page from pages.txt.
     */
    private static Map<String, Object> signInResponse(Request request, Member member, String message) throws IOException {
        boolean off = member != null && member.state.equals("deactivated");
        String[] texts = off ? member.texts : new String[] {"", "", "", "", "", ""};
        if (off) member = null;
        String page = "";
        for (String[] cells : rows("pages")) if (member != null && cells[0].equals(request.field("MSGTYPE"))) page = request.baseUrl() + cells[1] + "?ID=" + member.id;
        boolean fresh = member != null && member.state.equals("new");
        Map<String, Object> response = map("MSG", message, "MATRIID", member == null ? null : member.id, "LOGINFLAG", fresh ? "0" : "1",
                "WEBVIEWURL", member == null ? "" : request.baseUrl() + (fresh ? "registration/?ID=" : "webapp/?ID=") + member.id, "MAXPHOTOADD", "10",
                "OTPLIMIT", "3", "COOKIERESET", member == null ? "" : member.id, "WEBVIEWNOTIFICATION", page,
                "GLASSBOXENABLE", System.getProperty("backend.glassbox", "1"), "CONTACTWTNUMBER", texts[5], "CALLINGNUMBER", texts[4],
                "PROFILEDEACTIVATESTATUS", off ? "1" : "0", "MSGERR", map("TITLE", texts[0], "BODY", texts[1], "CTA", texts[2], "WCTA", texts[3]));
        response.put("GLASSBOXEMEMBERINFO", map("AGE", "", "RESIDENTIAL", "", "PROFILECREATEDBY", "", "MEMBERSINCEDAY", "",
                "PROFILEFROM", "", "MEMBERSHIPTYPE", "FREE", "GENDER", ""));
        return response;
    }

    /** A member signs in by OTP; a new number is a new user (the OTP is for the registration page); a deactivated one is refused. */
    private static Object login(Request request) throws IOException {
        String mobile = request.field("MOBILENO").trim();
        if (!mobile.matches("[0-9]{5,15}")) return reply(false, "Enter a valid mobile number", "RESPONSE", signInResponse(request, null, "Enter a valid mobile number"));
        String key = request.field("MCODE") + "-" + mobile;
        Member member = null;
        for (Member known : MEMBERS.values()) if ((known.code + "-" + known.mobile).equals(key)) member = known;
        if (member == null) {
            member = new Member();
            int n = 100000 + MEMBERS.size();
            do member.id = "M" + (++n); while (MEMBERS.containsKey(member.id));
            member.mobile = mobile;
            member.code = request.field("MCODE");
            member.state = "new";
            MEMBERS.put(member.id, member);
        }
        if (member.state.equals("deactivated")) return reply(false, member.texts[0], "RESPONSE", signInResponse(request, member, member.texts[0]));
        newOtp(member);
        if (member.state.equals("new")) return reply(false, "Not registered", "RESPONSE", signInResponse(request, member, "Not registered"));
        return reply(true, "OTP sent", "RESPONSE", signInResponse(request, member, "OTP sent"));
    }

    /** Signs a member in; for a new user (the registration page sends it) it makes the member. */
    private static Object verifyOtp(Request request) throws IOException {
        Member member = MEMBERS.get(request.field("ID"));
        if (member == null || member.otp == null || !member.otp.equals(request.field("OTP"))) {
            return reply(false, "Invalid OTP", "RESPONSE", signInResponse(request, null, "Invalid OTP"), "RTN", "", "ATN", "");
        }
        member.otp = null;
        if (member.state.equals("new")) member.state = "active";
        member.rtn = UUID.randomUUID().toString();
        member.atn = UUID.randomUUID().toString();
        return reply(true, "", "RESPONSE", signInResponse(request, member, "success"), "RTN", member.rtn, "ATN", member.atn);
    }

    private static Object resendOtp(Request request) {
        Member member = MEMBERS.get(request.field("ID"));
        if (member == null || !member.mobile.equals(request.field("MOBILENO"))) return reply(false, "Unknown member");
        newOtp(member);
        return reply(true, "OTP sent again");
    }

    private static Object autoLogin(Request request) throws IOException {
        Member known = MEMBERS.get(request.field("ID"));
        if (known != null && known.state.equals("deactivated")) {
            return reply(false, known.texts[0], "RESPONSE", signInResponse(request, known, known.texts[0]), "RTN", "", "ATN", "");
        }
        Member member = session(request);
        if (member == null) return reply(false, "Session expired", "RESPONSE", signInResponse(request, null, "Session expired"), "RTN", "", "ATN", "");
        member.atn = UUID.randomUUID().toString();
        return reply(true, "", "RESPONSE", signInResponse(request, member, "success"), "RTN", member.rtn, "ATN", member.atn);
    }

    /** The registration page of a new user: its form sends the OTP the number got to verifyotp. */
    private static Object registrationPage(Request request) {
        Member member = MEMBERS.get(request.field("ID"));
        if (member == null || !member.state.equals("new")) return null;
        return "<!DOCTYPE html><html><body><form method=\"post\" action=\"/login/verifyotp/v1\">"
                + "<input type=\"hidden\" name=\"ID\" value=\"" + member.id + "\"><label>OTP <input name=\"OTP\"></label>"
                + "<button>Register</button></form></body></html>";
    }

    private static Object logout(Request request) {
        Member member = session(request);
        if (member == null) return reply(false, "Session expired");
        member.rtn = member.atn = null;
        return reply(true, "Logged out");
    }

    private static Object switchLanguage(Request request) {
        Member member = session(request);
        if (member == null) return reply(false, "Session expired");
        member.lang = request.field("LANG");
        return reply(true, "Language changed");
    }

    private static Object setMainPicture(Request request) {
        Member member = session(request);
        if (member == null || !member.photos.contains(request.field("PHOTOID"))) return reply(false, "Unknown photo");
        member.mainPhoto = request.field("PHOTOID");
        return reply(true, "Main photo set");
    }

    /** registration/uploadphoto (ID only) and nbphoto/addprofilepic.php (ID with RTN/ATN). */
    private static Object uploadPhoto(Request request) {
        Member member = request.fields.containsKey("ATN") ? session(request) : MEMBERS.get(request.field("ID"));
        if (member == null || request.files.isEmpty()) return reply(false, "Upload refused", "PHOTOID", "", "PHOTOURL", "", "PATH", "");
        File file = request.files.values().iterator().next();
        String photoId = String.valueOf(++photoCount);
        member.photos.add(photoId);
        return reply(true, "Photo added", "PHOTOID", photoId, "PHOTOURL", file.toURI().toString(), "PATH", file.getPath());
    }

    private static Object uploadHoroscope(Request request) {
        return reply(session(request) != null && request.files.containsKey("UPLOADPHOTO"), "Horoscope upload");
    }

    /** One document page (UPLOADPHOTO) or the front and back of one (FRONTPHOTO, BACKPHOTO). */
    private static Object uploadTrustBadge(Request request) {
        Member member = session(request);
        if (member == null) return reply(false, "Session expired", "MESSAGETEXT", "Session expired", "EKYCSTATUS", 0, "ERRCODEF", 500, "ERRCODEB", 500);
        boolean[] sides = member.sides.computeIfAbsent(request.field("DOCNAME"), name -> new boolean[2]);
        sides[0] |= request.files.containsKey("FRONTPHOTO");
        sides[1] |= request.files.containsKey("BACKPHOTO");
        boolean page = request.files.containsKey("UPLOADPHOTO");
        boolean both = sides[0] && sides[1];
        if (both) member.sides.remove(request.field("DOCNAME"));
        String text = page || both ? "Document received" : sides[0] ? "Upload the back side" : "Upload the front side";
        return reply(page || both, text, "MESSAGETEXT", text, "EKYCSTATUS", both ? 1 : 0,
                "ERRCODEF", sides[0] ? 0 : 500, "ERRCODEB", sides[1] ? 0 : 500);
    }

    private static Object deepLink(Request request) {
        String path = request.exchange.getRequestURI().getPath();
        String id = request.fields.containsKey("ID") ? request.field("ID") : path.substring(path.lastIndexOf('/') + 1);
        boolean ok = MEMBERS.containsKey(id);
        return map("RESPONSECODE", ok ? 1 : 2, "ERRCODE", ok ? 0 : 1,
                "RESPONSE", map("ID", ok ? id : "", "MSGTYPE", request.field("MSGTYPE"), "COMMONDATA", request.field("COMMONDATA")));
    }

    /** An order for a product of products.txt (amount, ONEHOUR and EMAILID from there); an unknown product is refused. */
    private static Object checkout(Request request) throws IOException {
        Member member = session(request);
        if (member == null) return reply(false, "Session expired", "ERRMESSAGE", "Session expired");
        for (String[] product : rows("products")) {
            if (!product[0].equals(request.field("productId"))) continue;
            return reply(true, "", "orderId", "order_" + (++orderCount), "currency", "INR", "amount", product[1], "customerId", member.id,
                    "EMAILID", product[3], "MOBILENO", member.mobile, "ONEHOUR", product[2], "ERRMESSAGE", "");
        }
        String text = "Unknown product " + request.field("productId");
        return reply(false, text, "ERRMESSAGE", text, "ONEHOUR", "0");
    }

    /** Payment checks and callbacks: nothing is ever paid here. */
    private static Object unpaid(Request request) {
        return reply(false, "Payment not received", "MSG", "Payment not received", "RESPONSE", map("MESSAGE", "Payment not received"));
    }

    /** Reports the capture SDK sent: "path cookie bytes", in arrival order. */
    public static final List<String> REPORTS = new ArrayList<>();
    /** While false the collector takes no reports (404), as when it can't be reached; a test's own call sets it. */
    public static volatile boolean collectorUp = true;
    private static KeyPair collectorKey;

    /** The collector's RSA private key, which opens the keys the SDK sends under its public key; null until the SDK asks for it. */
    public static java.security.PrivateKey collectorPrivateKey() {
        return collectorKey != null ? collectorKey.getPrivate() : null;
    }

    /**
     * The capture SDK's collector: its RSA public key, the app's configuration with that key (AES-encrypted with
     * the key the SDK sends under that RSA key, when it sends one; per app key, from collector.txt beside this file)
     * and the reports, kept in REPORTS.
     */
    private static Object collector(Request request) throws IOException {
        String path = request.exchange.getRequestURI().getPath();
        try {
            if (collectorKey == null) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(1024);
                collectorKey = generator.generateKeyPair();
            }
            String publicKey = Base64.getEncoder().encodeToString(collectorKey.getPublic().getEncoded());
            if (path.startsWith("/thickclient/key/")) {
                return map("key", publicKey);
            }
            if (path.startsWith("/thickclient/configuration/")) {
                // the app key's line of collector.txt (else the "*" line), with the public key the SDK encrypts its
                // payload and masked-text keys with in place of COLLECTOR_PUBLIC_KEY; collectorKey keeps the private one
                String appKey = path.substring("/thickclient/configuration/".length()), config = null;
                for (String[] cells : rows("collector", 2)) {
                    if (cells.length < 2) continue;
                    if (List.of(cells[0].split(",")).contains(appKey) || cells[0].equals("*") && config == null) config = cells[1].replace("COLLECTOR_PUBLIC_KEY", publicKey);
                }
                if (config == null) return null;
                String clientKey = request.exchange.getRequestHeaders().getFirst("X-Glassbox-Client-Key");
                if (clientKey == null || collectorKey == null) return config;
                Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                rsa.init(Cipher.DECRYPT_MODE, collectorKey.getPrivate());
                Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
                aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(rsa.doFinal(Base64.getDecoder().decode(clientKey)), "AES"));
                return Base64.getEncoder().encodeToString(aes.doFinal(config.getBytes(StandardCharsets.UTF_8)));
            }
            if (path.startsWith("/thickclient/report/") && "POST".equals(request.exchange.getRequestMethod()) && collectorUp) {
                REPORTS.add(path + " " + request.exchange.getRequestHeaders().getFirst("Cookie") + " " + request.body.length);
                return "";
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        return null;
    }
}
