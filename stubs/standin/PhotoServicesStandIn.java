/*
 * Serves every sign-in, token and upload call from in-memory maps, through local servers reached
 * over one proxy port. Its checks are looser than those of the real services: any non-empty user
 * and password signs in, and access tokens, Facebook's included, never expire. Real Facebook user
 * tokens and Google access tokens lapse, so a test here never exercises a token that expires
 * during use.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the outside servers of the upload screen, which can't be had here: Facebook's Graph
 * API and sign-in, Flickr's OAuth 1.0, REST and upload endpoints, Google's OAuth 2.0 with the
 * Picasa Web Albums feeds, Twitter's OAuth 1.0 and status API with Twitpic's upload, and the app
 * vendor's OAuth callback server. It keeps what it is given (registered apps, users signed in,
 * tokens, albums, photos, statuses) and answers from that; OAuth 1.0 requests must carry a valid
 * HMAC-SHA1 signature. One HTTPS server (a self-signed certificate for all the services' hosts)
 * and one HTTP server are reached through a proxy port, which clients set as their HTTP and
 * HTTPS proxy.
 */
public class PhotoServicesStandIn {
    /**
     * The keytool certificate is self-signed for these names, whereas the real hosts present
     * certificates from public authorities; clients accept it only through clientContext().
     */
    static final String[] HOSTS = { "graph.facebook.com", "www.facebook.com", "www.flickr.com", "api.flickr.com",
            "accounts.google.com", "picasaweb.google.com", "api.twitter.com", "api.twitpic.com" };
    static final String VERIFY_CREDENTIALS = "https://api.twitter.com/1/account/verify_credentials.json";

    /** What one service keeps. */
    public static class Service {
        final Map<String, String> apps = new ConcurrentHashMap<String, String>();       // key: secret
        final Map<String, String> tokens = new ConcurrentHashMap<String, String>();     // access token: user
        final Map<String, String> secrets = new ConcurrentHashMap<String, String>();    // token: its secret
        final Map<String, String> callbacks = new ConcurrentHashMap<String, String>();  // request token: callback
        final Map<String, String> verifiers = new ConcurrentHashMap<String, String>();  // request token: verifier
        final Map<String, String> codes = new ConcurrentHashMap<String, String>();      // code: token it stands for
        final Map<String, String> access = new ConcurrentHashMap<String, String>();     // OAuth 2.0 access token: user
        /** album id: name, and album id: photos, in the order they came (Flickr: photo id: photo, set id: its photos) */
        public final Map<String, String> albums = Collections.synchronizedMap(new LinkedHashMap<String, String>());
        public final Map<String, List<byte[]>> photos = Collections.synchronizedMap(new LinkedHashMap<String, List<byte[]>>());
        /** the messages, titles, file names and statuses that came with the photos */
        public final List<String> texts = Collections.synchronizedList(new ArrayList<String>());

        void store(String album, byte[] photo) {
            synchronized (photos) {
                if (!photos.containsKey(album))
                    photos.put(album, new ArrayList<byte[]>());
                photos.get(album).add(photo);
            }
        }
    }

    public final Service facebook = new Service(), flickr = new Service(), google = new Service(), twitter = new Service(),
            twitpic = new Service();
    final Map<String, String> callbackStore = new ConcurrentHashMap<String, String>();
    final SecureRandom random = new SecureRandom();
    final File keyStoreFile;
    final HttpsServer https;
    final HttpServer http;
    final ServerSocket proxy;

    /** Starts the servers; the certificate is made with the JDK's keytool in dir. */
    public PhotoServicesStandIn(File dir) throws Exception {
        keyStoreFile = new File(dir, "standin.p12");
        if (!keyStoreFile.exists()) {
            StringBuilder names = new StringBuilder("SAN=");
            for (String host : HOSTS)
                names.append(names.length() > 4 ? "," : "").append("dns:").append(host);
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=Photo services stand-in", "-ext", names.toString(), "-keystore", keyStoreFile.getPath(),
                    "-storetype", "PKCS12", "-storepass", "standin", "-keypass", "standin").inheritIO().start();
            if (keytool.waitFor() != 0)
                throw new IOException("keytool failed");
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore(), "standin".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (HttpServer server : new HttpServer[] { https, http }) {
            server.createContext("/", this::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        proxy = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(this::acceptProxyClients, "stand-in proxy");
        accept.setDaemon(true);
        accept.start();
    }

    KeyStore keyStore() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            store.load(in, "standin".toCharArray());
        }
        return store;
    }

    /** A TLS context that trusts the stand-in's certificate. */
    public SSLContext clientContext() throws Exception {
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        return context;
    }

    public int proxyPort() {
        return proxy.getLocalPort();
    }

    /** An app registered at a service: its key (or client id) and secret. */
    public void registerApp(Service service, String key, String secret) {
        service.apps.put(key, secret == null ? "" : secret);
    }

    public void stop() throws IOException {
        proxy.close();
        https.stop(0);
        http.stop(0);
    }

    // ------------------------------------------------------------------------------------------
    // proxy: CONNECT tunnels go to the HTTPS server, plain requests to the HTTP server

    void acceptProxyClients() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                new Thread(() -> tunnel(client), "stand-in tunnel").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    void tunnel(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0)
                    return;
                head.write(b);
            }
            boolean connect = head.toString("ISO-8859-1").startsWith("CONNECT ");
            try (Socket server = new Socket("127.0.0.1", (connect ? https : http).getAddress().getPort())) {
                if (connect)
                    c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                else
                    server.getOutputStream().write(head.toByteArray());
                Thread up = new Thread(() -> pipe(in, server, c), "stand-in tunnel up");
                up.start();
                pipe(server.getInputStream(), c, server);
                up.join();
            }
        } catch (Exception e) {
            // the client or the server went away
        }
    }

    static void pipe(InputStream from, Socket to, Socket source) {
        try {
            byte[] buffer = new byte[16384];
            for (int n; (n = from.read(buffer)) > 0; )
                to.getOutputStream().write(buffer, 0, n);
        } catch (IOException e) {
            // closed
        }
        try {
            to.close();
            source.close();
        } catch (IOException e) {
            // closed
        }
    }

    // ------------------------------------------------------------------------------------------
    // requests

    /** One request as the handlers read it. */
    static class Request {
        String method, host, path, url;
        Map<String, String> query = new LinkedHashMap<String, String>(), form = new LinkedHashMap<String, String>();
        Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
        byte[] body;
        HttpExchange exchange;

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** query and form fields together */
        Map<String, String> params() {
            Map<String, String> all = new LinkedHashMap<String, String>(query);
            all.putAll(form);
            return all;
        }
    }

    static class Reply extends Exception {
        final int status;
        final String type, body;
        final String location;

        Reply(int status, String type, String body, String location) {
            super(null, null, false, false);
            this.status = status;
            this.type = type;
            this.body = body;
            this.location = location;
        }
    }

    static Reply json(int status, String body) {
        return new Reply(status, "application/json", body, null);
    }

    static Reply text(int status, String body) {
        return new Reply(status, "text/plain", body, null);
    }

    static Reply denied() {
        return text(401, "not signed in");
    }

    void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request r = new Request();
            r.exchange = exchange;
            r.method = exchange.getRequestMethod();
            r.host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
            r.path = exchange.getRequestURI().getPath();
            r.url = (exchange instanceof com.sun.net.httpserver.HttpsExchange ? "https://" : "http://") + r.host + r.path;
            decode(exchange.getRequestURI().getRawQuery(), r.query);
            r.body = exchange.getRequestBody().readAllBytes();
            String type = String.valueOf(r.header("Content-Type"));
            if (type.startsWith("application/x-www-form-urlencoded"))
                decode(new String(r.body, StandardCharsets.UTF_8), r.form);
            else if (type.startsWith("multipart/form-data"))
                multipart(r, type.substring(type.indexOf("boundary=") + "boundary=".length()));
            reply = route(r);
        } catch (Reply answer) {
            reply = answer;
        } catch (Exception e) {
            reply = text(500, String.valueOf(e));
        }
        byte[] body = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.type + "; charset=utf-8");
        if (reply.location != null)
            exchange.getResponseHeaders().set("Location", reply.location);
        exchange.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
        if (body.length > 0)
            exchange.getResponseBody().write(body);
        exchange.close();
    }

    static void decode(String encoded, Map<String, String> into) {
        if (encoded == null || encoded.isEmpty())
            return;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** multipart/form-data: text fields into form, file fields into files */
    static void multipart(Request r, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(r.body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length + 2;
            int next = indexOf(r.body, delimiter, start);
            if (next < 0)
                break;
            int headEnd = indexOf(r.body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String head = new String(r.body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(r.body, headEnd + 4, next - 2);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (name.find()) {
                if (head.contains("filename="))
                    r.files.put(name.group(1), content);
                else
                    r.form.put(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
            at = next;
        }
    }

    static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = from; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++)
                if (data[i + j] != part[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    String newId(String prefix) {
        return prefix + Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
    }

    static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    Reply route(Request r) throws Exception {
        if (r.path.equals("/signin") && r.method.equals("POST"))
            return signIn(r);
        switch (r.host) {
            case "www.app-vendor.example":
                return vendorCallback(r);
            case "www.facebook.com":
                if (r.path.equals("/dialog/oauth"))
                    return signInPage(r);
                break;
            case "graph.facebook.com":
                return facebookGraph(r);
            case "www.flickr.com":
            case "api.flickr.com":
                return flickr(r);
            case "accounts.google.com":
                return google(r);
            case "picasaweb.google.com":
                return picasa(r);
            case "api.twitter.com":
                return twitter(r);
            case "api.twitpic.com":
                return twitpic(r);
        }
        return text(404, "no such page");
    }

    // ------------------------------------------------------------------------------------------
    // signing in, as the user does in the browser, and the vendor's callback

    static Reply signInPage(Request r) {
        String request = r.path + "?" + r.exchange.getRequestURI().getRawQuery();
        return new Reply(200, "text/html", "<html><body><form method=\"post\" action=\"/signin\">"
                + "<input type=\"hidden\" name=\"request\" value=\"" + request.replace("&", "&amp;").replace("\"", "&quot;") + "\"/>"
                + "User <input name=\"user\"/> Password <input name=\"password\" type=\"password\"/>"
                + "<input type=\"submit\" value=\"Sign in\"/></form></body></html>", null);
    }

    /** The sign-in form: the user is signed in and the browser is sent on to the app's callback. */
    Reply signIn(Request r) {
        String user = r.form.get("user"), request = r.form.get("request");
        // Any non-empty user name and password are accepted, unlike the real sign-in pages, which
        // check the password of an existing account.
        if (user == null || user.isEmpty() || String.valueOf(r.form.get("password")).isEmpty() || request == null)
            return text(403, "user and password, please");
        Map<String, String> asked = new LinkedHashMap<String, String>();
        decode(request.substring(request.indexOf('?') + 1), asked);
        Service service = r.host.equals("www.facebook.com") ? facebook : r.host.equals("accounts.google.com") ? google
                : r.host.equals("www.flickr.com") ? flickr : twitter;
        String to;
        if (service == facebook || service == google) {
            if (!service.apps.containsKey(String.valueOf(asked.get("client_id"))))
                return text(400, "unknown app");
            String code = newId("c"), token = newId(service == facebook ? "fb" : "refresh");
            service.tokens.put(token, user);
            service.codes.put(code, token);
            String back = asked.get("redirect_uri");
            to = back + (back.contains("?") ? "&" : "?") + "code=" + code + "&state=" + encode(asked.get("state"));
        } else {
            String requestToken = asked.get("oauth_token");
            if (!service.callbacks.containsKey(String.valueOf(requestToken)))
                return text(400, "unknown request token");
            String verifier = newId("v");
            service.verifiers.put(requestToken, verifier);
            service.tokens.put(requestToken, user);
            to = service.callbacks.get(requestToken) + "?oauth_token=" + requestToken + "&oauth_verifier=" + verifier;
        }
        return new Reply(302, "text/plain", "", to);
    }

    /** Keeps the verifier or the token of a sign-in under its request token or state; the app fetches it by sid. */
    Reply vendorCallback(Request r) {
        Map<String, String> q = r.query;
        if (q.containsKey("oauth_verifier")) {
            callbackStore.put(q.get("oauth_token"), q.get("oauth_verifier"));
        } else if (q.containsKey("code")) {
            String token = null;
            for (Service service : new Service[] { facebook, google })
                if (token == null)
                    token = service.codes.remove(q.get("code"));
            if (token == null)
                return text(400, "unknown code");
            callbackStore.put(q.get("state"), token);
        } else {
            String value = callbackStore.get(String.valueOf(q.get("sid")));
            return value == null ? text(404, "nothing under this sid") : text(200, value);
        }
        return text(200, "Signed in. Return to the app and press Ok.");
    }

    // ------------------------------------------------------------------------------------------
    // Facebook

    Reply facebookGraph(Request r) {
        Map<String, String> p = r.params();
        String user = facebook.tokens.get(String.valueOf(p.get("access_token")));
        if (user == null)
            return json(400, "{\"error\":{\"type\":\"OAuthException\",\"message\":\"Invalid OAuth access token.\"}}");
        if (r.path.equals("/me"))
            return json(200, "{\"id\":" + quote(user) + ",\"name\":" + quote(user) + "}");
        if (r.path.equals("/me/albums") && r.method.equals("GET")) {
            StringBuilder data = new StringBuilder();
            synchronized (facebook.albums) {
                for (Map.Entry<String, String> album : facebook.albums.entrySet())
                    data.append(data.length() > 0 ? "," : "").append("{\"id\":").append(quote(album.getKey()))
                            .append(",\"name\":").append(quote(album.getValue())).append(",\"type\":\"normal\"}");
            }
            return json(200, "{\"data\":[" + data + "]}");
        }
        if (r.path.equals("/me/albums")) {
            String id = newId("");
            facebook.albums.put(id, p.get("name"));
            return json(200, "{\"id\":" + quote(id) + "}");
        }
        Matcher photos = Pattern.compile("/(\\w+)/photos").matcher(r.path);
        if (photos.matches() && r.files.containsKey("source")) {
            String album = photos.group(1);
            if (!album.equals("me") && !facebook.albums.containsKey(album))
                return json(404, "{\"error\":{\"message\":\"Unknown album\"}}");
            facebook.store(album, r.files.get("source"));
            facebook.texts.add(String.valueOf(p.get("message")));
            return json(200, "{\"id\":" + quote(newId("")) + "}");
        }
        return json(404, "{\"error\":{\"message\":\"Unknown path\"}}");
    }

    // ------------------------------------------------------------------------------------------
    // OAuth 1.0 (Flickr, Twitter)

    /** The Authorization header's parameters, if its HMAC-SHA1 signature is right for this request. */
    static Map<String, String> signed(Service service, String method, String url, Map<String, String> params, String authorization)
            throws Exception {
        // Only the HMAC-SHA1 signature is checked here; oauth_timestamp and oauth_nonce are never
        // looked at, unlike Twitter's API, which rejects stale timestamps and reused nonces.
        if (authorization == null || !authorization.startsWith("OAuth "))
            throw denied();
        Map<String, String> oauth = new LinkedHashMap<String, String>();
        Matcher pair = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(authorization);
        while (pair.find())
            oauth.put(pair.group(1), URLDecoder.decode(pair.group(2).replace("+", "%2B"), StandardCharsets.UTF_8));
        String consumerSecret = service.apps.get(String.valueOf(oauth.get("oauth_consumer_key")));
        String token = oauth.get("oauth_token");
        String tokenSecret = token == null ? "" : service.secrets.get(token);
        if (consumerSecret == null || tokenSecret == null)
            throw denied();
        List<String> pairs = new ArrayList<String>();
        Map<String, String> all = new LinkedHashMap<String, String>(params);
        all.putAll(oauth);
        all.remove("oauth_signature");
        all.remove("realm");
        for (Map.Entry<String, String> e : all.entrySet())
            pairs.add(encode(e.getKey()) + "=" + encode(e.getValue()));
        Collections.sort(pairs);
        String base = method + "&" + encode(url) + "&" + encode(String.join("&", pairs));
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec((encode(consumerSecret) + "&" + encode(tokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        String expected = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
        if (!expected.equals(oauth.get("oauth_signature")))
            throw text(401, "invalid signature");
        return oauth;
    }

    Reply requestToken(Service service, Request r) throws Exception {
        Map<String, String> oauth = signed(service, r.method, r.url, r.params(), r.header("Authorization"));
        String token = newId("rt"), secret = newId("rs");
        service.secrets.put(token, secret);
        service.callbacks.put(token, oauth.get("oauth_callback"));
        return text(200, service == flickr ? "oauth_callback_confirmed=true&oauth_token=" + token + "&oauth_token_secret=" + secret
                : "oauth_token=" + token + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
    }

    Reply accessToken(Service service, Request r) throws Exception {
        Map<String, String> oauth = signed(service, r.method, r.url, r.params(), r.header("Authorization"));
        String requestToken = oauth.get("oauth_token");
        String verifier = service.verifiers.remove(String.valueOf(requestToken));
        if (verifier == null || !verifier.equals(oauth.get("oauth_verifier")))
            return text(401, "not authorized");
        String user = service.tokens.remove(requestToken), token = newId("at"), secret = newId("as");
        service.secrets.remove(requestToken);
        service.tokens.put(token, user);
        service.secrets.put(token, secret);
        return text(200, service == flickr
                ? "fullname=" + encode(user) + "&oauth_token=" + token + "&oauth_token_secret=" + secret + "&user_nsid=" + user + "&username=" + user
                : "oauth_token=" + token + "&oauth_token_secret=" + secret + "&user_id=" + user + "&screen_name=" + user);
    }

    /** The user of a signed request with an access token. */
    static String user(Service service, Map<String, String> oauth) throws Reply {
        String user = service.tokens.get(String.valueOf(oauth.get("oauth_token")));
        if (user == null || service.callbacks.containsKey(oauth.get("oauth_token")))
            throw denied();
        return user;
    }

    // ------------------------------------------------------------------------------------------
    // Flickr

    Reply flickr(Request r) throws Exception {
        switch (r.path) {
            case "/services/oauth/request_token":
                return requestToken(flickr, r);
            case "/services/oauth/authorize":
                return signInPage(r);
            case "/services/oauth/access_token":
                return accessToken(flickr, r);
            case "/services/upload/": {
                String user = user(flickr, signed(flickr, r.method, r.url, r.params(), r.header("Authorization")));
                String id = newId("");
                flickr.store(id, r.files.get("photo"));
                flickr.texts.add(user + ": " + r.form.get("title"));
                return text(200, "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<rsp stat=\"ok\">\n<photoid>" + id + "</photoid>\n</rsp>");
            }
            // Always answers in JSON whatever the format parameter says, unlike Flickr's REST API,
            // which answers XML unless format=json is asked for.
            case "/services/rest": {
                Map<String, String> p = r.params();
                String user;
                try {
                    user = user(flickr, signed(flickr, r.method, r.url, p, r.header("Authorization")));
                } catch (Reply denied) {
                    return json(200, "{\"stat\":\"fail\",\"code\":98,\"message\":\"Invalid auth token\"}");
                }
                String method = String.valueOf(p.get("method"));
                if (method.equals("flickr.test.login"))
                    return json(200, "{\"user\":{\"id\":" + quote(user) + ",\"username\":{\"_content\":" + quote(user) + "}},\"stat\":\"ok\"}");
                if (method.equals("flickr.photosets.getList")) {
                    StringBuilder sets = new StringBuilder();
                    synchronized (flickr.albums) {
                        for (Map.Entry<String, String> set : flickr.albums.entrySet())
                            sets.append(sets.length() > 0 ? "," : "").append("{\"id\":").append(quote(set.getKey()))
                                    .append(",\"title\":{\"_content\":").append(quote(set.getValue())).append("}}");
                    }
                    return json(200, "{\"photosets\":{\"photoset\":[" + sets + "]},\"stat\":\"ok\"}");
                }
                if (method.equals("flickr.photosets.addPhoto")) {
                    String set = String.valueOf(p.get("photoset_id"));
                    List<byte[]> photo = flickr.photos.get(String.valueOf(p.get("photo_id")));
                    if (!flickr.albums.containsKey(set))
                        return json(200, "{\"stat\":\"fail\",\"code\":1,\"message\":\"Photoset not found\"}");
                    if (photo == null)
                        return json(200, "{\"stat\":\"fail\",\"code\":2,\"message\":\"Photo not found\"}");
                    flickr.store(set, photo.get(0));
                    return json(200, "{\"stat\":\"ok\"}");
                }
                return json(200, "{\"stat\":\"fail\",\"code\":1,\"message\":\"Not found\"}");
            }
        }
        return text(404, "no such page");
    }

    // ------------------------------------------------------------------------------------------
    // Google sign-in and Picasa Web Albums

    Reply google(Request r) {
        if (r.path.equals("/o/oauth2/auth"))
            return signInPage(r);
        Map<String, String> p = r.form;
        // Only the refresh_token grant is served, unlike Google's token endpoint, which also
        // redeems authorization codes; the expires_in of 3600 is never enforced here.
        if (r.path.equals("/o/oauth2/token") && "refresh_token".equals(p.get("grant_type"))
                && String.valueOf(p.get("client_secret")).equals(google.apps.get(String.valueOf(p.get("client_id"))))
                && google.tokens.containsKey(String.valueOf(p.get("refresh_token")))) {
            String access = newId("ya");
            google.access.put(access, google.tokens.get(p.get("refresh_token")));
            return json(200, "{\"access_token\":" + quote(access) + ",\"token_type\":\"Bearer\",\"expires_in\":3600}");
        }
        return json(400, "{\"error\":\"invalid_grant\"}");
    }

    static String picasaEntry(String id, String title) {
        return "{\"gphoto$id\":{\"$t\":" + quote(id) + "},\"media$group\":{\"media$title\":{\"$t\":" + quote(title) + "}}}";
    }

    Reply picasa(Request r) {
        if (!google.access.containsKey(String.valueOf(r.query.get("oauth_token"))))
            return text(403, "Token invalid");
        if (r.path.equals("/data/feed/api/user/default") && r.method.equals("GET")) {
            StringBuilder entries = new StringBuilder();
            synchronized (google.albums) {
                for (Map.Entry<String, String> album : google.albums.entrySet())
                    entries.append(entries.length() > 0 ? "," : "").append(picasaEntry(album.getKey(), album.getValue()));
            }
            return json(200, "{\"feed\":{\"entry\":[" + entries + "]}}");
        }
        if (r.path.equals("/data/feed/api/user/default")) {
            Matcher title = Pattern.compile("<title type='text'>(.*?)</title>").matcher(new String(r.body, StandardCharsets.UTF_8));
            if (!title.find())
                return text(400, "no title");
            String id = newId(""), name = title.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&apos;", "'").replace("&amp;", "&");
            google.albums.put(id, name);
            return json(201, "{\"entry\":" + picasaEntry(id, name) + "}");
        }
        Matcher album = Pattern.compile("/data/feed/api/user/default/albumid/(\\w+)").matcher(r.path);
        if (album.matches() && (album.group(1).equals("default") || google.albums.containsKey(album.group(1)))) {
            google.store(album.group(1), r.body);
            google.texts.add(String.valueOf(r.header("Slug")));
            return json(201, "{\"entry\":" + picasaEntry(newId(""), String.valueOf(r.header("Slug"))) + "}");
        }
        return text(404, "no such album");
    }

    // ------------------------------------------------------------------------------------------
    // Twitter and Twitpic

    Reply twitter(Request r) throws Exception {
        switch (r.path) {
            case "/oauth/request_token":
                return requestToken(twitter, r);
            case "/oauth/authorize":
                return signInPage(r);
            case "/oauth/access_token":
                return accessToken(twitter, r);
            case "/1/account/verify_credentials.json": {
                String user = user(twitter, signed(twitter, r.method, r.url, r.params(), r.header("Authorization")));
                return json(200, "{\"id\":" + quote(user) + ",\"screen_name\":" + quote(user) + "}");
            }
            case "/1/statuses/update.json": {
                user(twitter, signed(twitter, r.method, r.url, r.params(), r.header("Authorization")));
                // Any status is accepted and stored, whatever its length and even if it repeats an
                // earlier one, unlike Twitter, which rejects over-long and duplicate statuses.
                twitter.texts.add(r.form.get("status"));
                return json(200, "{\"id\":" + quote(newId("")) + ",\"text\":" + quote(r.form.get("status")) + "}");
            }
        }
        return text(404, "no such page");
    }

    /** Twitpic checks the user through Twitter (OAuth Echo): the header signs Twitter's verify_credentials. */
    Reply twitpic(Request r) throws Exception {
        if (!r.path.equals("/2/upload.json") || !twitpic.apps.containsKey(String.valueOf(r.form.get("key"))))
            return json(401, "{\"errors\":[{\"code\":401,\"message\":\"Could not authenticate you\"}]}");
        if (!VERIFY_CREDENTIALS.equals(r.header("X-Auth-Service-Provider")))
            throw denied();
        user(twitter, signed(twitter, "GET", VERIFY_CREDENTIALS, new LinkedHashMap<String, String>(), r.header("Authorization")));
        String id = newId("");
        twitpic.store(id, r.files.get("media"));
        return json(200, "{\"id\":" + quote(id) + ",\"text\":" + quote(String.valueOf(r.form.get("message")))
                + ",\"url\":" + quote("http://twitpic.com/" + id) + "}");
    }
}
