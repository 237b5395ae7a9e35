/*
 * Keeps the owner's shops, orders and chat threads in step with the server while the app lacks
 * push delivery or is in the foreground. A foreground service runs tick() every four seconds on
 * one worker thread; tick decides whether to run or stop, and sync() walks every stored shop
 * through syncShop(). Results and problem texts go into the Inbox under each shop's key and
 * cookie, and OwnerNotifications posts or clears alerts. activeShop and activeThread, written
 * outside this class, mark the chat open on screen so that chat is read instead of notified.
 */
package store.inta.owner;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SyncService extends Service {
    private static final int SERVICE_NOTICE = 1;
    /**
     * Volatile because the worker thread reads these while other threads set them; isOpen() needs
     * both to match.
     */
    static volatile String activeShop = "";
    static volatile String activeThread = "";
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private Inbox inbox;
    private OwnerNotifications notifications;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread; 0 means no start
     * command has arrived yet.
     */
    private volatile int currentStartId;
    /**
     * idleRuns and nextBackground are only touched inside tick(), which the single-thread executor
     * never runs concurrently.
     */
    private int idleRuns;
    private long nextBackground;

    @Override
    public void onCreate() {
        super.onCreate();
        inbox = new Inbox(this);
        notifications = new OwnerNotifications(this);
        startForeground(SERVICE_NOTICE, notifications.syncNotice());
        // Fixed delay, not fixed rate, so a slow sync never overlaps the next tick.
        worker.scheduleWithFixedDelay(this::tick, 0L, 4L, TimeUnit.SECONDS);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the latest startId is kept so tick() can stop the service for exactly this start.
        currentStartId = startId;
        return START_NOT_STICKY;
    }

    @Override
    public void onTimeout(int startId, int foregroundServiceType) {
        // Ends the service once the system's foreground-service time limit for it runs out.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts any running tick, and clearing the handler drops a pending stop
        // posted by tick().
        worker.shutdownNow();
        main.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void tick() {
        boolean foreground = MainActivity.foreground;
        // With push ready and no visible activity, polling is not needed, so the service asks to
        // stop instead of syncing.
        if (!foreground && AndroidPush.ready(this)) {
            int handledStart = currentStartId;
            if (handledStart != 0) {
                // The foreground flag is checked again on the main thread, because the activity
                // may have opened after the worker read it; stopSelfResult only stops if no newer
                // start has arrived since.
                main.post(() -> {
                    if (!MainActivity.foreground) {
                        stopSelfResult(handledStart);
                    }
                });
            }
            return;
        }
        // Foreground runs ignore the back-off and sync on every four-second tick.
        if (!foreground && SystemClock.elapsedRealtime() < nextBackground) {
            return;
        }
        boolean success = sync();
        // Failed background runs back off exponentially, capped at five minutes.
        idleRuns = foreground || success ? 0 : Math.min(idleRuns + 1, 5);
        // The delay is 10 s shifted left by idleRuns: 0 gives 10 s, 3 gives 80 s, 5 gives 320 s,
        // which the cap cuts to 300 s.
        nextBackground = SystemClock.elapsedRealtime()
                + Math.min(300_000L, 10_000L << idleRuns);
    }

    /**
     * Returns false if any shop failed; shops without a cookie are skipped and count as success.
     */
    private boolean sync() {
        boolean success = true;
        for (JSONObject shop : inbox.shops()) {
            try {
                if (shop.has("cookie")) {
                    syncShop(shop);
                }
            } catch (LiveApi.HttpError error) {
                success = false;
                // A 401 hands the shop to inbox.expired(); if that reports it expired, the shop's
                // notifications are cleared instead of storing a problem text.
                if (error.status == 401) {
                    try {
                        if (inbox.expired(shop)) {
                            new OwnerNotifications(this).clearPoint(shop.optString("key"));
                        }
                    } catch (Exception invalid) {
                        Log.e("IntaSync", "Could not close expired session", invalid);
                    }
                } else {
                    saveProblem(shop, error.getMessage());
                }
            } catch (IOException e) {
                success = false;
                saveProblem(shop, "Нет связи с сервером");
            } catch (Exception error) {
                success = false;
                Log.e("IntaSync", "Sync failed", error);
                saveProblem(shop, "Ошибка синхронизации");
            }
        }
        return success;
    }

    private void saveProblem(JSONObject shop, String problem) {
        // Skips the write when the snapshot already holds this text; an absent problem reads as
        // empty, so clearing with "" on a shop without one writes nothing.
        if (problem.equals(shop.optString("problem"))) {
            return;
        }
        try {
            inbox.update(shop.getString("key"), shop.getString("cookie"), current -> {
                current.put("problem", problem);
                // This one problem text also drops the cached threads.
                if ("Войдите в точку снова".equals(problem)) {
                    current.put("threads", new JSONObject());
                }
            });
        } catch (Exception error) {
            Log.e("IntaSync", "Could not store sync state", error);
        }
    }

    private void syncShop(JSONObject shop) throws Exception {
        String key = shop.getString("key");
        String cookie = shop.getString("cookie");
        boolean worker = "worker".equals(shop.optString("role"));
        LiveApi api = new LiveApi(shop.getString("origin"));
        // Only non-worker roles fetch pending orders; the order id serves as notification id, text
        // and order link.
        if (!worker) {
            JSONArray orders = api.request(shop, LiveApi.ORDER_ALERTS, null)
                    .getJSONArray("orders");
            for (JSONObject order : Inbox.objects(orders)) {
                if (!Inbox.recentOrder(order.optString("createdAt"))) {
                    continue;
                }
                String orderId = order.getString("id");
                notifications.post(shop, "order", orderId, orderId, orderId);
            }
        }
        JSONObject list;
        try {
            list = api.request(shop, LiveApi.CHATS, null);
        } catch (LiveApi.HttpError error) {
            // 403 or 404 means chat is not available for this shop: threads are emptied and the
            // problem kept, and returning early skips the final clear.
            if (error.status != 403 && error.status != 404) {
                throw error;
            }
            inbox.update(
                    key,
                    cookie,
                    current -> current.put("threads", new JSONObject()).put(
                            "problem",
                            "Чат недоступен"
                    )
            );
            return;
        }
        Set<String> available = new HashSet<>();
        for (JSONObject thread : Inbox.objects(list.getJSONArray("threads"))) {
            String id = thread.getString("id");
            available.add(id);
            // Each thread is merged separately; an unchanged copy only gets its unread count
            // refreshed.
            inbox.update(key, cookie, current -> {
                JSONObject cached = current.getJSONObject("threads").optJSONObject(id);
                JSONObject first = cached == null
                        ? null
                        : cached.getJSONArray("messages").optJSONObject(0);
                // Re-store the thread when it changed or the cached copy lacks newer fields.
                if (cached == null
                        || !cached.optString("updatedAt")
                        .equals(thread.optString("updatedAt"))
                        || first != null && !first.has("createdAt")
                        || !cached.has("formatsPhotos")) {
                    inbox.storeThread(current, thread);
                } else if (cached.optInt("unread") != thread.optInt("unread")) {
                    cached.put("unread", thread.optInt("unread"));
                }
            });
            // For the open chat the full thread is fetched and its chat notification cleared
            // rather than posted.
            if (isOpen(key, id)) {
                JSONObject detail = api.request(shop, Inbox.threadPath(id), null)
                        .getJSONObject("thread");
                // isOpen is checked again after the request, since the user may have left the chat
                // meanwhile; only then is it marked read.
                if (detail.optInt("unread") != 0 && isOpen(key, id)) {
                    detail = api.request(shop, Inbox.threadPath(id) + "/read", new JSONObject())
                            .getJSONObject("thread");
                }
                JSONObject newest = detail;
                inbox.update(key, cookie, current -> inbox.storeThread(current, newest));
                notifications.clearChat(key, id);
            } else if (thread.optInt("unread") > 0) {
                String incoming = lastIncoming(thread);
                String order = thread.isNull("orderId") ? "" : thread.optString("orderId");
                if (!incoming.isEmpty()) {
                    notifications.post(shop, "chat", id, incoming, order);
                }
            }
        }
        // Cached threads the server no longer lists are removed, so the cache mirrors the latest
        // list.
        inbox.update(key, cookie, current -> {
            Iterator<String> iterator = current.getJSONObject("threads").keys();
            while (iterator.hasNext()) {
                if (!available.contains(iterator.next())) {
                    iterator.remove();
                }
            }
        });
        // Reached only when every step succeeded, so any earlier problem text is cleared.
        saveProblem(shop, "");
    }

    /**
     * Returns the id of the last message whose side is "buyer", or "" when no message matches,
     * which suppresses the chat alert.
     */
    private static String lastIncoming(JSONObject thread) {
        String id = "";
        for (JSONObject message : Inbox.objects(thread.optJSONArray("messages"))) {
            if ("buyer".equals(message.optString("side"))) {
                id = message.optString("id");
            }
        }
        return id;
    }

    private static boolean isOpen(String key, String thread) {
        return key.equals(activeShop) && thread.equals(activeThread);
    }
}
