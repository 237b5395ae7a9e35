/*
 * Connects the app to Firebase Cloud Messaging so shop servers can push order and chat events to
 * this device. start and onNewToken store the token in the "android-push" preferences and queue
 * Registration, which registers that token and a per-shop pushDevice id with every signed-in shop,
 * refreshing every 12 hours; disconnect unsubscribes that id. An incoming message is validated,
 * matched to a shop by pushDevice and checked against the shop's session before OwnerNotifications
 * posts it. Inbox holds the per-shop registration stamps that ready and Registration compare.
 */
package store.inta.owner;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class AndroidPush extends FirebaseMessagingService {
    private static final String TAG = "IntaPush";
    private static final String REGISTER = "/api/v1/manage/notifications/push";
    /**
     * Registration skips a shop registered with the current token more recently than these 12
     * hours.
     */
    private static final long REFRESH_AFTER = 12L * 60 * 60 * 1_000;
    private static final ExecutorService disconnects = Executors.newSingleThreadExecutor();

    /**
     * FirebaseApp.getInstance throws IllegalStateException when no default Firebase app was
     * initialised, so every entry point checks this first and turns push off instead of failing.
     */
    static boolean isConfigured() {
        try {
            FirebaseApp.getInstance();
            return true;
        } catch (IllegalStateException missingBuildFile) {
            return false;
        }
    }

    /**
     * True only when a token is stored and every shop with a cookie was registered with that exact
     * token less than 24 hours ago. That is twice REFRESH_AFTER, so one late refresh does not flip
     * it: a shop registered 13 hours ago still counts, one registered 25 hours ago does not.
     */
    static boolean ready(Context context) {
        if (!isConfigured()) {
            return false;
        }
        var token = prefs(context).getString("token", "");
        if (token.isEmpty()) {
            return false;
        }
        for (var shop : new Inbox(context).shops()) {
            if (shop.has("cookie") && (!token.equals(shop.optString("pushRegisteredToken"))
                    || System.currentTimeMillis()
                    - shop.optLong("pushRegisteredAt") >= 24L * 60 * 60 * 1_000)) {
                return false;
            }
        }
        return true;
    }

    static void start(Context context) {
        if (!isConfigured() || new Inbox(context).shops().isEmpty()) {
            return;
        }
        var application = context.getApplicationContext();
        // KEEP leaves an already scheduled periodic refresh untouched, so calling start on every
        // launch does not push the next run back.
        WorkManager.getInstance(application).enqueueUniquePeriodicWork(
                "android-push-refresh", ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(Registration.class,
                        12, TimeUnit.HOURS).setConstraints(network()).build());
        var messaging = FirebaseMessaging.getInstance();
        // Auto-init lets Firebase fetch and rotate the token itself, and the current token is also
        // requested here and passed to remember.
        messaging.setAutoInitEnabled(true);
        messaging.getToken()
                .addOnSuccessListener(token -> remember(application, token));
    }

    @Override
    public void onNewToken(@NonNull String token) {
        remember(getApplicationContext(), token);
    }

    /**
     * Every token, new or unchanged, is saved and triggers a one-off Registration run, which
     * itself skips shops already registered with it within REFRESH_AFTER.
     */
    private static void remember(Context context, String token) {
        prefs(context).edit().putString("token", token).apply();
        var request = new OneTimeWorkRequest.Builder(Registration.class)
                .setConstraints(network()).build();
        WorkManager.getInstance(context).enqueueUniqueWork(
                "android-push-registration", ExistingWorkPolicy.APPEND_OR_REPLACE, request);
    }

    private static Constraints network() {
        return new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("android-push", Context.MODE_PRIVATE);
    }

    static void disconnect(Context context, JSONObject shop) {
        if (!isConfigured() || !shop.has("pushDevice")) {
            return;
        }
        // The call returns at once and works on the shop JSON as passed; a failure is only logged
        // and never retried.
        disconnects.execute(() -> {
            try {
                register(shop, new JSONObject().put("device", shop.getString("pushDevice"))
                        .put("unsubscribe", true));
            } catch (Exception stale) {
                Log.w(TAG, "Device no longer receives local notifications for this shop");
            }
        });
    }

    private static void register(JSONObject shop, JSONObject android) throws Exception {
        new LiveApi(shop.getString("origin")).request(shop, REGISTER,
                new JSONObject().put("android", android));
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        try {
            deliver(this, message.getData());
        } catch (Exception failure) {
            Log.w(TAG, "Could not display push notification");
        }
    }

    /**
     * Drops the message silently unless it is well formed. device, item and event must be present.
     * An order message needs order to be a positive decimal of up to 19 digits with no leading
     * zero, with item and event equal to it. A chat message needs item and event to be UUIDs. For
     * example kind=order with order, item and event all 42 passes, while order=042 or item=41 is
     * ignored.
     */
    static void deliver(Context context, Map<String, String> data) throws Exception {
        var kind = data.get("kind");
        var device = data.get("device");
        var item = data.get("item");
        var event = data.get("event");
        var orderId = data.get("order");
        var chat = "chat".equals(kind);
        if (device == null || item == null || event == null
                || !chat && (orderId == null || !orderId.matches("[1-9][0-9]{0,18}"))
                || !("order".equals(kind) && item.equals(orderId) && event.equals(orderId)
                || chat && uuid(item) && uuid(event))) {
            return;
        }
        // Only the first shop whose pushDevice matches is handled, and one without a cookie is
        // signed out, so nothing is posted.
        for (var shop : new Inbox(context).shops()) {
            if (!device.equals(shop.optString("pushDevice"))) {
                continue;
            }
            if (!shop.has("cookie")) {
                return;
            }
            // The session request confirms the stored login before anything is posted. A 401 that
            // expired confirms for the current cookie calls clearPoint. Any other HTTP error just
            // skips this message, and other exceptions reach onMessageReceived, which logs them.
            try {
                new LiveApi(shop.getString("origin")).request(shop,
                        "/api/v1/manage/session", null);
            } catch (LiveApi.HttpError failure) {
                if (failure.status == 401 && new Inbox(context).expired(shop)) {
                    new OwnerNotifications(context).clearPoint(shop.optString("key"));
                }
                return;
            }
            new OwnerNotifications(context).post(shop, kind, item, event, orderId);
            return;
        }
    }

    private static boolean uuid(String value) {
        return value.matches("[a-fA-F0-9]{8}(?:-[a-fA-F0-9]{4}){3}-[a-fA-F0-9]{12}");
    }

    /**
     * Handles each shop with a cookie separately, so one failing shop neither stops the rest nor
     * loses their results; any retryable failure makes the whole run retry.
     */
    public static final class Registration extends Worker {
        public Registration(@NonNull Context context, @NonNull WorkerParameters params) {
            super(context, params);
        }

        @NonNull
        @Override
        public Result doWork() {
            var context = getApplicationContext();
            var token = prefs(context).getString("token", "");
            if (token.isEmpty()) {
                return Result.success();
            }
            var inbox = new Inbox(context);
            var retry = false;
            for (var saved : inbox.shops()) {
                if (!saved.has("cookie")) {
                    continue;
                }
                var key = saved.optString("key");
                var expectedCookie = saved.optString("cookie");
                if (token.equals(saved.optString("pushRegisteredToken"))
                        && System.currentTimeMillis()
                        - saved.optLong("pushRegisteredAt") < REFRESH_AFTER) {
                    continue;
                }
                try {
                    var shop = saved;
                    // A missing pushDevice is created under the cookie check and the shop is
                    // reloaded. If the shop vanished or its session changed in the meantime, it is
                    // skipped rather than registering a stale login.
                    if (!shop.has("pushDevice")) {
                        if (!inbox.update(key, expectedCookie, current -> {
                            if (!current.has("pushDevice")) {
                                current.put("pushDevice", UUID.randomUUID().toString());
                            }
                        })) {
                            continue;
                        }
                        shop = inbox.load(key);
                        if (shop == null || !expectedCookie.equals(shop.optString("cookie"))) {
                            continue;
                        }
                    }
                    register(shop, new JSONObject().put("device", shop.getString("pushDevice"))
                            .put("token", token));
                    // The stamp is written only while the cookie is still the one just registered,
                    // so a re-login during the request keeps its cleared stamp and is registered
                    // on the next run.
                    inbox.update(key, expectedCookie, current -> current
                            .put("pushRegisteredToken", token)
                            .put("pushRegisteredAt", System.currentTimeMillis()));
                } catch (LiveApi.HttpError failure) {
                    // On 401 the shop is expired only if its cookie is unchanged. A failure in
                    // that cleanup forces a retry; otherwise temporary() decides whether this
                    // error is worth another run.
                    try {
                        if (failure.status == 401 && inbox.expired(saved)) {
                            new OwnerNotifications(context).clearPoint(key);
                        }
                    } catch (Exception cleanupFailure) {
                        retry = true;
                    }
                    retry |= failure.temporary();
                } catch (Exception failure) {
                    retry = true;
                }
            }
            return retry ? Result.retry() : Result.success();
        }
    }
}
