/*
 * Checks the smaller rules under the jobs one at a time: which server origins are accepted, which
 * HTTP errors count as temporary, how a second login replaces a session, how recent an order must
 * be, and how the outbox, revocation work, push checks and deep links behave. Every test gets a
 * new local server and an Inbox on the test application. Background work is scheduled for real
 * through OutboxDelivery, AccessRevocation and WorkManager and then awaited with waitFor.
 */
package store.inta.owner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static store.inta.owner.Shop.*;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules that the jobs rest on, each against the stand-in shop server where it talks to one. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * A thread id to which the server refuses replies with "Переписка закрыта", as the outbox test
     * shows.
     */
    static final String CLOSED = "5d1f0a3b-7e2c-4f6a-8b90-1a2b3c4d5e6f";
    private Shop shop;
    private Inbox inbox;

    @Before public void server() throws Exception {
        shop = new Shop();
        inbox = new Inbox(context());
    }

    @After public void stop() { shop.stop(); }

    private JSONObject point(String id) throws Exception {
        // Every call logs in again and so opens a new session for the point; it returns the record
        // that Inbox stored after connecting it.
        return inbox.load(inbox.connect(new LiveApi(shop.origin).login(id, PASSWORD)));
    }

    /**
     * LiveApi checks the origin in its constructor, so construction alone tells whether the origin
     * is refused.
     */
    private static boolean rejected(String origin) {
        try {
            new LiveApi(origin);
            return false;
        } catch (IllegalArgumentException expected) {
            return true;
        }
    }

    @Test public void originsAndServerErrors() throws Exception {
        // A trailing slash on https and the local http server are both allowed; plain http
        // elsewhere, a path, a query or user info are all refused.
        assertFalse(rejected("https://shop.example/"));
        assertFalse(rejected(shop.origin));
        assertTrue(rejected("http://shop.example"));
        assertTrue(rejected("https://shop.example/kabinet"));
        assertTrue(rejected("https://shop.example?shop=7"));
        assertTrue(rejected("https://owner@shop.example"));
        // An unknown phone gives 404, and the server's own text becomes the error message.
        var wrong = assertThrows(LiveApi.HttpError.class, () -> new LiveApi(shop.origin).find("+70000000000", PASSWORD));
        assertEquals(404, wrong.status);
        assertEquals("Номер не найден", wrong.getMessage());
    }

    @Test public void temporaryErrors() {
        // Only 408, 429 and 5xx statuses count as temporary; 499 shows that no other 4xx status
        // does.
        for (int status : new int[] {408, 429, 500, 503}) assertTrue(new LiveApi.HttpError(status, "").temporary());
        for (int status : new int[] {400, 401, 403, 404, 499}) assertFalse(new LiveApi.HttpError(status, "").temporary());
    }

    @Test public void sessions() throws Exception {
        var first = point("7");
        inbox.update(first.getString("key"), null, stored -> stored.getJSONObject("drafts").put(JobsTest.THREAD, "Черновик"));
        assertTrue(inbox.pendingRevocations().isEmpty());
        // Logging into the same point a second time queues one revocation for the first cookie and
        // carries the draft over into the new record.
        var second = point("7");
        assertEquals(1, inbox.pendingRevocations().size());
        assertEquals("Черновик", second.getJSONObject("drafts").getString(JobsTest.THREAD));
        assertFalse(inbox.expired(first));
        assertTrue(inbox.expired(second));
        // Loading after this shows a cleared session: no cookie, no drafts, a sign-in prompt and a
        // new push device id.
        var expired = inbox.load(second.getString("key"));
        assertFalse(expired.has("cookie"));
        assertEquals(0, expired.getJSONObject("drafts").length());
        assertEquals("Войдите в точку снова", expired.getString("problem"));
        assertNotEquals(second.getString("pushDevice"), expired.getString("pushDevice"));
    }

    @Test public void recentOrders() {
        // The cutoff lies between 6 and 8 days back, and text that is not an instant still counts
        // as recent.
        assertTrue(Inbox.recentOrder(Instant.now().minus(6, ChronoUnit.DAYS).toString()));
        assertFalse(Inbox.recentOrder(Instant.now().minus(8, ChronoUnit.DAYS).toString()));
        assertTrue(Inbox.recentOrder("вчера"));
    }

    @Test public void outboxFreezesOnlyTheFailedThread() throws Exception {
        var key = point("7").getString("key");
        inbox.enqueue(key, null, JobsTest.THREAD, "Первый");
        inbox.enqueue(key, null, CLOSED, "Закрытой");
        inbox.enqueue(key, null, JobsTest.THREAD, "Второй");
        inbox.enqueue(key, null, CLOSED, "После");
        // Four replies are queued, two for each thread, and one delivery run is started for the
        // point.
        OutboxDelivery.schedule(context(), key);
        var queue = waitFor(() -> {
            var left = inbox.load(key).getJSONArray("outbox");
            return left.length() == 2 ? left : null;
        });
        assertEquals("Переписка закрыта", queue.getJSONObject(0).getString("error"));
        assertFalse(queue.getJSONObject(1).has("error"));
        var sent = inbox.load(key).getJSONObject("threads").getJSONObject(JobsTest.THREAD).getJSONArray("messages");
        assertEquals("Второй", sent.getJSONObject(sent.length() - 1).getString("text"));
        // Both THREAD replies went out in the order they were queued, even though the closed
        // thread's first reply came between them.
        assertEquals("Первый", sent.getJSONObject(sent.length() - 2).getString("text"));
    }

    @Test public void revocationAcknowledgedOn401RetriedOtherwise() throws Exception {
        var stale = new JSONObject().put("origin", shop.origin).put("id", "7").put("cookie", "inta_live=a")
                .put("revokeToken", "unknown");
        inbox.connect(stale);
        // Reconnecting with a new cookie queues a revocation of the old one; its token is unknown
        // to the server, which answers 401, and that removes the entry.
        inbox.connect(stale.put("cookie", "inta_live=b"));
        var offline = new JSONObject().put("origin", "http://127.0.0.1:9").put("id", "8").put("cookie", "inta_live=c");
        inbox.connect(offline);
        // Port 9 on localhost does not answer, so this revocation fails and must stay queued for
        // retry.
        inbox.connect(offline.put("cookie", "inta_live=d"));
        // An entry left in plain text by an installation from before inbox encryption.
        context().getSharedPreferences("inbox", Context.MODE_PRIVATE).edit().putString("revoke:legacy",
                new JSONObject().put("origin", shop.origin).put("revokeToken", "old").toString()).commit();
        AccessRevocation.schedule(context());
        var work = waitFor(() -> {
            var infos = WorkManager.getInstance(context()).getWorkInfosForUniqueWork("access-revocation").get();
            // Waits until the unique job has run at least once and is queued again, which means a
            // retry is pending.
            return infos.get(0).getRunAttemptCount() > 0 && infos.get(0).getState() == WorkInfo.State.ENQUEUED ? infos : null;
        });
        assertEquals(1, work.size());
        var left = inbox.pendingRevocations();
        assertEquals(1, left.size());
        assertEquals("http://127.0.0.1:9", inbox.pending(left.get(0)).getString("origin"));
        // Only the unreachable entry is left; the plain-text entry was cleared too, and both
        // connected points are still stored.
        assertEquals(2, inbox.shops().size());
    }

    @Test public void malformedPushesDropped() throws Exception {
        var device = point("7").getString("pushDevice");
        var thread = JobsTest.THREAD;
        // In order: no device, a leading zero, an item that differs from the event, a chat item
        // that does not match its thread, and a different device. Each must be dropped.
        for (var data : new Map[] {
                Map.of("kind", "order", "item", "77", "event", "77", "order", "77"),
                Map.of("kind", "order", "device", device, "item", "077", "event", "077", "order", "077"),
                Map.of("kind", "order", "device", device, "item", "76", "event", "77", "order", "77"),
                Map.of("kind", "chat", "device", device, "item", "thread-1", "event", thread),
                Map.of("kind", "order", "device", "другое", "item", "77", "event", "77", "order", "77")}) {
            AndroidPush.deliver(context(), data);
        }
        assertTrue(shadowOf(context().getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    @Test public void deepLinksRejected() throws Exception {
        var key = point("7").getString("key");
        // An order id with a letter and a thread id with a dot are refused; the app stays on its
        // chat list and starts no other activity.
        for (var link : new String[] {"order/" + Uri.encode(key) + "/4a2", "chat/" + Uri.encode(key) + "/a.b"}) {
            var activity = Robolectric.buildActivity(MainActivity.class,
                    new Intent(Intent.ACTION_VIEW, Uri.parse("inta-owner://" + link))).setup().get();
            waitFor(() -> find(activity.getWindow().getDecorView(), "Переписки"));
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
        var unknown = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("inta-owner://order/other%7C7/42"))).setup().get();
        assertNotNull(find(unknown.getWindow().getDecorView(), "К чатам"));
    }
}
