/*
 * Sends queued revocations of replaced or removed shop sessions to each shop's server in the
 * background. schedule enqueues one network-bound run only when Inbox holds pending entries.
 * doWork deletes each entry once the server accepts it or answers 401, and asks WorkManager to
 * retry if any other failure left entries behind.
 */
package store.inta.owner;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public final class AccessRevocation extends Worker {
    public AccessRevocation(@NonNull Context context,
            @NonNull WorkerParameters params) {
        super(context, params);
    }

    static void schedule(Context context) {
        if (new Inbox(context).pendingRevocations().isEmpty()) {
            return;
        }
        var constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED).build();
        var request = new OneTimeWorkRequest.Builder(AccessRevocation.class)
                .setConstraints(constraints).build();
        // The unique name with APPEND_OR_REPLACE stops repeated schedule calls from running side
        // by side, because a new request is chained after an unfinished one.
        WorkManager.getInstance(context).enqueueUniqueWork("access-revocation",
                ExistingWorkPolicy.APPEND_OR_REPLACE, request);
    }

    @NonNull
    @Override
    public Result doWork() {
        var inbox = new Inbox(getApplicationContext());
        var retry = false;
        for (var item : inbox.pendingRevocations()) {
            try {
                var shop = inbox.pending(item);
                // A null result means the entry vanished after the listing, so it is simply
                // acknowledged.
                if (shop != null) {
                    new LiveApi(shop.getString("origin")).revoke(shop);
                }
                inbox.acknowledged(item);
            } catch (LiveApi.HttpError failure) {
                if (failure.status == 401) {
                    inbox.acknowledged(item);
                } else {
                    retry = true;
                }
            } catch (Exception failure) {
                retry = true;
            }
        }
        return retry ? Result.retry() : Result.success();
    }
}
