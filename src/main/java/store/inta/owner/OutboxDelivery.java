/*
 * Delivers queued chat messages for a shop as background work. schedulePending and schedule
 * enqueue one unique WorkManager chain per shop key. doWork loads the stored shop and sends each
 * outbox item through LiveApi.request. On success it stores the returned thread and removes the
 * item; on a permanent failure it marks the item with error and freezes that thread. Stored
 * changes go only through Inbox.update with the cookie captured at the start of the run.
 */
package store.inta.owner;

import android.content.Context;
import android.util.Log;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OutboxDelivery extends Worker {

    private static final String SHOP = "shop";

    public OutboxDelivery(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    /**
     * A shop is scheduled only if at least one outbox item lacks error, and the break keeps it to
     * one schedule per shop.
     */
    static void schedulePending(Context context, Inbox inbox) {
        for (JSONObject shop : inbox.shops()) {
            for (JSONObject item : Inbox.objects(shop.optJSONArray("outbox"))) {
                if (!item.has("error")) {
                    schedule(context, shop.optString("key"));
                    break;
                }
            }
        }
    }

    /**
     * The unique name per shop with APPEND_OR_REPLACE queues a new run after any unfinished one,
     * or replaces a failed or cancelled chain. As a result, runs for one shop never overlap. Runs
     * need a network connection and retry with exponential backoff starting at 10 seconds.
     */
    static void schedule(Context context, String shopKey) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(OutboxDelivery.class)
                .setInputData(new Data.Builder().putString(SHOP, shopKey).build())
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
                .build();
        WorkManager.getInstance(context).enqueueUniqueWork("outbox:" + shopKey, ExistingWorkPolicy.APPEND_OR_REPLACE, request);
    }

    /**
     * A missing key or a shop that is no longer stored ends in success, since nothing is left to
     * send. A 401 is not retried: the shop's notifications are cleared only if inbox.expired
     * reports true. Any other HttpError, IOException or failure, including an origin rejected by
     * LiveApi, leads to a retry.
     */
    @Override
    public Result doWork() {
        Inbox inbox = new Inbox(getApplicationContext());
        String shopKey = getInputData().getString(SHOP);
        JSONObject shop = shopKey == null ? null : inbox.load(shopKey);
        if (shop == null) {
            return Result.success();
        }
        try {
            sendQueued(inbox, shop, new LiveApi(shop.getString("origin")));
            return Result.success();
        } catch (LiveApi.HttpError error) {
            if (error.status != 401) {
                return Result.retry();
            }
            try {
                if (inbox.expired(shop)) {
                    new OwnerNotifications(getApplicationContext()).clearPoint(shopKey);
                }
                return Result.success();
            } catch (Exception problem) {
                Log.e("IntaOutbox", "Could not store sign-in status", problem);
                return Result.retry();
            }
        } catch (IOException unavailable) {
            return Result.retry();
        } catch (Exception problem) {
            Log.e("IntaOutbox", "Could not process the outbox", problem);
            return Result.retry();
        }
    }

    /**
     * Items go in queue order. After an item with error, later items of the same thread are
     * skipped so the thread keeps its message order, while other threads continue. For example,
     * queue [A1, B1 with error, A2, B2] sends only A1 and A2.
     */
    private void sendQueued(Inbox inbox, JSONObject shop, LiveApi api) throws Exception {
        String shopKey = shop.getString("key");
        String cookie = shop.getString("cookie");
        Set<String> frozen = new HashSet<>();
        for (JSONObject item : Inbox.objects(shop.getJSONArray("outbox"))) {
            if (isStopped()) {
                return;
            }
            String thread = item.getString("thread");
            String requestId = item.getString("requestId");
            if (item.has("error")) {
                frozen.add(thread);
            }
            if (frozen.contains(thread)) {
                continue;
            }

            // The shop is reloaded before each send. If it was removed or signed in again with
            // another cookie, the run stops so nothing is sent with the old session.
            JSONObject current = inbox.load(shopKey);
            if (current == null || !cookie.equals(current.optString("cookie"))) {
                return;
            }
            JSONObject request = new JSONObject()
                    .put("requestId", requestId)
                    .put("text", item.getString("text"));
            try {
                JSONObject response = api.request(shop, Inbox.threadPath(thread) + "/message", request);
                // Only the first queue entry with this requestId is removed, after the server's
                // thread reply is stored.
                inbox.update(shopKey, cookie, stored -> {
                    inbox.storeThread(stored, response);
                    JSONArray queue = stored.getJSONArray("outbox");
                    for (int i = 0; i < queue.length(); i++) {
                        if (requestId.equals(queue.getJSONObject(i).optString("requestId"))) {
                            queue.remove(i);
                            break;
                        }
                    }
                });
            } catch (LiveApi.HttpError error) {
                // Temporary errors and 401 end the run with the item still queued for a retry. Any
                // other status is treated as permanent: the item keeps the server's message in
                // error, and its thread is frozen for the rest of this run and for
                // schedulePending.
                if (error.temporary() || error.status == 401) {
                    throw error;
                }
                frozen.add(thread);
                inbox.update(shopKey, cookie, stored -> {
                    for (JSONObject queued : Inbox.objects(stored.getJSONArray("outbox"))) {
                        if (requestId.equals(queued.optString("requestId"))) {
                            queued.put("error", error.getMessage());
                        }
                    }
                });
            }
        }
    }
}
