/*
 * Wraps the shop server's JSON-over-HTTP API for one fixed origin. The constructor reduces a
 * user-typed address to scheme plus authority. Every call goes through open, then write if it
 * POSTs a JSON body, then read, which returns the parsed 2xx body or throws HttpError carrying the
 * status. The sign-in methods build a shop JSONObject holding the origin, session cookie, CSRF
 * tokens and scope when available. Later request, catalog and revoke calls take that object back
 * to authenticate. Each connection is disconnected in a finally block after its single request.
 */
package store.inta.owner;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class LiveApi {

    /**
     * CHATS is also fetched during sign-in to read the chat scope; both paths start with "/" and
     * are appended to origin by open.
     */
    static final String CHATS = "/api/v1/manage/customer-chats";
    static final String ORDER_ALERTS = "/api/v1/order-ring/android-pending";

    /**
     * Scheme and authority only, with no trailing slash, so "/..." paths concatenate directly; it
     * is also sent as the Origin header and copied into every shop object.
     */
    private final String origin;

    LiveApi(String origin) {
        URI source = URI.create(origin.trim());
        String host = source.getHost();
        boolean localDebugHttp = BuildConfig.DEBUG
                && "127.0.0.1".equals(host)
                && "http".equals(source.getScheme());
        if (host == null || source.getUserInfo() != null || source.getRawQuery() != null
                || source.getRawFragment() != null || !source.getRawPath().matches("/?")
                || (!"https".equals(source.getScheme()) && !localDebugHttp)) {
            throw new IllegalArgumentException("Укажите адрес сервера");
        }
        // The raw authority keeps the port and any percent-encoding exactly as typed.
        this.origin = source.getScheme() + "://" + source.getRawAuthority();
    }

    /**
     * POSTs phone and password to the access lookup and returns the server's JSON as is; unlike
     * login, no cookie is read or kept.
     */
    JSONObject find(String contact, String password) throws Exception {
        HttpURLConnection connection = open("/api/v1/access/find");
        try {
            write(connection, new JSONObject().put("phone", contact).put("password", password));
            return read(connection);
        } finally {
            connection.disconnect();
        }
    }

    JSONObject login(String shopId, String password) throws Exception {
        return login(shopId, password, null);
    }

    /**
     * When source is a shop returned earlier for this same origin and still holds accessCsrf, the
     * call goes to the connect endpoint with that shop's cookie and access CSRF; otherwise it goes
     * to plain login. Either way the response must hold a session object and an inta_live cookie.
     */
    JSONObject login(String shopId, String password, JSONObject source) throws Exception {
        boolean connects = source != null
                && origin.equals(source.optString("origin"))
                && source.has("accessCsrf");
        JSONObject request = new JSONObject()
                .put("area", "shop")
                .put("shopId", shopId)
                .put("password", password);
        HttpURLConnection connection = open(connects ? "/api/v1/access/connect" : "/api/v1/access/login");
        try {
            if (connects) {
                connection.setRequestProperty("Cookie", source.getString("cookie"));
                connection.setRequestProperty("X-CSRF-Token", source.getString("accessCsrf"));
            }
            write(connection, request);
            JSONObject access = read(connection);
            JSONObject session = access.getJSONObject("session");
            String headerCookie = connection.getHeaderField("Set-Cookie");
            // Only the first name=value pair of the Set-Cookie header is kept, so "inta_live=abc;
            // Path=/; HttpOnly" gives "inta_live=abc"; a missing header becomes "" and fails the
            // check below.
            String cookie = (headerCookie == null ? "" : headerCookie.split(";", 2)[0]);
            if (!cookie.startsWith("inta_live=")) {
                throw new IOException("Сервер не выдал сессию");
            }
            // Two tokens are kept: csrf from the session goes on request calls that have a body,
            // and the top-level accessCsrf lets a later login use the connect path; revokeToken is
            // what revoke sends.
            JSONObject shop = new JSONObject()
                    .put("id", session.getString("shopId"))
                    .put("name", session.getString("shopName"))
                    .put("origin", origin)
                    .put("cookie", cookie)
                    .put("csrf", session.getString("csrf"))
                    .put("accessCsrf", access.getString("csrf"))
                    .put("revokeToken", access.getString("revokeToken"));
            // Scope is element 1 of draftScope from the chats response, fetched with the new
            // cookie. A 403 or 404 leaves the shop without scope instead of failing sign-in, and
            // any other error propagates.
            try {
                shop.put("scope", request(shop, CHATS, null).getJSONArray("draftScope").getString(1));
            } catch (HttpError error) {
                if (error.status != 403 && error.status != 404) {
                    throw error;
                }
            }
            return shop;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * PIN sign-in for a named staff member. The result has role worker and no accessCsrf or
     * revokeToken, so it never drives the connect path in login, and revoke logs it out through
     * the manage endpoint instead.
     */
    JSONObject staffLogin(String shopId, String who, String pin) throws Exception {
        HttpURLConnection connection = open("/api/auth/login");
        try {
            write(connection, new JSONObject()
                    .put("area", "shop")
                    .put("shopId", shopId)
                    .put("who", who)
                    .put("pin", pin));
            JSONObject session = read(connection);
            String headerCookie = connection.getHeaderField("Set-Cookie");
            String cookie = (headerCookie == null ? "" : headerCookie.split(";", 2)[0]);
            if (!cookie.startsWith("inta_live=")) {
                throw new IOException("Сервер не выдал сессию");
            }
            JSONObject shop = new JSONObject()
                    .put("id", session.getString("shopId"))
                    .put("name", session.getString("shop"))
                    .put("origin", origin)
                    .put("cookie", cookie)
                    .put("csrf", session.getString("csrf"))
                    .put("role", "worker")
                    .put("staff", session.getString("name"));
            try {
                shop.put("scope", request(shop, CHATS, null).getJSONArray("draftScope").getString(1));
            } catch (HttpError error) {
                if (error.status != 403 && error.status != 404) {
                    throw error;
                }
            }
            return shop;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Without a revokeToken, a POST with an empty JSON body goes through request with the session
     * cookie and csrf. Otherwise only the revokeToken is POSTed, with no cookie. The reply is
     * discarded, but a non-2xx status still throws.
     */
    void revoke(JSONObject shop) throws Exception {
        if (!shop.has("revokeToken")) {
            request(shop, "/api/v1/manage/logout", new JSONObject());
            return;
        }
        HttpURLConnection connection = open("/api/v1/access/revoke");
        try {
            write(connection, new JSONObject().put("revokeToken", shop.getString("revokeToken")));
            read(connection);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * With a null body this is a cookie-only GET. A body turns it into a POST with the
     * X-CSRF-Token header, and that header has to be set before write opens the output stream.
     */
    JSONObject request(JSONObject shop, String path, JSONObject body) throws Exception {
        HttpURLConnection connection = open(path);
        try {
            connection.setRequestProperty("Cookie", shop.getString("cookie"));
            if (body != null) {
                connection.setRequestProperty("X-CSRF-Token", shop.getString("csrf"));
                write(connection, body);
            }
            return read(connection);
        } finally {
            connection.disconnect();
        }
    }

    JSONObject catalog(JSONObject shop) throws Exception {
        // The shop id is percent-encoded, so it stays a single path segment.
        HttpURLConnection connection = open("/api/v1/store/" + Uri.encode(shop.getString("id")) + "/catalog");
        try {
            connection.setRequestProperty("Cookie", shop.getString("cookie"));
            return read(connection);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The ids are percent-encoded as query values, so an "&" or "=" inside an id cannot add or
     * split parameters.
     */
    String productUrl(String shopId, String productId) {
        return origin + "/store.html?shop=" + Uri.encode(shopId) + "&product=" + Uri.encode(productId);
    }

    String orderUrl(String shopId, String orderId) {
        return origin + "/kabinet?shop=" + Uri.encode(shopId) + "&order=" + Uri.encode(orderId);
    }

    String chatUrl(String thread) {
        return origin + "/purchase/shop-chats.html?thread=" + Uri.encode(thread);
    }

    private HttpURLConnection open(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) URI.create(origin + path).toURL().openConnection();
        // Redirects are not followed, so a 3xx reaches read as a non-2xx HttpError instead of
        // silently sending the request elsewhere.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(4000);
        connection.setReadTimeout(5000);
        connection.setRequestProperty("Origin", origin);
        return connection;
    }

    /**
     * The body is encoded once to know its exact byte count. Fixed-length streaming then sends it
     * unbuffered and needs exactly that many bytes written. This must run before read, because the
     * request is sent when the response is first asked for.
     */
    private static void write(HttpURLConnection connection, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setFixedLengthStreamingMode(bytes.length);
        try (OutputStream output = connection.getOutputStream()) {
            output.write(bytes);
        }
    }

    /**
     * A 2xx body is parsed as a JSON object. Otherwise the message comes from the "error" field of
     * a JSON error body, falling back to the status text. For example, 409 with {"error":"x"}
     * throws HttpError(409, "x"), while a 502 with an HTML body keeps "Ошибка сервера (502)".
     */
    private static JSONObject read(HttpURLConnection connection) throws Exception {
        int status = connection.getResponseCode();
        if (status >= 200 && status < 300) {
            try (InputStream input = connection.getInputStream()) {
                return new JSONObject(readText(input));
            }
        }
        InputStream errorStream = connection.getErrorStream();
        String message = "Ошибка сервера (" + status + ")";
        if (errorStream != null) {
            try (InputStream input = errorStream) {
                JSONObject error = new JSONObject(readText(input));
                message = error.optString("error", message);
            } catch (Exception ignored) {
                // Keep the HTTP status as the useful diagnostic fallback.
            }
        }
        throw new HttpError(status, message);
    }

    /**
     * Reads to end of stream in 8 KiB chunks and decodes UTF-8 only once at the end, so a
     * multibyte character split across two chunks still decodes correctly.
     */
    private static String readText(InputStream input) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int count;
        while ((count = input.read(chunk)) != -1) {
            buffer.write(chunk, 0, count);
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Extending IOException lets callers that catch IOException treat it as a network failure,
     * while status lets them single out cases such as 401.
     */
    static final class HttpError extends IOException {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }

        /**
         * Statuses 408, 429 and every status from 500 up count as worth retrying; for example 503
         * gives true and 404 gives false.
         */
        boolean temporary() {
            return status == 408 || status == 429 || status >= 500;
        }
    }
}
