/*
 * Keeps each connected shop's state as one JSON object in the private "inbox" preferences,
 * encrypted with AES-GCM under an Android keystore key. Shop records live under "shop:" plus an
 * origin|id key, and queued session revocations live under "revoke:" plus a random UUID, which
 * AccessRevocation drains through pendingRevocations, pending and acknowledged. Reads and
 * read-modify-write cycles share one static lock. Most edits go through update, which applies a
 * change only while the stored cookie still matches the caller's, so work started under an old
 * login cannot overwrite a newer one.
 */
package store.inta.owner;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Inbox {
    /**
     * An edit applied in place to a freshly loaded shop inside update; if it throws, nothing is
     * saved.
     */
    interface Change { void apply(JSONObject shop) throws JSONException; }
    /**
     * Seven days in milliseconds: how long order receipts are kept, and how old an order may be
     * and still count as recent.
     */
    private static final long ORDER_NOTICE_AGE = 7L * 24 * 60 * 60 * 1_000;
    private static final String KEY_ALIAS = "inta-inbox";
    private static final String ENCRYPTED = "gcm1:";
    /**
     * GCM nonce size in bytes; stored values begin with the nonce, so decode splits at this
     * offset.
     */
    private static final int IV_LENGTH = 12;
    /**
     * Static, because a new Inbox is created for each use and a per-instance lock would not
     * serialise them.
     */
    private static final Object LOCK = new Object();
    private static SecretKey storageKey;
    private final SharedPreferences prefs;

    Inbox(Context context) {
        prefs = context.getSharedPreferences("inbox", Context.MODE_PRIVATE);
    }

    /**
     * Returns records sorted by name. A record deleted between listing the keys and loading it
     * comes back null and is filtered out, while an unreadable record throws
     * IllegalStateException.
     */
    List<JSONObject> shops() {
        List<JSONObject> result = new ArrayList<>();
        for (var name : prefs.getAll().keySet()) {
            if (name.startsWith("shop:")) {
                result.add(load(name.substring(5)));
            }
        }
        result.removeIf(Objects::isNull);
        result.sort(Comparator.comparing(shop -> shop.optString("name")));
        return result;
    }

    JSONObject load(String id) {
        synchronized (LOCK) {
            return decode(id, prefs.getString("shop:" + id, null));
        }
    }

    /**
     * The stored layout is the prefix, then Base64 of the 12-byte nonce followed by the ciphertext
     * and its 128-bit tag. The id is authenticated data, so a value copied under another key fails
     * the tag check and throws.
     */
    private JSONObject decode(String id, String stored) {
        if (stored == null) {
            return null;
        }
        try {
            if (stored.startsWith(ENCRYPTED)) {
                var bytes = Base64.decode(stored.substring(ENCRYPTED.length()), Base64.NO_WRAP);
                var cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, storageKey(),
                        new GCMParameterSpec(128, bytes, 0, IV_LENGTH));
                cipher.updateAAD(id.getBytes(StandardCharsets.UTF_8));
                return new JSONObject(new String(cipher.doFinal(
                        bytes, IV_LENGTH, bytes.length - IV_LENGTH), StandardCharsets.UTF_8));
            }
            // Migrate installations created before inbox encryption existed.
            var legacy = new JSONObject(stored);
            // The plain record is rewritten encrypted, under its own key, on its first read; both
            // callers of decode hold LOCK here.
            if (id.startsWith("revoke:")) {
                prefs.edit().putString(id, encrypted(id, legacy)).commit();
            } else {
                save(id, legacy);
            }
            return legacy;
        } catch (Exception storageFailure) {
            throw new IllegalStateException("Не удалось прочитать данные точки", storageFailure);
        }
    }

    /**
     * Looks up the AES key in the Android keystore, or on first use creates a 256-bit key limited
     * to GCM with no padding, then caches it for the process.
     */
    private static SecretKey storageKey() throws Exception {
        if (storageKey != null) {
            return storageKey;
        }
        var store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        storageKey = (SecretKey) store.getKey(KEY_ALIAS, null);
        if (storageKey == null) {
            var generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256).build());
            storageKey = generator.generateKey();
        }
        return storageKey;
    }

    String connect(JSONObject session) throws JSONException {
        var id = session.getString("origin") + "|" + session.getString("id");
        synchronized (LOCK) {
            var current = load(id);
            var editor = prefs.edit();
            if (current != null && current.has("cookie")
                    && !current.optString("cookie").equals(session.optString("cookie"))) {
                // Queue revocation of the session being replaced.
                var revocationId = "revoke:" + UUID.randomUUID();
                // This goes in the same editor as the new record, so both are committed together
                // or not at all.
                editor.putString(revocationId, encrypted(revocationId, revocation(current)));
            }
            // Local threads, outbox, drafts, orders and notices survive only when the scope is
            // unchanged; a different scope starts over with empty containers.
            var existing = current != null && current.optString("scope")
                    .equals(session.optString("scope"));
            var shop = existing ? current : new JSONObject()
                    .put("threads", new JSONObject()).put("outbox", new JSONArray())
                    .put("drafts", new JSONObject()).put("orders", new JSONObject())
                    .put("chatNotices", new JSONObject());
            // A new session drops the old push registration.
            if (!shop.optString("cookie").equals(session.optString("cookie"))) {
                shop.remove("pushRegisteredToken");
                shop.remove("pushRegisteredAt");
            }
            shop.put("key", id).put("problem", "");
            // An existing pushDevice is kept so the shop still matches incoming messages addressed
            // to it.
            if (!shop.has("pushDevice")) {
                shop.put("pushDevice", UUID.randomUUID().toString());
            }
            // Session fields are copied last, so they override stored values of the same name.
            Iterator<String> fields = session.keys();
            while (fields.hasNext()) {
                var field = fields.next();
                shop.put(field, session.get(field));
            }
            // commit is synchronous, so a false result means neither the record nor a queued
            // revocation was written.
            if (!editor.putString("shop:" + id, encrypted(id, shop)).commit()) {
                throw new IllegalStateException("Не удалось сохранить вход");
            }
            return id;
        }
    }

    /**
     * Queues a revocation from the stored credentials and deletes the record in one commit; an
     * unknown id does nothing.
     */
    void remove(String id) {
        synchronized (LOCK) {
            var current = load(id);
            if (current == null) {
                return;
            }
            try {
                var revocationId = "revoke:" + UUID.randomUUID();
                if (!prefs.edit().putString(revocationId,
                                encrypted(revocationId, revocation(current)))
                        .remove("shop:" + id).commit()) {
                    throw new IllegalStateException("Не удалось отключить точку");
                }
            } catch (JSONException invalidStoredShop) {
                throw new IllegalStateException(invalidStoredShop);
            }
        }
    }

    /**
     * Builds the job AccessRevocation sends: the origin plus the revokeToken if the shop has one,
     * otherwise the cookie and csrf, each an empty string when missing.
     */
    private JSONObject revocation(JSONObject shop) throws JSONException {
        var job = new JSONObject().put("origin", shop.getString("origin"));
        return shop.has("revokeToken")
                ? job.put("revokeToken", shop.getString("revokeToken"))
                : job.put("cookie", shop.optString("cookie"))
                .put("csrf", shop.optString("csrf"));
    }

    /**
     * Returns full preference keys, which are also the ids to pass to pending and acknowledged.
     */
    List<String> pendingRevocations() {
        List<String> result = new ArrayList<>();
        for (var key : prefs.getAll().keySet()) {
            if (key.startsWith("revoke:")) {
                result.add(key);
            }
        }
        return result;
    }

    /**
     * The key itself is the authenticated data, matching how connect and remove encrypted the
     * entry.
     */
    JSONObject pending(String id) {
        synchronized (LOCK) {
            return decode(id, prefs.getString(id, null));
        }
    }

    void acknowledged(String id) {
        synchronized (LOCK) {
            prefs.edit().remove(id).commit();
        }
    }

    /**
     * Load, check, change and save all happen under LOCK, so concurrent updates cannot lose each
     * other's edits. Returns false without running change when the shop is gone or, if
     * expectedCookie is not null, when the session differs. The record is rewritten only if its
     * JSON text changed, so a no-op edit costs no encryption or commit.
     */
    boolean update(String id, String expectedCookie, Change change)
            throws JSONException {
        synchronized (LOCK) {
            var shop = load(id);
            if (shop == null || (expectedCookie != null
                    && !expectedCookie.equals(shop.optString("cookie")))) {
                return false;
            }
            var before = shop.toString();
            change.apply(shop);
            if (!before.equals(shop.toString())) {
                save(id, shop);
            }
            return true;
        }
    }

    /**
     * Callers hold LOCK; a failed commit throws instead of dropping the change silently.
     */
    private void save(String id, JSONObject shop) {
        if (!prefs.edit().putString("shop:" + id, encrypted(id, shop)).commit()) {
            throw new IllegalStateException("Не удалось сохранить точку");
        }
    }

    /**
     * The cipher picks a fresh random nonce on each call, so encrypting the same JSON twice gives
     * different text; the length check guarantees decode's fixed 12-byte split.
     */
    private String encrypted(String id, JSONObject shop) {
        try {
            var cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, storageKey());
            cipher.updateAAD(id.getBytes(StandardCharsets.UTF_8));
            var iv = cipher.getIV();
            if (iv.length != IV_LENGTH) {
                throw new IllegalStateException("Invalid inbox IV");
            }
            var ciphertext = cipher.doFinal(shop.toString().getBytes(StandardCharsets.UTF_8));
            var output = Arrays.copyOf(iv, iv.length + ciphertext.length);
            System.arraycopy(ciphertext, 0, output, iv.length, ciphertext.length);
            return ENCRYPTED + Base64.encodeToString(output, Base64.NO_WRAP);
        } catch (Exception storageFailure) {
            throw new IllegalStateException("Не удалось сохранить данные на телефоне", storageFailure);
        }
    }

    /**
     * Signs a session out only if the stored cookie is still the one in the given snapshot, and
     * returns false when a newer login replaced it. It wipes local chats, outbox, drafts and
     * receipts, drops the credentials and push token, and issues a new pushDevice so messages
     * addressed to the old id no longer match.
     */
    boolean expired(JSONObject shop) throws JSONException {
        return update(shop.getString("key"), shop.optString("cookie"), current -> {
            current.put("threads", new JSONObject())
                    .put("outbox", new JSONArray())
                    .put("drafts", new JSONObject())
                    .put("orders", new JSONObject())
                    .put("chatNotices", new JSONObject())
                    .put("problem", "Войдите в точку снова");
            current.remove("cookie");
            current.remove("csrf");
            current.remove("accessCsrf");
            current.remove("pushRegisteredToken");
            current.put("pushDevice", UUID.randomUUID().toString());
        });
    }

    void draft(String shopId, String expectedCookie, String threadId,
               String text) throws JSONException {
        // In org.json, putting null removes the key, so empty text deletes the draft.
        update(shopId, expectedCookie, shop -> shop.getJSONObject("drafts")
                .put(threadId, text.isEmpty() ? null : text));
    }

    void enqueue(String shopId, String expectedCookie, String threadId,
                 String text) throws JSONException {
        // Each queued reply gets its own requestId, and the thread's draft is removed in the same
        // save.
        update(shopId, expectedCookie, shop -> {
            shop.getJSONArray("outbox").put(new JSONObject()
                    .put("thread", threadId)
                    .put("requestId", UUID.randomUUID().toString())
                    .put("text", text));
            shop.getJSONObject("drafts").remove(threadId);
        });
    }

    void retry(String shopId, String requestId) throws JSONException {
        // There is no cookie check: the error is cleared on any outbox reply carrying that
        // requestId.
        update(shopId, null, shop -> {
            for (var reply : objects(shop.getJSONArray("outbox"))) {
                if (reply.optString("requestId").equals(requestId)) {
                    reply.remove("error");
                }
            }
        });
    }

    /**
     * An order created 6 days ago is recent and one created 8 days ago is not; an unparseable
     * timestamp counts as recent rather than being skipped.
     */
    static boolean recentOrder(String created) {
        try {
            return Instant.parse(created).toEpochMilli()
                    >= System.currentTimeMillis() - ORDER_NOTICE_AGE;
        } catch (DateTimeParseException invalidTimestamp) {
            return true;
        }
    }

    /**
     * Claims a notice and returns true only the first time for an id; field selects the receipt
     * map, orders or chatNotices. Chat receipts are keyed id:revision, so each new revision
     * notifies again, and an entry under the plain id with the same revision also counts as seen.
     * expectedCookie must not be null.
     */
    boolean takeNotice(String shopId, String expectedCookie, String field, String id,
                          String revision) throws JSONException {
        synchronized (LOCK) {
            var shop = load(shopId);
            if (shop == null || !expectedCookie.equals(shop.optString("cookie"))) {
                return false;
            }
            var notices = shop.getJSONObject(field);
            var chat = "chatNotices".equals(field);
            var key = chat ? id + ":" + revision : id;
            if (notices.has(key) || chat && revision.equals(notices.optString(id))) {
                return false;
            }
            if (chat) {
                notices.put(key, revision);
                // Guard against accumulating unbounded per-message receipts.
                if (notices.length() > 1_200) {
                    // Once the put makes 1,201 entries, the first key the iterator yields is
                    // removed, leaving 1,200.
                    var oldest = notices.keys();
                    oldest.next();
                    oldest.remove();
                }
            } else {
                // Every new order receipt also prunes the map: a receipt stamped 8 days ago is
                // removed, one from yesterday stays.
                var now = System.currentTimeMillis();
                var order = notices.keys();
                while (order.hasNext()) {
                    var orderId = order.next();
                    var seen = notices.get(orderId);
                    // Non-numeric receipts get the current time; outdated ones are pruned.
                    if (!(seen instanceof Number)) {
                        notices.put(orderId, now);
                    } else if (notices.getLong(orderId) < now - ORDER_NOTICE_AGE) {
                        order.remove();
                    }
                }
                notices.put(key, now);
            }
            save(shopId, shop);
            return true;
        }
    }

    /**
     * Merges one server thread into the given shop, which the caller must then save. updatedAt
     * values are compared as strings, so the ordering holds only for a shared fixed-width format,
     * and an equal timestamp still overwrites.
     */
    void storeThread(JSONObject shop, JSONObject serverThread) throws JSONException {
        var threads = shop.getJSONObject("threads");
        var threadId = serverThread.getString("id");
        var current = threads.optJSONObject(threadId);
        if (current != null && current.optString("updatedAt")
                .compareTo(serverThread.optString("updatedAt")) > 0) {
            return; // Never let a slower network response overwrite newer chat state.
        }
        // Only the listed fields are copied, and missing ones stay absent rather than null.
        var thread = new JSONObject().put("formatsPhotos", true);
        for (var field : new String[]{"id", "orderId", "updatedAt", "canWrite", "unread"}) {
            if (serverThread.has(field)) {
                thread.put(field, serverThread.get(field));
            }
        }
        var messages = new JSONArray();
        for (var message : objects(serverThread.optJSONArray("messages"))) {
            var text = message.optString("text");
            var side = message.optString("side");
            var photo = message.optJSONObject("photo");
            // Messages from other sides, or with neither visible text nor a photo, are dropped,
            // and photoUntil is 0 without a photo. A kept message without an id throws and aborts
            // the whole merge.
            if (("buyer".equals(side) || "shop".equals(side))
                    && (!text.trim().isEmpty() || photo != null)) {
                messages.put(new JSONObject()
                        .put("id", message.getString("id"))
                        .put("side", side).put("text", text)
                        .put("createdAt", message.optString("createdAt"))
                        .put("photoUntil", photo == null ? 0L : photo.optLong("expiresAt")));
            }
        }
        thread.put("messages", messages);
        threads.put(threadId, thread);
    }

    /**
     * A null array gives an empty list, and elements that are not objects are skipped.
     */
    static List<JSONObject> objects(JSONArray array) {
        List<JSONObject> result = new ArrayList<>();
        if (array != null) {
            for (int index = 0; index < array.length(); index++) {
                var item = array.optJSONObject(index);
                if (item != null) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    static String threadPath(String id) {
        // Uri.encode escapes the id, so characters such as a slash stay inside one path segment.
        return LiveApi.CHATS + "/" + Uri.encode(id);
    }
}
