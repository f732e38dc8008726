// Stand-in for the DMS backend and the app update channel (servers that can't be had here): tokens, catalogue, details, APK files, update manifest, all computed from a folder of real APKs.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Run: java stubs/server/DmsStubServer.java --apks DIR --catalogue FILE [options] (see usage()).
 * Paths are matched by their ending, so a base URL prefix such as "/api/" is accepted.
 */
public class DmsStubServer {

    // ---------------------------------------------------------------- options
    static File apkDir;
    static File catalogueFile;
    static int httpPort = 0;
    static int httpsPort = -1;
    static int proxyPort = -1;
    static File keystore;
    static String keystorePass = "stubpass";
    static String publicHost = "dms.vendor.example";
    static String clientCredentials = "<CLIENT_CREDENTIALS>";
    static long tokenTtlSeconds = 7200;
    static int tokenUses = 0;
    static final Set<String> serials = ConcurrentHashMap.newKeySet();
    static File readyFile;
    static String aapt = "aapt";
    static int boundHttpsPort = -1;

    // ---------------------------------------------------------------- state
    record Apk(File file, String packageName, long versionCode, String versionName, String label,
               long size, String sha256, String md5) {}

    record Category(long id, long parentId, long sort, String name) {}

    record App(long id, long categoryId, long sort, Apk apk, boolean auto, String name, String developer,
               String introduction) {}

    record UpdateEntry(Apk apk, boolean necessary, String remark) {}

    record Catalogue(List<Category> categories, List<App> apps, List<UpdateEntry> updates) {}

    static final class Token {
        final String value;
        final String sn;
        final long expiresAtMillis;
        final AtomicInteger uses = new AtomicInteger();
        volatile boolean revoked;

        Token(String value, String sn, long expiresAtMillis) {
            this.value = value;
            this.sn = sn;
            this.expiresAtMillis = expiresAtMillis;
        }
    }

    static final class Failure {
        final String pathSuffix;
        final int status;
        final long cutAfterBytes;
        final AtomicInteger remaining;

        Failure(String pathSuffix, int status, long cutAfterBytes, int count) {
            this.pathSuffix = pathSuffix;
            this.status = status;
            this.cutAfterBytes = cutAfterBytes;
            this.remaining = new AtomicInteger(count);
        }
    }

    static final Map<String, Apk> apks = new ConcurrentHashMap<>();
    static volatile Catalogue catalogue;
    static final Map<String, Token> tokens = new ConcurrentHashMap<>();
    static final List<Failure> failures = new java.util.concurrent.CopyOnWriteArrayList<>();
    static final Map<String, AtomicInteger> requestCounts = new ConcurrentHashMap<>();
    static final AtomicInteger tokensIssued = new AtomicInteger();
    static final AtomicInteger unauthorized = new AtomicInteger();
    static volatile long throttleBytesPerSecond = 0;

    public static void main(String[] args) throws Exception {
        parseArgs(args);
        if (apkDir == null || catalogueFile == null) usage("--apks and --catalogue are required");
        loadApks();
        catalogue = parseCatalogue(Files.readString(catalogueFile.toPath()));
        InetAddress loopback = InetAddress.getByName("127.0.0.1");

        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 50);
        http.createContext("/", DmsStubServer::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        int boundHttp = http.getAddress().getPort();

        if (httpsPort >= 0) {
            if (keystore == null) usage("--https-port needs --keystore");
            HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            https.createContext("/", DmsStubServer::handle);
            https.setExecutor(Executors.newCachedThreadPool());
            https.start();
            boundHttpsPort = https.getAddress().getPort();
        }
        int boundProxy = -1;
        if (proxyPort >= 0) {
            if (boundHttpsPort < 0) usage("--proxy-port needs --https-port");
            boundProxy = startConnectProxy(loopback);
        }

        String ready = "httpPort=" + boundHttp + "\nhttpsPort=" + boundHttpsPort + "\nproxyPort=" + boundProxy
            + "\ndmsBaseUrl=http://127.0.0.1:" + boundHttp + "/api/\npublicHost=" + publicHost + "\n";
        if (readyFile != null) {
            File tmp = new File(readyFile.getPath() + ".tmp");
            Files.writeString(tmp.toPath(), ready);
            Files.move(tmp.toPath(), readyFile.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                java.nio.file.StandardCopyOption.ATOMIC_MOVE);
        }
        System.out.println("DmsStubServer ready: " + ready.replace('\n', ' ').trim()
            + " apks=" + apks.keySet() + " apps=" + catalogue.apps().size());
    }

    static void usage(String problem) {
        System.err.println(problem + "\nusage: java DmsStubServer.java --apks DIR --catalogue FILE"
            + " [--http-port N] [--https-port N --keystore P12 [--keystore-pass S]] [--proxy-port N]"
            + " [--public-host NAME] [--client-credentials S] [--token-ttl SECONDS] [--token-uses N]"
            + " [--serial SN]... [--ready-file FILE] [--aapt PATH]");
        System.exit(2);
    }

    static void parseArgs(String[] args) {
        for (int i = 0; i < args.length; i++) {
            String key = args[i];
            if (i + 1 >= args.length) usage("missing value for " + key);
            String value = args[++i];
            switch (key) {
                case "--apks" -> apkDir = new File(value);
                case "--catalogue" -> catalogueFile = new File(value);
                case "--http-port" -> httpPort = Integer.parseInt(value);
                case "--https-port" -> httpsPort = Integer.parseInt(value);
                case "--proxy-port" -> proxyPort = Integer.parseInt(value);
                case "--keystore" -> keystore = new File(value);
                case "--keystore-pass" -> keystorePass = value;
                case "--public-host" -> publicHost = value;
                case "--client-credentials" -> clientCredentials = value;
                case "--token-ttl" -> tokenTtlSeconds = Long.parseLong(value);
                case "--token-uses" -> tokenUses = Integer.parseInt(value);
                case "--serial" -> serials.add(value);
                case "--ready-file" -> readyFile = new File(value);
                case "--aapt" -> aapt = value;
                default -> usage("unknown option " + key);
            }
        }
    }

    static SSLContext sslContext() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            store.load(in, keystorePass.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, keystorePass.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    // ---------------------------------------------------------------- APK folder
    static final Pattern BADGING_PACKAGE = Pattern.compile(
        "package: name='([^']*)' versionCode='([^']*)' versionName='([^']*)'");
    static final Pattern BADGING_LABEL = Pattern.compile("application-label:'([^']*)'");

    static void loadApks() throws Exception {
        File[] files = apkDir.listFiles((dir, name) -> name.endsWith(".apk"));
        if (files == null) throw new IOException("no APK folder " + apkDir);
        for (File file : files) {
            Process process = new ProcessBuilder(aapt, "dump", "badging", file.getPath())
                .redirectErrorStream(true).start();
            String badging = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) throw new IOException("aapt failed on " + file + ": " + badging);
            Matcher m = BADGING_PACKAGE.matcher(badging);
            if (!m.find()) throw new IOException("no package line for " + file + ": " + badging);
            Matcher label = BADGING_LABEL.matcher(badging);
            byte[] bytes = Files.readAllBytes(file.toPath());
            apks.put(file.getName(), new Apk(file, m.group(1), Long.parseLong(m.group(2)), m.group(3),
                label.find() ? label.group(1) : "", bytes.length, hex("SHA-256", bytes), hex("MD5", bytes)));
        }
    }

    static String hex(String algorithm, byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(bytes));
    }

    // ---------------------------------------------------------------- catalogue file
    /**
     * Lines (fields separated by '|', '#' starts a comment):
     * category | id | parent id (0 = top level) | sort | name
     * app | id | category id | sort | APK file name | auto or - | name | developer | introduction
     * update | APK file name | necessary or optional | remark
     */
    static Catalogue parseCatalogue(String text) {
        List<Category> categories = new ArrayList<>();
        List<App> apps = new ArrayList<>();
        List<UpdateEntry> updates = new ArrayList<>();
        int lineNo = 0;
        for (String raw : text.split("\n")) {
            lineNo++;
            String line = raw.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|");
            for (int i = 0; i < f.length; i++) f[i] = f[i].strip();
            try {
                switch (f[0]) {
                    case "category" -> categories.add(new Category(Long.parseLong(f[1]), Long.parseLong(f[2]),
                        Long.parseLong(f[3]), f[4]));
                    case "app" -> apps.add(new App(Long.parseLong(f[1]), Long.parseLong(f[2]), Long.parseLong(f[3]),
                        requireApk(f[4]), f[5].equals("auto"), f[6], f.length > 7 ? f[7] : "",
                        f.length > 8 ? f[8] : ""));
                    case "update" -> updates.add(new UpdateEntry(requireApk(f[1]), f[2].equals("necessary"),
                        f.length > 3 ? f[3] : ""));
                    default -> throw new IllegalArgumentException("unknown record " + f[0]);
                }
            } catch (RuntimeException e) {
                throw new IllegalArgumentException("catalogue line " + lineNo + ": " + e.getMessage(), e);
            }
        }
        for (App app : apps) {
            if (categories.stream().noneMatch(c -> c.id() == app.categoryId())) {
                throw new IllegalArgumentException("app " + app.id() + " names unknown category " + app.categoryId());
            }
        }
        return new Catalogue(categories, apps, updates);
    }

    static Apk requireApk(String name) {
        Apk apk = apks.get(name);
        if (apk == null) throw new IllegalArgumentException("no APK " + name + " in " + apkDir);
        return apk;
    }

    // ---------------------------------------------------------------- HTTP entry
    static final Pattern DETAIL = Pattern.compile(".*/admin/rest/de/appInfo/([^/]+)$");
    static final Pattern APK_FILE = Pattern.compile(".*/files/apk/([^/]+\\.apk)$");
    static final Pattern IMAGE_FILE = Pattern.compile(".*/files/(logo|screenshot)/(\\d+)(?:-(\\d+))?\\.png$");

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            requestCounts.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
            if (path.startsWith("/stub/")) {
                handleAdmin(ex, path);
                return;
            }
            Failure failure = takeFailure(path);
            if (failure != null && failure.status > 0) {
                sendJson(ex, failure.status, envelope(failure.status, "injected failure", null, false));
                return;
            }
            Matcher m;
            if (path.endsWith("/admin/oauth2/token")) {
                handleToken(ex);
            } else if (path.endsWith("/admin/rest/de/installableAppListTree")) {
                if (authorize(ex)) sendJson(ex, 200, envelope(0, "success", tree(ex), true));
            } else if ((m = DETAIL.matcher(path)).matches()) {
                if (authorize(ex)) handleDetail(ex, m.group(1));
            } else if ((m = APK_FILE.matcher(path)).matches()) {
                handleApk(ex, m.group(1), failure);
            } else if ((m = IMAGE_FILE.matcher(path)).matches()) {
                handleImage(ex, m.group(1), Long.parseLong(m.group(2)), m.group(3));
            } else if (path.endsWith("/OrderSys/config/upgrade_pos")) {
                sendJson(ex, 200, updateManifest(ex));
            } else {
                sendJson(ex, 404, envelope(404, "no such path " + path, null, false));
            }
        } catch (Cut cut) {
            System.out.println(cut.getMessage());
            throw cut;
        } catch (IOException e) {
            // the client went away (a paused or cancelled download)
        } catch (Exception e) {
            e.printStackTrace();
            try {
                sendJson(ex, 500, envelope(500, String.valueOf(e), null, false));
            } catch (Exception ignored) {
                // the response had already started
            }
        }
        ex.close();
    }

    static Failure takeFailure(String path) {
        for (Failure f : failures) {
            if (path.endsWith(f.pathSuffix) && f.remaining.getAndDecrement() > 0) return f;
        }
        return null;
    }

    // ---------------------------------------------------------------- token
    static void handleToken(HttpExchange ex) throws IOException {
        Map<String, String> params = query(ex.getRequestURI().getRawQuery());
        String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        byte[] body = ex.getRequestBody().readAllBytes();
        if (contentType.startsWith("application/x-www-form-urlencoded")) {
            params.putAll(query(new String(body, StandardCharsets.UTF_8)));
        }
        String authorization = ex.getRequestHeaders().getFirst("Authorization");
        if (!("Basic " + clientCredentials).equals(authorization)) {
            unauthorized.incrementAndGet();
            sendJson(ex, 401, oauthError("unauthorized", "bad client credentials in the Basic header"));
            return;
        }
        String sn = params.getOrDefault("sn", params.getOrDefault("mobile", "")).strip();
        if (!"mobile".equals(params.get("grant_type"))) {
            sendJson(ex, 400, oauthError("unsupported_grant_type", "grant_type must be mobile"));
        } else if (!"server".equals(params.get("scope"))) {
            sendJson(ex, 400, oauthError("invalid_scope", "scope must be server"));
        } else if (sn.isEmpty()) {
            sendJson(ex, 400, oauthError("invalid_request", "missing device serial (sn or mobile)"));
        } else if (!serials.isEmpty() && !serials.contains(sn)) {
            sendJson(ex, 400, oauthError("invalid_grant", "unknown device serial " + sn));
        } else {
            String value = UUID.randomUUID().toString();
            tokens.put(value, new Token(value, sn, System.currentTimeMillis() + tokenTtlSeconds * 1000));
            tokensIssued.incrementAndGet();
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("access_token", value);
            json.put("token_type", "bearer");
            json.put("expires_in", tokenTtlSeconds);
            json.put("scope", "server");
            json.put("sn", sn);
            sendJson(ex, 200, json);
        }
    }

    static Map<String, Object> oauthError(String error, String description) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("error", error);
        json.put("error_description", description);
        return json;
    }

    /** A valid Bearer token is one this server issued, not revoked, not past its time or its use count. */
    static boolean authorize(HttpExchange ex) throws IOException {
        String header = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        Token token = header.regionMatches(true, 0, "Bearer ", 0, 7) ? tokens.get(header.substring(7).strip()) : null;
        boolean valid = token != null && !token.revoked && System.currentTimeMillis() < token.expiresAtMillis
            && (tokenUses <= 0 || token.uses.incrementAndGet() <= tokenUses);
        if (!valid) {
            unauthorized.incrementAndGet();
            sendJson(ex, 401, envelope(401, token == null ? "missing or unknown token" : "token expired", null, false));
        }
        return valid;
    }

    // ---------------------------------------------------------------- catalogue and detail
    static List<Object> tree(HttpExchange ex) {
        Catalogue c = catalogue;
        return children(c, 0, baseUrl(ex));
    }

    static List<Object> children(Catalogue c, long parentId, String base) {
        List<Object> nodes = new ArrayList<>();
        for (Category category : c.categories()) {
            if (category.parentId() != parentId) continue;
            Map<String, Object> node = new LinkedHashMap<>();
            node.put("id", category.id());
            node.put("parentId", category.parentId());
            node.put("name", category.name());
            node.put("sort", category.sort());
            List<Object> appStores = new ArrayList<>();
            for (App app : c.apps()) {
                if (app.categoryId() == category.id()) appStores.add(appJson(c, app, base));
            }
            node.put("appStores", appStores);
            node.put("children", children(c, category.id(), base));
            nodes.add(node);
        }
        return nodes;
    }

    static void handleDetail(HttpExchange ex, String rawId) throws IOException {
        Catalogue c = catalogue;
        App found = null;
        for (App app : c.apps()) {
            if (String.valueOf(app.id()).equals(rawId)) found = app;
        }
        if (found == null) {
            sendJson(ex, 200, envelope(1, "app " + rawId + " not found", null, false));
        } else {
            sendJson(ex, 200, envelope(0, "success", appJson(c, found, baseUrl(ex)), true));
        }
    }

    static Map<String, Object> appJson(Catalogue c, App app, String base) {
        Apk apk = app.apk();
        String category = c.categories().stream().filter(x -> x.id() == app.categoryId())
            .map(Category::name).findFirst().orElse("");
        String apkUrl = base + "/files/apk/" + apk.file().getName();
        String remark = "Version " + apk.versionName() + " (" + apk.versionCode() + ")";
        Map<String, Object> latest = new LinkedHashMap<>();
        latest.put("apk", apkUrl);
        latest.put("versionCode", apk.versionCode());
        latest.put("appVersion", apk.versionName());
        latest.put("remark", remark);
        latest.put("size", apk.size());
        latest.put("sha256", apk.sha256());
        latest.put("md5", apk.md5());
        List<Object> resources = new ArrayList<>();
        for (int i = 1; i <= 2; i++) {
            Map<String, Object> resource = new LinkedHashMap<>();
            resource.put("id", app.id() * 10 + i);
            resource.put("sort", i);
            resource.put("url", base + "/files/screenshot/" + app.id() + "-" + i + ".png");
            resources.add(resource);
        }
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", app.id());
        json.put("typeId", app.categoryId());
        json.put("typeDesc", category);
        json.put("sort", app.sort());
        json.put("name", app.name().isEmpty() ? apk.label() : app.name());
        json.put("packageName", apk.packageName());
        json.put("versionCode", apk.versionCode());
        json.put("appVersion", apk.versionName());
        json.put("size", humanSize(apk.size()));
        json.put("introduction", app.introduction());
        json.put("developer", app.developer());
        json.put("platform", "Android");
        json.put("distributionProduct", "DMS");
        json.put("distributionScope", "ALL");
        json.put("statusDesc", "Published");
        json.put("remark", remark);
        json.put("revision", apk.file().lastModified());
        json.put("auto", app.auto());
        json.put("logo", base + "/files/logo/" + app.id() + ".png");
        json.put("apk", apkUrl);
        json.put("latestVersion", latest);
        json.put("resourcesList", resources);
        return json;
    }

    static String humanSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0);
        return String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0));
    }

    /** File URLs point at the public (fixed) host over HTTPS, as the app accepts no local or cleartext APK URL. */
    static String baseUrl(HttpExchange ex) {
        int port = boundHttpsPort;
        if (port < 0) {
            return "http://" + ex.getRequestHeaders().getFirst("Host");
        }
        return "https://" + publicHost + (port == 443 || proxyPort >= 0 ? "" : ":" + port);
    }

    // ---------------------------------------------------------------- update manifest
    static Map<String, Object> updateManifest(HttpExchange ex) {
        List<Object> infoList = new ArrayList<>();
        String base = baseUrl(ex);
        for (UpdateEntry entry : catalogue.updates()) {
            Apk apk = entry.apk();
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("packageName", apk.packageName());
            info.put("apkName", apk.file().getName());
            info.put("apkUrl", base + "/files/apk/" + apk.file().getName());
            info.put("versionCode", apk.versionCode());
            // The app checks "<archive versionName>.<versionCode>" against this value.
            info.put("versionName", apk.versionName() + "." + apk.versionCode());
            info.put("fileSize", apk.size());
            info.put("sha256", apk.sha256());
            info.put("md5", apk.md5());
            info.put("necessaryUpdate", entry.necessary());
            info.put("remark", entry.remark());
            infoList.add(info);
        }
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("infoList", infoList);
        return json;
    }

    // ---------------------------------------------------------------- files
    static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    static void handleApk(HttpExchange ex, String name, Failure failure) throws Exception {
        Apk apk = apks.get(name);
        if (apk == null) {
            sendJson(ex, 404, envelope(404, "no APK " + name, null, false));
            return;
        }
        long size = apk.size();
        String etag = "\"" + apk.sha256() + "\"";
        var headers = ex.getResponseHeaders();
        headers.set("Content-Type", "application/vnd.android.package-archive");
        headers.set("Accept-Ranges", "bytes");
        headers.set("ETag", etag);
        String ifMatch = ex.getRequestHeaders().getFirst("If-Match");
        if (ifMatch != null && !ifMatch.equals("*") && !ifMatch.equals(etag)) {
            ex.sendResponseHeaders(412, -1);
            return;
        }
        long start = 0;
        long end = size - 1;
        int status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        String ifRange = ex.getRequestHeaders().getFirst("If-Range");
        if (range != null && (ifRange == null || ifRange.equals(etag))) {
            Matcher m = RANGE.matcher(range.strip());
            if (m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
                if (m.group(1).isEmpty()) {
                    start = Math.max(0, size - Long.parseLong(m.group(2)));
                } else {
                    start = Long.parseLong(m.group(1));
                    if (!m.group(2).isEmpty()) end = Math.min(end, Long.parseLong(m.group(2)));
                }
                if (start >= size || start > end) {
                    headers.set("Content-Range", "bytes */" + size);
                    ex.sendResponseHeaders(416, -1);
                    return;
                }
                status = 206;
                headers.set("Content-Range", "bytes " + start + "-" + end + "/" + size);
            }
        }
        long length = end - start + 1;
        boolean head = ex.getRequestMethod().equals("HEAD");
        if (head) headers.set("Content-Length", String.valueOf(length));
        ex.sendResponseHeaders(status, head ? -1 : length);
        if (head) return;
        long limit = failure != null && failure.cutAfterBytes >= 0 ? Math.min(length, failure.cutAfterBytes) : length;
        OutputStream out = ex.getResponseBody();
        try (RandomAccessFile file = new RandomAccessFile(apk.file(), "r")) {
            file.seek(start);
            byte[] buffer = new byte[8192];
            long sent = 0;
            while (sent < limit) {
                int read = file.read(buffer, 0, (int) Math.min(buffer.length, limit - sent));
                if (read < 0) break;
                out.write(buffer, 0, read);
                out.flush();
                sent += read;
                long bps = throttleBytesPerSecond;
                if (bps > 0) Thread.sleep(Math.max(1, read * 1000L / bps));
            }
            if (sent < length) {
                // Injected cut: the exchange is left unclosed, so the server drops the connection.
                throw new Cut("APK " + name + " cut after " + sent + " bytes");
            }
        }
    }

    /** Thrown out of the handler to drop the connection mid-body; HttpServer closes it. */
    static final class Cut extends IOException {
        Cut(String message) {
            super(message);
        }
    }

    static final Map<String, byte[]> images = new ConcurrentHashMap<>();

    static void handleImage(HttpExchange ex, String kind, long appId, String index) throws IOException {
        boolean known = catalogue.apps().stream().anyMatch(a -> a.id() == appId);
        if (!known) {
            sendJson(ex, 404, envelope(404, "no app " + appId, null, false));
            return;
        }
        String key = kind + appId + "-" + index;
        byte[] png = images.computeIfAbsent(key, k -> {
            int w = kind.equals("logo") ? 96 : 180;
            int h = kind.equals("logo") ? 96 : 320;
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(Color.getHSBColor((k.hashCode() & 0xff) / 255f, 0.6f, 0.9f));
            g.fillRect(0, 0, w, h);
            g.setColor(Color.WHITE);
            g.drawString(String.valueOf(appId), 8, 20);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "png", out);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return out.toByteArray();
        });
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, png.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(png);
        }
    }

    // ---------------------------------------------------------------- admin paths for tests
    static void handleAdmin(HttpExchange ex, String path) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        switch (path) {
            case "/stub/state" -> {
                Map<String, Object> json = new LinkedHashMap<>();
                json.put("tokensIssued", tokensIssued.get());
                json.put("liveTokens", tokens.values().stream().filter(t -> !t.revoked).count());
                json.put("serials", tokens.values().stream().map(t -> t.sn).distinct().toList());
                json.put("unauthorized", unauthorized.get());
                Map<String, Object> counts = new LinkedHashMap<>();
                requestCounts.forEach((k, v) -> counts.put(k, v.get()));
                json.put("requests", counts);
                sendJson(ex, 200, json);
            }
            case "/stub/expire-tokens" -> {
                tokens.values().forEach(t -> t.revoked = true);
                sendJson(ex, 200, Map.of("expired", tokens.size()));
            }
            case "/stub/fail" -> {
                failures.add(new Failure(q.getOrDefault("path", ""), Integer.parseInt(q.getOrDefault("status", "0")),
                    Long.parseLong(q.getOrDefault("cutAfter", "-1")), Integer.parseInt(q.getOrDefault("count", "1"))));
                sendJson(ex, 200, Map.of("failures", failures.size()));
            }
            case "/stub/throttle" -> {
                throttleBytesPerSecond = Long.parseLong(q.getOrDefault("bytesPerSecond", "0"));
                sendJson(ex, 200, Map.of("bytesPerSecond", throttleBytesPerSecond));
            }
            case "/stub/catalogue" -> {
                if (ex.getRequestMethod().equals("POST")) {
                    String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    try {
                        catalogue = parseCatalogue(text);
                    } catch (IllegalArgumentException e) {
                        sendJson(ex, 400, Map.of("error", e.getMessage()));
                        return;
                    }
                }
                sendJson(ex, 200, Map.of("apps", catalogue.apps().size(), "updates", catalogue.updates().size()));
            }
            case "/stub/reset" -> {
                catalogue = parseCatalogue(Files.readString(catalogueFile.toPath()));
                tokens.clear();
                failures.clear();
                requestCounts.clear();
                tokensIssued.set(0);
                unauthorized.set(0);
                throttleBytesPerSecond = 0;
                sendJson(ex, 200, Map.of("reset", true));
            }
            default -> sendJson(ex, 404, Map.of("error", "unknown admin path " + path));
        }
    }

    // ---------------------------------------------------------------- CONNECT proxy (reaches port-443 URLs without owning 443)
    static int startConnectProxy(InetAddress loopback) throws IOException {
        ServerSocket server = new ServerSocket(proxyPort, 50, loopback);
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket client = server.accept();
                    new Thread(() -> tunnel(client)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "connect-proxy");
        accept.setDaemon(false);
        accept.start();
        return server.getLocalPort();
    }

    /** Only "CONNECT host:443" is tunnelled, and always to this server's own HTTPS listener. */
    static void tunnel(Socket client) {
        try (client) {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) >= 0) {
                head.write(b);
                String s = head.toString(StandardCharsets.ISO_8859_1);
                if (s.endsWith("\r\n\r\n")) break;
                if (head.size() > 8192) return;
            }
            String requestLine = head.toString(StandardCharsets.ISO_8859_1).split("\r\n")[0];
            OutputStream out = client.getOutputStream();
            String[] parts = requestLine.split(" ");
            if (parts.length < 2 || !parts[0].equals("CONNECT") || !parts[1].endsWith(":443")) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            requestCounts.computeIfAbsent("CONNECT " + parts[1], k -> new AtomicInteger()).incrementAndGet();
            try (Socket upstream = new Socket(InetAddress.getByName("127.0.0.1"), boundHttpsPort)) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                Thread up = new Thread(() -> pipe(in, upstreamOut(upstream), upstream));
                up.start();
                pipe(upstream.getInputStream(), out, client);
                up.join();
            }
        } catch (Exception ignored) {
            // a closed tunnel
        }
    }

    static OutputStream upstreamOut(Socket socket) {
        try {
            return socket.getOutputStream();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    static void pipe(InputStream in, OutputStream out, Socket closeWhenDone) {
        byte[] buffer = new byte[16384];
        try {
            int n;
            while ((n = in.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
            // peer closed
        } finally {
            try {
                closeWhenDone.shutdownOutput();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    // ---------------------------------------------------------------- JSON and HTTP helpers
    static Map<String, Object> envelope(int code, String msg, Object data, boolean ok) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("code", code);
        json.put("msg", msg);
        json.put("ok", ok);
        json.put("data", data);
        return json;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            map.put(key, value);
        }
        return map;
    }

    static void sendJson(HttpExchange ex, int status, Object json) throws IOException {
        byte[] bytes = toJson(json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String toJson(Object value) {
        StringBuilder sb = new StringBuilder();
        writeJson(sb, value);
        return sb.toString();
    }

    static void writeJson(StringBuilder sb, Object value) {
        if (value == null) {
            sb.append("null");
        } else if (value instanceof String s) {
            sb.append('"');
            for (char ch : s.toCharArray()) {
                switch (ch) {
                    case '"' -> sb.append("\\\"");
                    case '\\' -> sb.append("\\\\");
                    case '\n' -> sb.append("\\n");
                    case '\r' -> sb.append("\\r");
                    case '\t' -> sb.append("\\t");
                    default -> {
                        if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
                        else sb.append(ch);
                    }
                }
            }
            sb.append('"');
        } else if (value instanceof Number || value instanceof Boolean) {
            sb.append(value);
        } else if (value instanceof Map<?, ?> map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : map.entrySet()) {
                if (!first) sb.append(',');
                first = false;
                writeJson(sb, String.valueOf(e.getKey()));
                sb.append(':');
                writeJson(sb, e.getValue());
            }
            sb.append('}');
        } else if (value instanceof List<?> list) {
            sb.append('[');
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) sb.append(',');
                writeJson(sb, list.get(i));
            }
            sb.append(']');
        } else {
            writeJson(sb, String.valueOf(value));
        }
    }
}
