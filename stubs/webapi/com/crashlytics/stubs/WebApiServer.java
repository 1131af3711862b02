/*
 * Stand-in for the remote web API that RestfulWebApi and the tool talk to, which can't be reached
 * here. A small local HTTP server that keeps users, organizations, apps, issues, uploads, build
 * events and beta releases in memory, loaded at start from a seed JSON file, and answers from that
 * state and from what the client sends. It prints one line per request: method, path, status.
 *
 * Start: java -cp ... com.crashlytics.stubs.WebApiServer PORT SEED_JSON
 */
package com.crashlytics.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;

@SuppressWarnings("unchecked")
public class WebApiServer implements HttpHandler {

    private static final String ACCESS_TOKEN_HEADER = "X-CRASHLYTICS-ACCESS-TOKEN";
    private static final String API_KEY_HEADER = "X-CRASHLYTICS-API-KEY";
    private static final String BUILD_SECRET_HEADER = "X-CRASHLYTICS-BUILD-SECRET";
    private static final String API_CLIENT_ID = "X-CRASHLYTICS-API-CLIENT-ID";
    private static final String API_CLIENT_BUILD_VERSION = "X-CRASHLYTICS-API-CLIENT-BUILD-VERSION";
    private static final String SDK_MANIFEST_SECTION = "com/crashlytics/android/";
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?");

    /** An answer other than 200, with a message for the client. */
    private static class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** What a request carries: path, query, headers and form or multipart fields. */
    private static class Request {
        String method;
        String path;
        String base;
        HttpExchange exchange;
        byte[] body;
        Map<String, List<String>> fields = new HashMap<String, List<String>>();
        Map<String, byte[]> files = new HashMap<String, byte[]>();

        String header(String name) {
            List<String> values = exchange.getRequestHeaders().get(name);
            return values == null ? null : values.get(values.size() - 1);
        }

        String field(String name) {
            List<String> values = fields.get(name);
            return values == null ? null : values.get(0);
        }

        List<String> all(String name) {
            List<String> values = fields.get(name);
            return values == null ? new ArrayList<String>() : values;
        }
    }

    private final JSONObject _data;
    private final Map<String, String> _sessions = new HashMap<String, String>();
    private final HttpServer _server;
    private long _nextId = 9000;

    private WebApiServer(int port, JSONObject data) throws IOException {
        _data = data;
        _server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        _server.createContext("/", this);
    }

    /**
     * Starts the server on localhost; port 0 takes a free port.
     */
    public static WebApiServer start(int port, File seed) throws Exception {
        Reader reader = new FileReader(seed, StandardCharsets.UTF_8);
        try {
            WebApiServer server = new WebApiServer(port, (JSONObject) new JSONParser().parse(reader));
            server._server.start();
            return server;
        } finally {
            reader.close();
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: WebApiServer PORT SEED_JSON");
            System.exit(2);
        }
        WebApiServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Web API stand-in listening on " + server.getUrl());
    }

    public String getUrl() {
        return "http://localhost:" + _server.getAddress().getPort();
    }

    /**
     * The server's state: the seed's users, organizations and software, with what requests added.
     */
    public JSONObject getData() {
        return _data;
    }

    public void stop() {
        _server.stop(0);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.exchange = exchange;
        request.method = exchange.getRequestMethod();
        request.path = exchange.getRequestURI().getPath();
        request.base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        int status = 200;
        byte[] body = new byte[0];
        String contentType = "application/json";
        try {
            request.body = exchange.getRequestBody().readAllBytes();
            readFields(request);
            Object answer = route(request);
            if (answer == null) {
                contentType = "text/plain";
            } else if (answer instanceof byte[]) {
                body = (byte[]) answer;
                contentType = "application/octet-stream";
            } else {
                body = JSONValue.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Failure failure) {
            status = failure.status;
            JSONObject error = new JSONObject();
            error.put("error", failure.getMessage());
            body = error.toJSONString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 500;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            contentType = "text/plain";
        }
        System.out.println(request.method + " " + request.path + " " + status);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        // An empty answer goes with Content-Length 0, which the client reads as no JSON.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private Object route(Request r) throws Exception {
        String p = r.path;
        Matcher m;
        if (p.equals("/api/v2/session")) {
            return "POST".equals(r.method) ? signIn(r) : userView(signedIn(r), r.header(ACCESS_TOKEN_HEADER), false);
        }
        if (p.equals("/api/v2/organizations")) {
            return organizationsOf(signedIn(r));
        }
        if ((m = match("/api/v2/organizations/([^/]+)/platforms/android/apps", p)) != null) {
            JSONArray apps = new JSONArray();
            for (JSONObject app : list(memberOrganization(r, m.group(1)), "apps")) {
                if ("android".equals(app.get("platform"))) {
                    apps.add(appView(m.group(1), app));
                }
            }
            return apps;
        }
        if ((m = match("/api/v2/organizations/([^/]+)/apps/([^/]+)/issues", p)) != null) {
            long type = "nonfatal".equals(query(r, "event_type_equals")) ? 2 : 1;
            JSONArray issues = new JSONArray();
            for (JSONObject issue : list(find(memberOrganization(r, m.group(1)), "apps", "id", m.group(2), 404), "issues")) {
                if (((Number) issue.get("event_type")).longValue() == type) {
                    JSONObject view = new JSONObject(issue);
                    view.put("url", r.base + "/issues/" + m.group(2) + "/" + issue.get("display_id"));
                    issues.add(view);
                }
            }
            return issues;
        }
        if ((m = match("/api/v2/organizations/([^/]+)/apps/([^/]+)/icon.png", p)) != null) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // Each app gets the same blank, fully transparent 64 by 64 PNG, whatever organization
            // and app the path names, where the real service serves that app's own icon.
            ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "png", png);
            return png.toByteArray();
        }
        if ((m = match("/api/v2/keys/([^/]+)/platforms/([^/]+)/(?:sdks|integrations)/([^/]+)", p)) != null) {
            find(_data, "organizations", "api_key", m.group(1), 401);
            JSONObject software = find(_data, "software", "bundle_identifier", m.group(3), 404);
            if (compareVersions(String.valueOf(query(r, "current_version")), (String) software.get("latest_version")) >= 0) {
                return null;
            }
            JSONObject latest = new JSONObject();
            latest.put("download_url", r.base + "/downloads/" + m.group(3) + "/" + software.get("latest_version") + ".jar");
            latest.put("release_notes", r.base + "/downloads/" + m.group(3) + "/release_notes.html");
            JSONObject view = new JSONObject(software);
            view.remove("release_notes");
            view.put("latest", latest);
            return view;
        }
        if ((m = match("/downloads/([^/]+)/release_notes.html", p)) != null) {
            return ((String) find(_data, "software", "bundle_identifier", m.group(1), 404).get("release_notes")).getBytes(StandardCharsets.UTF_8);
        }
        if ((m = match("/downloads/([^/]+)/([^/]+)\\.jar", p)) != null) {
            return sdkJar(m.group(2));
        }
        if ((m = match("/api/v1/([^/]+)/deobs", p)) != null) {
            return deobs(r, find(_data, "organizations", "api_key", m.group(1), 401));
        }
        if ((m = match("/spi/v1/platforms/android/apps/([^/]+)/(.+)", p)) != null) {
            return spi(r, find(_data, "organizations", "api_key", r.header(API_KEY_HEADER), 401), m.group(1), m.group(2));
        }
        throw new Failure(404, "No route for " + r.method + " " + p);
    }

    private JSONObject signIn(Request r) throws Exception {
        JSONObject credentials = (JSONObject) new JSONParser().parse(new String(r.body, StandardCharsets.UTF_8));
        for (JSONObject user : list(_data, "users")) {
            if (user.get("email").equals(credentials.get("email")) && user.get("password").equals(credentials.get("password"))) {
                String token = UUID.randomUUID().toString().replace("-", "");
                _sessions.put(token, (String) user.get("email"));
                return userView((String) user.get("email"), token, true);
            }
        }
        throw new Failure(401, "Wrong email or password");
    }

    private String signedIn(Request r) throws Failure {
        String email = _sessions.get(r.header(ACCESS_TOKEN_HEADER));
        if (email == null) {
            throw new Failure(401, "Not signed in");
        }
        return email;
    }

    private JSONObject userView(String email, String token, boolean withOrganizations) throws Failure {
        JSONObject view = new JSONObject();
        view.put("email", email);
        view.put("name", find(_data, "users", "email", email, 401).get("name"));
        view.put("token", token);
        if (withOrganizations) {
            view.put("organizations", organizationsOf(email));
        }
        return view;
    }

    private JSONArray organizationsOf(String email) {
        JSONArray organizations = new JSONArray();
        for (JSONObject org : list(_data, "organizations")) {
            if (list(org, "members").contains(email)) {
                JSONObject view = new JSONObject();
                for (String key : new String[] {"id", "alias", "name", "api_key", "build_secret"}) {
                    view.put(key, org.get(key));
                }
                JSONObject counts = new JSONObject();
                for (JSONObject app : list(org, "apps")) {
                    Long count = (Long) counts.get(app.get("platform"));
                    counts.put(app.get("platform"), count == null ? 1L : count + 1);
                }
                view.put("apps_counts", counts);
                organizations.add(view);
            }
        }
        return organizations;
    }

    /**
     * An app as the client reads it; the device and unresolved issue counts come from its issues.
     */
    private JSONObject appView(String orgId, JSONObject app) {
        JSONObject view = new JSONObject();
        for (String key : new String[] {"id", "name", "bundle_identifier", "platform", "status"}) {
            view.put(key, app.get(key));
        }
        long devices = 0;
        long unresolved = 0;
        for (JSONObject issue : list(app, "issues")) {
            if (!Boolean.TRUE.equals(issue.get("resolved"))) {
                unresolved++;
                devices += ((Number) issue.get("impacted_devices_count")).longValue();
            }
        }
        view.put("impacted_devices_count", devices);
        view.put("unresolved_issues_count", unresolved);
        view.put("icon_url", "/api/v2/organizations/" + orgId + "/apps/" + app.get("id") + "/icon.png");
        return view;
    }

    private JSONObject memberOrganization(Request r, String orgId) throws Failure {
        String email = signedIn(r);
        for (JSONObject org : list(_data, "organizations")) {
            if (org.get("id").equals(orgId) && list(org, "members").contains(email)) {
                return org;
            }
        }
        throw new Failure(404, "No organization " + orgId);
    }

    /**
     * The entry of the parent's list whose field holds the value.
     *
     * @throws Failure with the status when there is none
     */
    private static JSONObject find(JSONObject parent, String key, String field, Object value, int status) throws Failure {
        for (JSONObject entry : list(parent, key)) {
            if (entry.get(field).equals(value)) {
                return entry;
            }
        }
        throw new Failure(status, "No " + key + " entry with " + field + " " + value);
    }

    /**
     * A jar with no classes whose manifest carries the version in the SDK's section.
     */
    private static byte[] sdkJar(String version) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        Attributes section = new Attributes();
        section.put(Attributes.Name.SPECIFICATION_VERSION, version);
        manifest.getEntries().put(SDK_MANIFEST_SECTION, section);
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        new JarOutputStream(jar, manifest).close();
        return jar.toByteArray();
    }

    private JSONObject deobs(Request r, JSONObject org) throws Failure {
        byte[] file = r.files.get("resource[file]");
        if (file == null || r.field("resource[uuid]") == null) {
            throw new Failure(400, "A deobfuscation upload needs resource[file] and resource[uuid]");
        }
        JSONObject upload = new JSONObject();
        for (Map.Entry<String, List<String>> field : r.fields.entrySet()) {
            upload.put(field.getKey().replaceAll("resource\\[(.*)\\]", "$1"), field.getValue().get(0));
        }
        upload.put("file_size", (long) file.length);
        list(org, "deobs").add(upload);
        return upload;
    }

    private Object spi(Request r, JSONObject org, String packageName, String rest) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        Matcher m;
        if (rest.equals("distributions") && "POST".equals(r.method)) {
            if (!org.get("build_secret").equals(r.header(BUILD_SECRET_HEADER))) {
                throw new Failure(401, "The build secret does not belong to this API key");
            }
            byte[] file = r.files.get("distribution[file]");
            if (file == null || r.field("app[instance_identifier]") == null) {
                throw new Failure(400, "A distribution needs distribution[file] and app[instance_identifier]");
            }
            JSONObject app;
            try {
                app = find(org, "apps", "bundle_identifier", packageName, 404);
            } catch (Failure noApp) {
                app = new JSONObject();
                app.put("id", Long.toString(_nextId++));
                app.put("name", packageName);
                app.put("bundle_identifier", packageName);
                app.put("platform", "android");
                app.put("status", "new");
                list(org, "apps").add(app);
            }
            JSONObject release = new JSONObject();
            release.put("id", Long.toString(_nextId++));
            release.put("instance_identifier", r.field("app[instance_identifier]"));
            release.put("display_version", r.field("app[display_version]"));
            release.put("build_version", r.field("app[build_version]"));
            release.put("built_at", Long.valueOf(r.field("distribution[built_at]")));
            release.put("file_size", (long) file.length);
            release.put("distributed_at", now);
            release.put("last_activity_at", now);
            list(app, "releases").add(release);
            return release;
        }
        if (rest.equals("built") && "POST".equals(r.method)) {
            JSONObject build = new JSONObject();
            build.put("bundle_identifier", packageName);
            build.put("app_name", r.field("app_name"));
            build.put("tool", r.header(API_CLIENT_ID));
            build.put("tool_version", r.header(API_CLIENT_BUILD_VERSION));
            build.put("built_at", now);
            list(org, "builds").add(build);
            return build;
        }
        JSONObject app = find(org, "apps", "bundle_identifier", packageName, 404);
        if (rest.equals("invitations") && "POST".equals(r.method)) {
            return invite(app, r.field("email"), r.field("name"), now);
        }
        if (rest.equals("testers") && "GET".equals(r.method)) {
            JSONObject testers = new JSONObject();
            testers.put("testers", list(app, "testers"));
            return testers;
        }
        if (rest.equals("versions") && "GET".equals(r.method)) {
            return versions(app);
        }
        if (rest.equals("releases_by_display_versions") && "GET".equals(r.method)) {
            JSONObject byDisplayVersion = new JSONObject();
            for (JSONObject release : list(app, "releases")) {
                JSONArray group = (JSONArray) byDisplayVersion.get(release.get("display_version"));
                if (group == null) {
                    group = new JSONArray();
                    byDisplayVersion.put(release.get("display_version"), group);
                }
                group.add(listSummary(release));
            }
            return byDisplayVersion;
        }
        if ((m = match("releases/([^/]+)/(testers|notes|summary|access/enable|access/disable)", rest)) == null) {
            throw new Failure(404, "No route for " + r.method + " " + r.path);
        }
        JSONObject release = find(app, "releases", "instance_identifier", m.group(1), 404);
        String action = m.group(2);
        if (action.equals("testers") && "PUT".equals(r.method)) {
            for (JSONObject tester : list(app, "testers")) {
                if (r.all("tester_ids[]").contains(tester.get("id").toString())
                        || r.all("invitation_ids[]").contains(tester.get("invitation_id").toString())) {
                    entryFor(release, tester, now).put("access", "enabled");
                }
            }
            release.put("last_activity_at", now);
            return release;
        }
        if (action.equals("notes") && "GET".equals(r.method)) {
            JSONObject notes = (JSONObject) release.get("notes");
            return notes != null ? notes : new ReleaseNotesJson("text", "");
        }
        if (action.equals("notes") && "PUT".equals(r.method)) {
            release.put("notes", new ReleaseNotesJson(r.field("release_notes[format]"), r.field("release_notes[body]")));
            return release.get("notes");
        }
        if (action.equals("summary") && "GET".equals(r.method)) {
            return releaseView(app, release);
        }
        if (action.startsWith("access/") && "PUT".equals(r.method)) {
            for (JSONObject tester : list(app, "testers")) {
                if (r.all("invitation_ids[]").contains(tester.get("invitation_id").toString())) {
                    JSONObject entry = entryFor(release, tester, now);
                    entry.put("access", action.equals("access/enable") ? "enabled" : "disabled");
                    entry.put("modified_at", now);
                }
            }
            return releaseView(app, release);
        }
        throw new Failure(405, r.method + " is not allowed on " + r.path);
    }

    /** Release notes as the client reads them. */
    private static class ReleaseNotesJson extends JSONObject {
        ReleaseNotesJson(String format, String body) {
            put("format", format);
            put("body", body);
        }
    }

    /**
     * A tester, found by email or added, with a new invitation to the app.
     */
    private JSONObject invite(JSONObject app, String email, String name, long now) throws Failure {
        if (email == null) {
            throw new Failure(400, "An invitation needs an email");
        }
        JSONObject tester = null;
        for (JSONObject known : list(app, "testers")) {
            if (known.get("email").equals(email)) {
                tester = known;
            }
        }
        if (tester == null) {
            tester = new JSONObject();
            tester.put("id", _nextId++);
            tester.put("email", email);
            tester.put("name", name);
            tester.put("devices", new JSONArray());
            list(app, "testers").add(tester);
        }
        tester.put("invitation_id", _nextId++);
        tester.put("email_status", "sent");
        tester.put("invited_at", now);
        return tester;
    }

    private JSONArray versions(JSONObject app) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Map<String, JSONObject> byVersion = new HashMap<String, JSONObject>();
        JSONArray versions = new JSONArray();
        for (JSONObject release : list(app, "releases")) {
            String key = release.get("display_version") + " (" + release.get("build_version") + ")";
            JSONObject version = byVersion.get(key);
            if (version == null) {
                version = new JSONObject();
                version.put("major", release.get("display_version"));
                version.put("minor", release.get("build_version"));
                version.put("created_at", format.format(new Date((Long) release.get("distributed_at") * 1000)));
                version.put("distribution_count", 0L);
                byVersion.put(key, version);
                versions.add(version);
            }
            version.put("distribution_count", (Long) version.get("distribution_count") + 1);
        }
        return versions;
    }

    private static JSONObject entryFor(JSONObject release, JSONObject tester, long now) {
        for (JSONObject entry : list(release, "entries")) {
            if (entry.get("tester_id").equals(tester.get("id"))) {
                return entry;
            }
        }
        JSONObject entry = new JSONObject();
        entry.put("tester_id", tester.get("id"));
        entry.put("modified_at", now);
        list(release, "entries").add(entry);
        return entry;
    }

    private JSONObject listSummary(JSONObject release) {
        JSONObject summary = new JSONObject();
        summary.put("external_id", release.get("id"));
        summary.put("instance_identifier", release.get("instance_identifier"));
        summary.put("tester_count", (long) list(release, "entries").size());
        summary.put("open_invitation_count", (long) list(release, "entries").size());
        summary.put("received_at", release.get("distributed_at"));
        summary.put("built_at", release.get("built_at"));
        summary.put("last_activity_at", release.get("last_activity_at"));
        JSONObject versions = new JSONObject();
        versions.put("display_version", release.get("display_version"));
        versions.put("build_version", release.get("build_version"));
        summary.put("build_version", versions);
        return summary;
    }

    /**
     * A release's summary, authorized devices and an entry per tester with its access and
     * invitation. No tester in the stand-in installs anything, so every invitation stays open.
     */
    private JSONObject releaseView(JSONObject app, JSONObject release) throws Failure {
        JSONObject summary = new JSONObject();
        for (String key : new String[] {"instance_identifier", "distributed_at", "display_version", "build_version"}) {
            summary.put(key, release.get(key));
        }
        summary.put("tester_count", (long) list(release, "entries").size());
        summary.put("tester_with_install_count", 0L);
        summary.put("open_invitation_count", (long) list(release, "entries").size());
        JSONArray entries = new JSONArray();
        for (JSONObject entry : list(release, "entries")) {
            JSONObject tester = find(app, "testers", "id", entry.get("tester_id"), 404);
            JSONObject invitation = new JSONObject();
            invitation.put("id", tester.get("invitation_id"));
            invitation.put("status", tester.get("email_status"));
            invitation.put("modified_at", tester.get("invited_at"));
            JSONObject view = new JSONObject();
            view.put("id", tester.get("id"));
            view.put("email", tester.get("email"));
            view.put("name", tester.get("name"));
            view.put("email_status", tester.get("email_status"));
            view.put("invitation_id", tester.get("invitation_id"));
            view.put("overall_status", "invited");
            view.put("overall_status_modified_at", entry.get("modified_at"));
            view.put("events", new JSONArray());
            view.put("devices", new JSONArray());
            view.put("invitation", invitation);
            view.put("access", entry.get("access"));
            entries.add(view);
        }
        JSONObject view = new JSONObject();
        view.put("summary", summary);
        view.put("authorized_devices", new JSONArray());
        view.put("entries", entries);
        return view;
    }

    /**
     * Compares dotted version numbers part by part; a missing part counts as 0.
     */
    private static int compareVersions(String a, String b) {
        String[] as = a.split("\\.");
        String[] bs = b.split("\\.");
        for (int i = 0; i < Math.max(as.length, bs.length); i++) {
            int x = versionPart(as, i);
            int y = versionPart(bs, i);
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    /** The leading digits of a version part, or 0. */
    private static int versionPart(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].replaceAll("\\D.*", "") : "";
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    /**
     * Reads url-encoded and multipart form fields; parts with a file name go to files.
     */
    private static void readFields(Request r) throws IOException {
        String contentType = r.exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType == null) {
            return;
        }
        if (contentType.startsWith("application/x-www-form-urlencoded")) {
            for (String pair : new String(r.body, StandardCharsets.UTF_8).split("&")) {
                String[] nameValue = pair.split("=", 2);
                if (nameValue.length == 2) {
                    addField(r, URLDecoder.decode(nameValue[0], "UTF-8"), URLDecoder.decode(nameValue[1], "UTF-8"));
                }
            }
        } else if (contentType.startsWith("multipart/form-data")) {
            String boundary = "--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
            // ISO-8859-1 maps every byte to one char, so file parts keep their bytes.
            String body = new String(r.body, StandardCharsets.ISO_8859_1);
            for (String part : body.split(Pattern.quote(boundary))) {
                int headersEnd = part.indexOf("\r\n\r\n");
                Matcher name = PART_NAME.matcher(headersEnd < 0 ? "" : part.substring(0, headersEnd));
                if (!name.find()) {
                    continue;
                }
                byte[] content = part.substring(headersEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                if (name.group(3) != null) {
                    r.files.put(name.group(1), content);
                } else {
                    addField(r, name.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
        }
    }

    private static void addField(Request r, String name, String value) {
        if (!r.fields.containsKey(name)) {
            r.fields.put(name, new ArrayList<String>());
        }
        r.fields.get(name).add(value);
    }

    private static String query(Request r, String name) throws IOException {
        String query = r.exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] nameValue = pair.split("=", 2);
                if (nameValue.length == 2 && URLDecoder.decode(nameValue[0], "UTF-8").equals(name)) {
                    return URLDecoder.decode(nameValue[1], "UTF-8");
                }
            }
        }
        return null;
    }

    private static Matcher match(String pattern, String path) {
        Matcher m = Pattern.compile(pattern).matcher(path);
        return m.matches() ? m : null;
    }

    /**
     * The array under the key, created empty when the object has none.
     */
    private static List<JSONObject> list(JSONObject object, String key) {
        if (object.get(key) == null) {
            object.put(key, new JSONArray());
        }
        return (List<JSONObject>) object.get(key);
    }
}
