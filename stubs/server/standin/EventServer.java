/*
 * Stand-in for the event maker's web server, which the app talks to (its address comes from the
 * event's defines). Plain HTTP on 127.0.0.1 with the JDK's com.sun.net.httpserver; nothing else.
 *   java -cp <classes> standin.EventServer [port (8888)] [data folder (stubs/server/data)]
 * It answers from its data folder and the sample event of the repository that holds that folder
 * (EventFiles, UserStore): the event's manifest and packages, images and documents, user-profile
 * login / sync / registration, the app-password token, feed / alert / ad files, the projects
 * list, the journal, image uploads and the export pages. URLs: formats.md, "Sample event &
 * stand-in server".
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Serves HTTP on the loopback address and sends every request through one handler. handle builds a
 * Req (the path with repeated slashes collapsed, the query and form or multipart fields, and the
 * body), route picks an answer by path prefix or exact path, and each answer writes its own
 * status, type and body through send, which returns the status for handle to log. Event content
 * comes from EventFiles, and accounts, sessions and tokens from UserStore, both located from the
 * data folder at construction. start must run before port or stop. Uploaded images and per-event
 * download counts live only in memory, in maps that handlers lock because requests run on a thread
 * pool.
 */
public final class EventServer {
    private final Path dataDir;
    private final EventFiles event;
    private final UserStore accounts;
    /**
     * Uploaded images keyed by id plus extension, kept only while the server runs; every access
     * locks the map because handlers run on several threads.
     */
    private final Map<String, byte[]> uploads = new HashMap<>();
    /**
     * First-start notices counted per confid, updated under the map's lock.
     */
    private final Map<String, Integer> downloads = new HashMap<>();
    /**
     * Set by start; port and stop dereference it, so calling either one first throws
     * NullPointerException.
     */
    private HttpServer server;

    public EventServer(Path dataDir) throws IOException {
        this.dataDir = dataDir.toAbsolutePath().normalize();
        // Walks up from the data folder to the first ancestor that holds src/main/assets; for
        // example, stubs/server/data climbs two levels to the repository. Reaching the root
        // without finding one fails construction.
        Path repo = this.dataDir;
        while (repo != null && !Files.isDirectory(repo.resolve("src/main/assets"))) repo = repo.getParent();
        if (repo == null) throw new IOException("no repository with src/main/assets above " + this.dataDir);
        event = new EventFiles(repo);
        accounts = new UserStore(this.dataDir);
    }

    public static void main(String[] args) throws IOException {
        // A non-numeric port argument throws NumberFormatException before anything starts.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8888;
        EventServer s = new EventServer(Paths.get(args.length > 1 ? args[1] : "stubs/server/data"));
        s.start(port);
        // port() is read back after start, so a port argument of 0 prints the port the system
        // chose; confid() reads defines_0.xml and throws if that file is missing.
        System.out.println("Stand-in event server on http://127.0.0.1:" + s.port() + "/ (event " + s.event.confid() + ")");
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // A single context for "/" sends every path to handle, which does all the routing itself.
        server.createContext("/", this::handle);
        // Exchanges may run on separate pooled threads, which is why uploads and downloads are
        // accessed under locks.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        // A delay of 0 stops at once, without waiting for exchanges still in progress.
        server.stop(0);
    }

    /** One request: its parameters (query, then form fields), uploaded files and body. */
    private static final class Req {
        final HttpExchange ex;
        final String path;
        /**
         * Query fields first, then form or multipart fields, which overwrite a query field of the
         * same name; insertion order is kept for the table exportPage draws.
         */
        final Map<String, String> params = new LinkedHashMap<>();
        /**
         * Only the URL's fields, so register and exportPage can tell them apart from posted ones.
         */
        final Map<String, String> query = new LinkedHashMap<>();
        /**
         * Multipart parts that carry a filename, keyed by field name, as raw bytes.
         */
        final Map<String, byte[]> files = new HashMap<>();
        final byte[] body;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            // getPath is already percent-decoded; runs of slashes collapse to one, so //events//x
            // routes like /events/x.
            path = ex.getRequestURI().getPath().replaceAll("/{2,}", "/");
            decode(ex.getRequestURI().getRawQuery(), query);
            params.putAll(query);
            try (InputStream in = ex.getRequestBody()) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                // The whole body is read into memory before any parsing; a request without a body
                // gives an empty array.
                for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
                body = b.toByteArray();
            }
            String type = header("Content-Type");
            // Only these two content types are parsed; any other type leaves the bytes untouched
            // in body, which is how upload reads a raw image.
            if (type.startsWith("application/x-www-form-urlencoded")) decode(new String(body, StandardCharsets.UTF_8), params);
            else if (type.startsWith("multipart/form-data")) multipart(type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"));
        }

        String header(String name) {
            String v = ex.getRequestHeaders().getFirst(name);
            // A missing header reads as an empty string, so callers can use startsWith or isEmpty
            // without checking for null.
            return v == null ? "" : v;
        }

        String param(String name) {
            // null when the field was sent neither in the query nor in the form.
            return params.get(name);
        }

        /** The user and password of basic authentication, or null. */
        String[] basic() {
            String h = header("Authorization");
            // The scheme name is matched case-insensitively; any other scheme gives null.
            if (!h.regionMatches(true, 0, "Basic ", 0, 6)) return null;
            try {
                // Splits at the first colon, so "user:pa:ss" gives user and "pa:ss"; text with no
                // colon gives null, and malformed base64 throws IllegalArgumentException, which is
                // caught and also gives null.
                String up = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8);
                int c = up.indexOf(':');
                return c < 0 ? null : new String[] {up.substring(0, c), up.substring(c + 1)};
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        String base() {
            String host = header("Host");
            return "http://" + (host.isEmpty() ? "127.0.0.1" : host) + "/";
        }

        private static void decode(String s, Map<String, String> into) {
            // Returns without adding anything when the string is null or empty.
            if (s == null || s.isEmpty()) return;
            // "a=1&b&c=%41" gives a→1, b→"" and c→A; a later duplicate key replaces the earlier
            // one. URLDecoder also turns + into a space.
            for (String pair : s.split("&")) {
                int e = pair.indexOf('=');
                String k = e < 0 ? pair : pair.substring(0, e), v = e < 0 ? "" : pair.substring(e + 1);
                try {
                    into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
                } catch (IllegalArgumentException | java.io.UnsupportedEncodingException ex) {
                    // A pair with a bad percent escape is stored undecoded instead of failing the
                    // whole request.
                    into.put(k, v);
                }
            }
        }

        /** Form fields and files of a multipart body (bytes kept as ISO-8859-1 text while splitting). */
        private void multipart(String boundary) {
            // ISO-8859-1 maps each byte to one char and back, so file bytes survive the string
            // split unchanged; text fields are decoded again as UTF-8 further down.
            String all = new String(body, StandardCharsets.ISO_8859_1);
            // Pattern.quote keeps regex characters in the boundary literal. The closing "--" piece
            // and an empty preamble contain no blank line and are skipped.
            for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
                int h = part.indexOf("\r\n\r\n");
                if (h < 0) continue;
                String head = part.substring(0, h), data = part.substring(h + 4);
                // Drops the CRLF that precedes the next boundary marker, so it is not counted as
                // part of the data.
                if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
                // The [;\s] before name= stops filename= from matching; when there is no name
                // parameter, the replace leaves head unchanged and the part is dropped.
                String name = head.replaceAll("(?s).*?[;\\s]name=\"([^\"]*)\".*", "$1");
                if (name.equals(head)) continue;
                byte[] bytes = data.getBytes(StandardCharsets.ISO_8859_1);
                // Parts with a filename go to files even when they are empty; all other parts
                // become UTF-8 params and override query fields of the same name.
                if (head.contains("filename=")) files.put(name, bytes);
                else params.put(name, new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int status;
        try {
            Req r = new Req(ex);
            status = route(r, r.path);
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception from parsing or routing is printed and answered with status 500 and
            // the exception's text.
            status = send(ex, 500, "text/plain", ("Server error: " + e).getBytes(StandardCharsets.UTF_8));
        }
        // Logs the method, the raw URI and the status the answer returned.
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
        ex.close();
    }

    private int route(Req r, String p) throws IOException {
        // A ".." segment anywhere gets 404 before any folder lookup; dataFile and EventFiles.file
        // also require the normalized path to stay inside its folder.
        if (p.contains("/../") || p.endsWith("/..")) return notFound(r);
        // Each substring length matches its prefix: "/events/" is 8 characters, so
        // /events/X/manifest.xml passes "X/manifest.xml".
        if (p.startsWith("/events/")) return eventFile(r, p.substring(8));
        if (p.startsWith("/docs/")) return document(r, p.substring(6));
        if (p.equals("/userprofile/api.php")) return userProfile(r);
        if (p.equals("/userprofile/register.php")) return register(r);
        if (p.equals("/schedule/api.php")) return remoteSchedule(r);
        if (p.equals("/apppassword/token.php")) return appPasswordToken(r);
        // /sso/google.php passes "google": the 5-character "/sso/" and the 4-character ".php" are
        // cut off, and \w+ allows no slash or dot.
        if (p.matches("/sso/\\w+\\.php")) return signIn(r, p.substring(5, p.length() - 4));
        // The exact api.php test must come before the /feeds/ prefix test, which would otherwise
        // send api.php to feedFile; projects.xml at 604 precedes /doc/clients/ for the same
        // reason.
        if (p.equals("/feeds/api.php")) return feedVersion(r);
        if (p.startsWith("/feeds/")) return feedFile(r, p.substring(7));
        if (p.equals("/doc/clients/projects.xml"))
            return send(r.ex, 200, "text/xml; charset=UTF-8", event.projectsXml(r.base(), otherEvents()).getBytes(StandardCharsets.UTF_8));
        if (p.startsWith("/doc/clients/")) return dataFile(r, "clients", p.substring(13), true);
        if (p.startsWith("/doc/common/images/")) return dataFile(r, "common/images", p.substring(19), true);
        if (p.startsWith("/journal/")) return dataFile(r, "journal", p.substring(9), false);
        if (p.equals("/3/image")) return upload(r);
        if (p.startsWith("/uploads/")) return uploaded(r, p.substring(9));
        if (p.equals("/web/page.php")) return exportPage(r);
        if (p.equals("/app/download.php")) return appDownload(r);
        // /slides/a_b/index.php gives the deck "a_b" once the 8-character prefix and the
        // 10-character "/index.php" are cut off.
        if (p.startsWith("/slides/") && p.endsWith("/index.php")) return slide(r, p.substring(8, p.length() - 10));
        return notFound(r);
    }

    // ---- answers --------------------------------------------------------------------------

    private static int send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // A length of -1 tells HttpServer there is no body, whereas 0 would start a chunked body
        // of unknown length; that is why empty bodies use -1.
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        return status;
    }

    private static int text(Req r, int status, String text) throws IOException {
        return send(r.ex, status, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static int notFound(Req r) throws IOException {
        return text(r, 404, "Not found: " + r.path);
    }

    private static int unauthorized(Req r, String realm) throws IOException {
        // The realm header makes clients ask for Basic credentials; the status is 401.
        r.ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"" + realm + "\"");
        return text(r, 401, "Authentication required for " + r.path);
    }

    /** The reply form ResponseXml reads: no white space between Response and its one child. */
    private static int response(Req r, String name, boolean ok, String msg, String data) throws IOException {
        // msg goes into an attribute escaped by esc, and data becomes element text with &, < and >
        // escaped and quotes left as they are. For example, name "login", ok true and data {"a":1}
        // give <login success="true" msg="">{"a":1}</login>. The HTTP status is always 200, so the
        // success attribute carries the outcome.
        String x = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Response><" + name + " success=\"" + ok + "\" msg=\""
                + EventFiles.esc(msg) + "\">" + data.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + name + "></Response>";
        return send(r.ex, 200, "text/xml; charset=UTF-8", x.getBytes(StandardCharsets.UTF_8));
    }

    private static int file(Req r, Path f) throws IOException {
        // A null path, such as a name EventFiles.image could not find, becomes a 404.
        if (f == null) return notFound(r);
        return send(r.ex, 200, contentType(f.getFileName().toString()), Files.readAllBytes(f));
    }

    private static String contentType(String name) {
        // The suffix is matched in lowercase, so LOGO.PNG is served as image/png; unknown suffixes
        // get application/octet-stream.
        String n = name.toLowerCase();
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".pdf")) return "application/pdf";
        if (n.endsWith(".xml") || n.endsWith(".xsd")) return "text/xml; charset=UTF-8";
        if (n.endsWith(".html")) return "text/html; charset=UTF-8";
        if (n.endsWith(".zip")) return "application/zip";
        return "application/octet-stream";
    }

    private boolean downloadAuth(Req r) {
        String[] b = r.basic();
        // Requires Basic credentials that UserStore accepts as download credentials; a missing or
        // malformed header fails.
        return b != null && accounts.downloadAuth(b[0], b[1]);
    }

    // ---- event content ---------------------------------------------------------------------

    /** /events/<confid>/manifest.xml, package_<n>.zip, min_package_<n>.zip (download credentials), any event file. */
    private int eventFile(Req r, String rest) throws IOException {
        // "a/b/c" gives confid "a" and name "b/c". Without a slash the confid is empty and name is
        // the whole rest.
        int slash = rest.indexOf('/');
        String confid = slash < 0 ? "" : rest.substring(0, slash);
        // An event listed in events.txt is served the sample event's manifest, packages and files,
        // since every later lookup goes through event.
        boolean other = otherEvents().stream().anyMatch(e -> e[0].equals(confid));
        if (!confid.equals(event.confid()) && !other) return notFound(r);
        String name = rest.substring(slash + 1);
        // The manifest is sent as stored, Asset lines included; only packageZip strips them.
        if (name.equals("manifest.xml")) return send(r.ex, 200, "text/xml; charset=UTF-8", event.manifest());
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(min_)?package_(\\d+)\\.zip").matcher(name);
        if (m.matches()) {
            // Credentials are checked before the version, so a request for a wrong version with
            // bad credentials gets 401, not 404.
            if (!downloadAuth(r)) return unauthorized(r, event.confid());
            // The number must equal the manifest's version attribute: with version 3,
            // package_3.zip and min_package_3.zip both return the same full package, and
            // package_2.zip gets 404.
            if (Integer.parseInt(m.group(2)) != event.version()) return notFound(r);
            return send(r.ex, 200, "application/zip", event.packageZip());
        }
        // Any other name is looked up by EventFiles.image, which falls back to the bare file name.
        return file(r, event.image(name));
    }

    /** The other events offered, copies of the sample event: data/events.txt, confid|appname|start|stop|description. */
    private List<String[]> otherEvents() throws IOException {
        Path f = dataDir.resolve("events.txt");
        // A missing events.txt gives an empty list, so only the sample event is served; entries
        // are read by UserStore.lines, and e[0] is used as the confid.
        return Files.isRegularFile(f) ? UserStore.lines(f, 5) : new ArrayList<>();
    }

    /** /docs/<name>.pdf: a PDF made for that name; /docs/secure/... needs download or account credentials. */
    private int document(Req r, String rest) throws IOException {
        boolean secure = rest.startsWith("secure/");
        String name = secure ? rest.substring(7) : rest;
        // "secure/a.pdf" gives the name "a.pdf"; the name must be one path segment ending in .pdf,
        // so "secure/x/a.pdf" or "a.txt" gets 404.
        if (!name.matches("[^/]+\\.pdf")) return notFound(r);
        if (secure) {
            String[] b = r.basic();
            // Accepted credentials are Basic download credentials, Basic account credentials, or
            // username and password fields. Because && binds tighter than ||, the fields are tried
            // whether or not a header was sent.
            boolean ok = b != null && (accounts.downloadAuth(b[0], b[1]) || accounts.account(b[0], b[1]))
                    || accounts.account(r.param("username"), r.param("password"));
            if (!ok) return unauthorized(r, "documents");
        }
        // "annual_report-2.pdf" becomes the title "annual report 2"; the PDF is generated on each
        // request, and no file is read.
        String title = name.substring(0, name.length() - 4).replaceAll("[_-]+", " ");
        String line = (secure ? "Secure document" : "Document") + " /docs/" + rest + " of event " + event.confid();
        return send(r.ex, 200, "application/pdf", EventFiles.pdf(title, line));
    }

    /** A file of a folder of the server's data (client icons, common images, the journal, ads). */
    private int dataFile(Req r, String folder, String rel, boolean eventFallback) throws IOException {
        Path dir = dataDir.resolve(folder), f = dir.resolve(rel).normalize();
        // rel is normalized and must stay inside the folder.
        if (f.startsWith(dir) && Files.isRegularFile(f)) return file(r, f);
        // When the file is absent, client icons and common images fall back to the event image
        // with the same bare name, while the journal answers 404.
        return eventFallback ? file(r, event.image(rel.substring(rel.lastIndexOf('/') + 1))) : notFound(r);
    }

    // ---- user profile, registration, app password ------------------------------------------

    private int userProfile(Req r) throws IOException {
        String action = r.param("action");
        if (action == null) action = "";
        // An empty or missing action names the reply element "userprofile".
        String name = action.isEmpty() ? "userprofile" : action;
        // Requires interface=userprofile and the sample event's confid, so events from events.txt
        // are refused here; the failure carries UserStore.SERVER as its code.
        if (!"userprofile".equals(r.param("interface")) || !event.confid().equals(r.param("confid")))
            return response(r, name, false, "Unknown interface or event", String.valueOf(UserStore.SERVER));
        try {
            Map<String, Object> data;
            // Each action passes request fields straight to a UserStore call. An unknown action
            // takes the same Failure path as a refusal from UserStore.
            switch (action) {
                case "login":
                    data = accounts.login(r.param("username"), r.param("password"), r.param("time"));
                    break;
                case "sync":
                    data = accounts.sync(r.param("userid"), r.param("session"), r.param("mode"), r.param("since"),
                            r.param("items"), r.param("uid"), r.param("time"));
                    break;
                case "login_token":
                    data = accounts.loginToken(r.param("service"), r.param("token"), r.param("time"));
                    break;
                case "logout":
                    data = accounts.logout(r.param("userid"), r.param("session"));
                    break;
                default:
                    throw new UserStore.Failure(UserStore.SERVER, "Unknown action " + action);
            }
            // On success, the UserStore map is written as JSON text inside the reply element.
            return response(r, name, true, "", Json.write(data));
        } catch (UserStore.Failure f) {
            // On failure, the Failure's code becomes the element text and its message goes into
            // msg.
            return response(r, name, false, f.getMessage(), f.code);
        }
    }

    /** The remote schedule (EP_ICS_URL, interface=schedule, action=get): the sessions an attendee registered for. */
    private int remoteSchedule(Req r) throws IOException {
        // All three fields must match; registered receives both the session fields and the
        // username and password fields, and its result is stored under the key "sessions".
        if (!"schedule".equals(r.param("interface")) || !"get".equals(r.param("action")) || !event.confid().equals(r.param("confid")))
            return response(r, "schedule", false, "Unknown interface or event", String.valueOf(UserStore.SERVER));
        try {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("sessions", accounts.registered(r.param("userid"), r.param("session"), r.param("username"), r.param("password")));
            return response(r, "schedule", true, "", Json.write(data));
        } catch (UserStore.Failure f) {
            return response(r, "schedule", false, f.getMessage(), f.code);
        }
    }

    /** ?webapi=true&action=register: the ResponseXml answer; otherwise a plain HTML form and result. */
    private int register(Req r) throws IOException {
        String user = null;
        UserStore.Failure failure = null;
        boolean submitted = "POST".equals(r.ex.getRequestMethod());
        // Only a POST attempts registration; the posted confid is passed together with the sample
        // event's confid, and UserStore compares them.
        if (submitted) {
            try {
                user = accounts.register(r.param("confid"), event.confid(), r.param("firstname"), r.param("lastname"),
                        r.param("username"), r.param("password"), r.param("password2"));
            } catch (UserStore.Failure f) {
                failure = f;
            }
        }
        // webapi and action are read from the query only, so posting them as form fields returns
        // the HTML page instead.
        if ("true".equals(r.query.get("webapi")) && "register".equals(r.query.get("action"))) {
            // A GET with the API query gets INVALID_FORM without touching accounts.
            if (!submitted) return response(r, "register", false, "Registration needs a POST", "INVALID_FORM");
            return failure == null ? response(r, "register", true, "Registered " + r.param("username") + " as " + user, "OK")
                    : response(r, "register", false, failure.getMessage(), failure.code);
        }
        // The heading uses EP_APP_NAME and falls back to the confid; defines() rereads
        // defines_0.xml on every call.
        StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>Register</title></head><body><h1>Register for ")
                .append(EventFiles.esc(event.defines().getOrDefault("EP_APP_NAME", event.confid()))).append("</h1>");
        // After a success the form is not shown again; after a failure the message appears above a
        // fresh, empty form.
        if (user != null) h.append("<p>Registered ").append(EventFiles.esc(r.param("username"))).append(". You can log in now.</p>");
        else {
            if (failure != null) h.append("<p style=\"color:#b00020\">").append(EventFiles.esc(failure.getMessage())).append("</p>");
            h.append("<form method=\"post\"><input type=\"hidden\" name=\"confid\" value=\"").append(EventFiles.esc(event.confid())).append("\">");
            // These input names are the fields register reads above: firstname, lastname,
            // username, password and password2.
            for (String[] f : new String[][] {{"firstname", "First name", "text"}, {"lastname", "Last name", "text"},
                    {"username", "Email", "email"}, {"password", "Password", "password"}, {"password2", "Password again", "password"}})
                h.append("<p><label>").append(f[1]).append("<br><input name=\"").append(f[0]).append("\" type=\"").append(f[2]).append("\"></label></p>");
            h.append("<p><input type=\"submit\" value=\"Register\"></p></form>");
        }
        return send(r.ex, 200, "text/html; charset=UTF-8", h.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The single-sign-on services' stand-in, /sso/<service>.php (any query: the app's payload): a
     * sign-in form; an account's user name and password send the browser back to the app,
     * norbera<confid>://<encoded ROOT_DOMAIN + service + ".php?token=" + UserStore.ssoToken>.
     */
    private int signIn(Req r, String service) throws IOException {
        if ("POST".equals(r.ex.getRequestMethod()) && accounts.account(r.param("username"), r.param("password"))) {
            String back = r.base() + service + ".php?token=" + UserStore.ssoToken(service, r.param("username"));
            r.ex.getResponseHeaders().set("Location", "norbera" + event.confid().toLowerCase() + "://"
                    + java.net.URLEncoder.encode(back, StandardCharsets.UTF_8));
            return send(r.ex, 302, "text/plain", new byte[0]);
        }
        // Any other request, including one with wrong credentials, gets the form again without an
        // error message.
        String h = "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>Sign in</title></head><body><h1>Sign in with "
                + EventFiles.esc(service) + "</h1><form method=\"post\"><p><input name=\"username\"></p>"
                + "<p><input name=\"password\" type=\"password\"></p><p><input type=\"submit\" value=\"Sign in\"></p></form></body></html>";
        return send(r.ex, 200, "text/html; charset=UTF-8", h.getBytes(StandardCharsets.UTF_8));
    }

    /** The app-password check: basic authentication with the event's app password; body "received". */
    private int appPasswordToken(Req r) throws IOException {
        // The confid defaults to the sample event's when the field is absent; failed credentials
        // get a 401 whose realm is that confid.
        String confid = r.param("confid") == null ? event.confid() : r.param("confid");
        String[] b = r.basic();
        if (b == null || !accounts.appPassword(confid, b[0], b[1])) return unauthorized(r, confid);
        return text(r, 200, "received " + confid + " " + UserStore.now());
    }

    // ---- feed, alerts, ads ------------------------------------------------------------------

    private int feedVersion(Req r) throws IOException {
        // Each check has its own code: INVALID_FORM for a wrong interface or action, INVALID_ID
        // for another confid, and NO_FEED when feed.jet is in neither the sources nor the build.
        if (!"feed".equals(r.param("interface")) || !"get_version".equals(r.param("action")))
            return response(r, "feed", false, "Unknown interface or action", "INVALID_FORM");
        String confid = r.param("confid");
        if (!event.confid().equals(confid)) return response(r, "feed", false, "Unknown event " + confid, "INVALID_ID");
        Path feed = event.file("feed.jet");
        if (feed == null) return response(r, "feed", false, "No feed for " + confid, "NO_FEED");
        Map<String, Object> m = new LinkedHashMap<>();
        // The version is column 0 of the first row of feed_version, read directly from the SQLite
        // file; it is -1 when that table or row is missing.
        m.put("version", EventFiles.firstValue(feed, "feed_version"));
        // feedurl points back at feedFile on this host.
        m.put("feedurl", r.base() + "feeds/" + confid + "/feed.zip");
        m.put("interval", UserStore.QUERY_RATE);
        return response(r, "feed", true, "", Json.write(m));
    }

    /** /feeds/<confid>/feed.zip, alert.zip (from the event's feed.jet / alert.jet) and ad.xml (data folder). */
    private int feedFile(Req r, String rest) throws IOException {
        int slash = rest.indexOf('/');
        String confid = slash < 0 ? "" : rest.substring(0, slash);
        boolean other = otherEvents().stream().anyMatch(e -> e[0].equals(confid));
        if (!confid.equals(event.confid()) && !other) return notFound(r);
        String name = rest.substring(slash + 1);
        // ad.xml comes from the data subfolder named after the sample event's confid, for other
        // events too, with no event fallback.
        if (name.equals("ad.xml")) return dataFile(r, event.confid(), "ad.xml", false);
        if (!name.equals("feed.zip") && !name.equals("alert.zip")) return notFound(r);
        // feed.zip and alert.zip are zipped from feed.jet and alert.jet on each request; the
        // answer is 404 when that file is absent.
        byte[] zip = event.zipOf(name.replace(".zip", ".jet"));
        return zip == null ? notFound(r) : send(r.ex, 200, "application/zip", zip);
    }

    /** /slides/<deck>/index.php?page=N: slide N of a slide deck (media type xpub), a page naming both. */
    private int slide(Req r, String deck) throws IOException {
        // page is shown as sent, and a missing page prints "null"; underscores in the deck name
        // become spaces.
        String html = "<html><body><h1>" + EventFiles.esc(deck.replace('_', ' ')) + "</h1><p>Slide "
                + EventFiles.esc(String.valueOf(r.param("page"))) + "</p></body></html>";
        return send(r.ex, 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // ---- uploads, export pages, download notices ------------------------------------------

    /** The image upload ImgurHelper uses: field image (base64 or a file) or a raw image body. */
    private int upload(Req r) throws IOException {
        // Sources are tried in order: a multipart file named "image", then an "image" field
        // decoded as MIME base64 (line breaks allowed, and invalid base64 is discarded), then the
        // raw body if its Content-Type starts with image/.
        byte[] img = r.files.get("image");
        if (img == null && r.param("image") != null) {
            try {
                img = Base64.getMimeDecoder().decode(r.param("image"));
            } catch (IllegalArgumentException e) {
                img = null;
            }
        }
        if (img == null && r.header("Content-Type").startsWith("image/")) img = r.body;
        int[] size = img == null ? null : imageSize(img);
        // Data whose header is not a recognised PNG, GIF or JPEG is refused with 400, whichever
        // source supplied it.
        if (size == null) {
            return send(r.ex, 400, "application/json", ("{\"data\":{\"error\":\"No image data\"},\"success\":false,\"status\":400}").getBytes(StandardCharsets.UTF_8));
        }
        // The extension comes from the first byte: 0x89 gives png, 'G' gives gif, and anything
        // else gives jpg, since imageSize has already matched one of the three formats.
        String ext = img[0] == (byte) 0x89 ? "png" : img[0] == 'G' ? "gif" : "jpg", id;
        synchronized (uploads) {
            // The remainder keeps the id to at most six base-36 digits (36^6 = 2176782336, and
            // 2176782335 would print as zzzzzz); an id drawn twice replaces the earlier image.
            id = Long.toString(Math.abs(new java.util.Random().nextLong()) % 2176782336L, 36);
            uploads.put(id + "." + ext, img);
        }
        // data holds the id, a link back to /uploads/, width, height, byte size and media type;
        // success and status sit beside it.
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("id", id);
        data.put("link", r.base() + "uploads/" + id + "." + ext);
        data.put("width", size[0]);
        data.put("height", size[1]);
        data.put("size", img.length);
        data.put("type", contentType("x." + ext));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("data", data);
        m.put("success", true);
        m.put("status", 200);
        return send(r.ex, 200, "application/json", Json.write(m).getBytes(StandardCharsets.UTF_8));
    }

    /** Width and height of a PNG, GIF or JPEG, or null when the bytes are none of these. */
    static int[] imageSize(byte[] b) {
        // PNG: width and height are the big-endian ints at bytes 16 and 20, inside the IHDR chunk
        // that follows the 8-byte signature and the chunk's length and type.
        if (b.length > 24 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G')
            return new int[] {u32(b, 16), u32(b, 20)};
        // GIF: the screen width and height are little-endian 16-bit values at bytes 6 to 9, so the
        // bytes 0x40 0x01 give 320.
        if (b.length > 10 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F')
            return new int[] {(b[6] & 0xff) | (b[7] & 0xff) << 8, (b[8] & 0xff) | (b[9] & 0xff) << 8};
        // JPEG: walks the marker segments from byte 2; each is FF, a marker byte and a big-endian
        // length that counts itself, so i moves on by 2 + len.
        if (b.length > 4 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) {
            for (int i = 2; i + 9 < b.length; ) {
                // A byte other than FF where a marker should be gives null; running out of bytes
                // also ends in null.
                if ((b[i] & 0xff) != 0xff) return null;
                int marker = b[i + 1] & 0xff, len = (b[i + 2] & 0xff) << 8 | (b[i + 3] & 0xff);
                // The first SOF marker (C0 to CF except C4, C8 and CC) holds the height at i+5 and
                // the width at i+7; the width is returned first.
                if (marker >= 0xc0 && marker <= 0xcf && marker != 0xc4 && marker != 0xc8 && marker != 0xcc)
                    return new int[] {(b[i + 7] & 0xff) << 8 | (b[i + 8] & 0xff), (b[i + 5] & 0xff) << 8 | (b[i + 6] & 0xff)};
                i += 2 + len;
            }
        }
        return null;
    }

    private static int u32(byte[] b, int o) {
        // Big-endian, reading four bytes from offset o.
        return (b[o] & 0xff) << 24 | (b[o + 1] & 0xff) << 16 | (b[o + 2] & 0xff) << 8 | (b[o + 3] & 0xff);
    }

    private int uploaded(Req r, String name) throws IOException {
        byte[] img;
        synchronized (uploads) {
            // Names must be id.ext exactly as upload built them; any other name, or an upload lost
            // when the server restarted, gives 404.
            img = uploads.get(name);
        }
        return img == null ? notFound(r) : send(r.ex, 200, contentType(name), img);
    }

    /** web/page.php?page=..&project=..&title=..: a page showing what was sent (data = JSON, as tables). */
    private int exportPage(Req r) throws IOException {
        // The title, page, project and nav come from the query only.
        String title = r.query.getOrDefault("title", "");
        StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>")
                .append(EventFiles.esc(title)).append("</title><style>table{border-collapse:collapse}td,th{border:1px solid #ccc;padding:4px;vertical-align:top;text-align:left}</style></head><body><h1>")
                .append(EventFiles.esc(title)).append("</h1><table>");
        for (String k : new String[] {"page", "project", "nav"})
            h.append("<tr><th>").append(k).append("</th><td>").append(EventFiles.esc(r.query.getOrDefault(k, ""))).append("</td></tr>");
        for (Map.Entry<String, String> e : r.params.entrySet()) {
            // Skips the data field, which is drawn below, and any query field whose value was not
            // overridden by a posted field; a posted field with a different value is shown.
            if (r.query.containsKey(e.getKey()) && r.query.get(e.getKey()).equals(e.getValue()) || e.getKey().equals("data")) continue;
            h.append("<tr><th>").append(EventFiles.esc(e.getKey())).append("</th><td>").append(EventFiles.esc(e.getValue())).append("</td></tr>");
        }
        h.append("</table>");
        String data = r.param("data");
        if (data != null) {
            try {
                // data is parsed as JSON and drawn as nested tables and lists; text that
                // Json.parse rejects with IllegalArgumentException is shown escaped in a pre
                // block.
                html(Json.parse(data), h);
            } catch (IllegalArgumentException e) {
                h.append("<pre>").append(EventFiles.esc(data)).append("</pre>");
            }
        }
        return send(r.ex, 200, "text/html; charset=UTF-8", h.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void html(Object v, StringBuilder h) {
        // Recursion turns objects into two-column tables, arrays into ordered lists and anything
        // else into its escaped string form, so null shows as "null". For example, {"a":[1,2]}
        // gives a row "a" holding a list of 1 and 2.
        if (v instanceof Map) {
            h.append("<table>");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                h.append("<tr><th>").append(EventFiles.esc(String.valueOf(e.getKey()))).append("</th><td>");
                html(e.getValue(), h);
                h.append("</td></tr>");
            }
            h.append("</table>");
        } else if (v instanceof List) {
            h.append("<ol>");
            for (Object o : (List<?>) v) {
                h.append("<li>");
                html(o, h);
                h.append("</li>");
            }
            h.append("</ol>");
        } else {
            h.append(EventFiles.esc(String.valueOf(v)));
        }
    }

    /** The app's first-start notice (EP_APP_DOWNLOAD_URL): counted per event. */
    private int appDownload(Req r) throws IOException {
        String confid = r.param("confid");
        // Only a POST with a non-empty confid is counted, and any confid is counted, not just
        // known events.
        if (!"POST".equals(r.ex.getRequestMethod()) || confid == null || confid.isEmpty()) return text(r, 400, "POST confid, uid, os, ...");
        int n;
        synchronized (downloads) {
            // merge starts a new confid at 1 and adds 1 each time, so the third notice for X
            // reports #3; the counts reset when the server restarts.
            n = downloads.merge(confid, 1, Integer::sum);
        }
        return text(r, 200, "recorded " + confid + " #" + n + " uid " + r.params.getOrDefault("uid", "") + " os " + r.params.getOrDefault("os", ""));
    }
}
