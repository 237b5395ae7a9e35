/*
 * Drives the owner app end to end under Robolectric against a local shop server, which the @Before
 * method starts fresh for every test. Most tests sign in through MainActivity's form and then call
 * sync() to run the SyncService that the app queued. They check the screen by looking for views
 * whose text starts with a given string. Stored points are read back through Inbox, notifications
 * through the shadow NotificationManager, and server state through Shop.type commands. Work done
 * on other threads or on the main looper is awaited with waitFor instead of being asserted at
 * once.
 */
package store.inta.owner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static store.inta.owner.Shop.*;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * Thread id of the order-42 chat at point 7: backgroundSync types a message to it and gets an
     * order-42 notice, and RulesTest uses the same id.
     */
    static final String THREAD = "0b6e2f44-1c4b-4d1e-9a51-3f0c2a7d9e01";
    private Shop shop;

    private SyncService service;

    /** Runs the sync service that the app asked to start. */
    private void sync() {
        // getNextStartedService takes the oldest queued start off the list. If the app queued
        // none, started is null and the next line throws before any assertion.
        var started = shadowOf(context()).getNextStartedService();
        assertEquals(SyncService.class.getName(), started.getComponent().getClassName());
        // Runs onCreate and then one onStartCommand with flags 0 and start id 1, in the same way
        // the system would start the service.
        service = Robolectric.buildService(SyncService.class, started).create().startCommand(0, 1).get();
    }

    @Before public void server() throws Exception {
        shop = new Shop();
        // Granted before every test so the app may post notifications, which notice() and the
        // notification counts depend on.
        shadowOf(context()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After public void stop() {
        if (service != null) service.onDestroy();
        // Kills the Python server; because @Before builds a new Shop, no server state carries over
        // from one test to the next.
        shop.stop();
    }

    private Activity launch(Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // and find() can reach them.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static View screen(Activity activity) { return activity.getWindow().getDecorView(); }

    /** Signs in through the form (all points, or the one whose "Войти" is pressed on the points screen). */
    private Activity signIn(Activity activity, String phone, String secret) throws Exception {
        field(screen(activity), "Адрес сервера").setText(shop.origin);
        field(screen(activity), "Телефон").setText(phone);
        field(screen(activity), "Пароль").setText(secret);
        find(screen(activity), "Войти").performClick();
        // Waits for any view starting with "Переписк", which only appears once sign-in has
        // finished, so the caller gets an activity that is already signed in.
        waitFor(() -> find(screen(activity), "Переписк"));
        return activity;
    }

    private Activity signIn(String phone, String secret) throws Exception {
        var activity = launch(new Intent(context(), MainActivity.class));
        find(screen(activity), "Войти по телефону").performClick();
        return signIn(activity, phone, secret);
    }

    private Activity chat(Activity activity, String row) throws Exception {
        waitFor(() -> find(screen(activity), row)).performClick();
        return activity;
    }

    private static View described(Activity activity, String description) {
        var found = new ArrayList<View>();
        screen(activity).findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Takes the first match by content description; if no view has that description, found is
        // empty and get(0) throws.
        return found.get(0);
    }

    private static JSONObject point(String id) {
        // Reads the stored points from a new Inbox on every call, so it sees what the app last
        // saved; it gives null once a point is gone.
        for (var point : new Inbox(context()).shops()) if (point.optString("id").equals(id)) return point;
        return null;
    }

    private static Notification notice(String title) {
        for (var shown : shadowOf(context().getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (title.equals(shown.extras.getString(Notification.EXTRA_TITLE))) return shown;
        }
        return null;
    }

    /** The server's answer to this session: null while it is valid, else the error status. */
    private static Integer refused(JSONObject session) throws Exception {
        try {
            // The session endpoint answers normally while the cookie is valid; any HttpError is
            // turned into its status, for example 401 after a revocation.
            new LiveApi(session.getString("origin")).request(session, "/api/v1/manage/session", null);
            return null;
        } catch (LiveApi.HttpError error) {
            return error.status;
        }
    }

    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button's click only posts its work, so the main looper is idled to run it
        // before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    private void push(Map<String, String> extras, String action) {
        var intent = new Intent(action).setClass(context(), AndroidPush.class);
        // Every map entry becomes a string extra, which the messaging service base class turns
        // back into message data.
        extras.forEach(intent::putExtra);
        // The service handles the intent on its own worker thread, so callers must waitFor the
        // effects instead of checking them right after this call.
        Robolectric.buildService(AndroidPush.class, intent).create().startCommand(0, 1);
    }

    @Test public void start() {
        var context = context();
        // Uses the package's launch intent, so the test also proves that MainActivity is the
        // launcher entry and shows the empty points screen.
        var activity = launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        assertNotNull(find(screen(activity), "Точки"));
        assertNotNull(find(screen(activity), "Войдите по телефону и паролю от кабинета"));
    }

    @Test public void ownerSignIn() throws Exception {
        var activity = launch(new Intent(context(), MainActivity.class));
        find(screen(activity), "Войти по телефону").performClick();
        // Errors are checked in order: an empty form first, then an http origin that is not local
        // (rejected before any login), then a wrong password against the real origin.
        find(screen(activity), "Войти").performClick();
        assertNotNull(find(screen(activity), "Укажите телефон и пароль"));
        field(screen(activity), "Адрес сервера").setText("http://shop.example");
        field(screen(activity), "Телефон").setText(OWNER);
        field(screen(activity), "Пароль").setText("wrong");
        find(screen(activity), "Войти").performClick();
        waitFor(() -> find(screen(activity), "Проверьте адрес сервера"));
        field(screen(activity), "Адрес сервера").setText(shop.origin);
        find(screen(activity), "Войти").performClick();
        waitFor(() -> find(screen(activity), "Неверный пароль"));
        signIn(activity, OWNER, PASSWORD);
        sync();
        waitFor(() -> find(screen(activity), "Цветы на Мира · Заказ №42"));
        assertNotNull(find(screen(activity), "Букеты у вокзала · Заказ №108"));
        // The owner's second point keeps the scope that the server gave for it at login.
        assertEquals("scope-8", point("8").getString("scope"));
    }

    /**
     * A staff phone is given only one point, and no muted-sound banner is expected for it.
     */
    @Test public void staffSignIn() throws Exception {
        var activity = signIn("+79990000002", "4321");
        sync();
        waitFor(() -> find(screen(activity), "Цветы на Мира · Заказ №42"));
        assertEquals(1, new Inbox(context()).shops().size());
        assertNull(find(screen(activity), "На телефоне выключен звук"));
    }

    @Test public void inbox() throws Exception {
        var activity = signIn(OWNER, PASSWORD);
        sync();
        waitFor(() -> find(screen(activity), "Цветы на Мира · Заказ №42"));
        // The search text "№108" hides the order-42 row. Clearing the search and choosing unread
        // then leaves only order 42, the unread one.
        field(screen(activity), "Заказ или точка").setText("№108");
        assertNull(find(screen(activity), "Цветы на Мира · Заказ №42"));
        assertNotNull(find(screen(activity), "Букеты у вокзала · Заказ №108"));
        field(screen(activity), "Заказ или точка").setText("");
        find(screen(activity), "Непрочитанные").performClick();
        assertNotNull(find(screen(activity), "Цветы на Мира · Заказ №42"));
        assertNull(find(screen(activity), "Букеты у вокзала · Заказ №108"));
        find(screen(activity), "На телефоне выключен звук · Настройки").performClick();
        // The sound banner's settings link opens the system sound settings screen.
        assertEquals(Settings.ACTION_SOUND_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test public void disconnectPoint() throws Exception {
        var activity = signIn(OWNER, PASSWORD);
        var removed = point("8");
        // Waits until the server lists point 8's push device, so the later check that its device
        // list is empty really shows that the device was removed.
        waitFor(() -> shop.type("devices 8").contains(point("8").getString("pushDevice")));
        find(screen(activity), "Точки").performClick();
        find(screen(activity), "Отключить").performClick();
        confirm();
        // The local point disappears as soon as the dialog is confirmed; the server side is
        // checked afterwards by waiting.
        assertNull(point("8"));
        assertNotNull(find(screen(activity), "Цветы на Мира"));
        assertNull(find(screen(activity), "Букеты у вокзала"));
        // The session saved before disconnecting must be revoked on the server, and the device
        // list must become bare "devices", with no ids left.
        waitFor(() -> Integer.valueOf(401).equals(refused(removed)));
        waitFor(() -> shop.type("devices 8").equals("devices"));
        assertTrue(new Inbox(context()).pendingRevocations().isEmpty());
    }

    @Test public void chat() throws Exception {
        var activity = signIn(OWNER, PASSWORD);
        sync();
        chat(activity, "Цветы на Мира · Заказ №42");
        // Messages from two days show both day separators.
        assertNotNull(find(screen(activity), "20.12.2026"));
        assertNotNull(find(screen(activity), "21.12.2026"));
        waitFor(() -> find(screen(activity), "Пять роз"));
        field(screen(activity), "Сообщение").setText("Черновик");
        // A draft typed in a thread survives leaving to the chat list and coming back to the same
        // thread.
        described(activity, "К чатам").performClick();
        chat(activity, "Цветы на Мира · Заказ №42");
        assertEquals("Черновик", field(screen(activity), "Сообщение").getText().toString());
    }

    @Test public void deepLinks() throws Exception {
        signIn(OWNER, PASSWORD);
        var key = point("7").getString("key");
        var activity = launch(new Intent(Intent.ACTION_VIEW, new Uri.Builder().scheme("inta-owner")
                .authority("chat").appendPath(key).appendPath(THREAD).build()));
        waitFor(() -> field(screen(activity), "Сообщение"));
        var order = launch(new Intent(Intent.ACTION_VIEW, new Uri.Builder().scheme("inta-owner")
                .authority("order").appendPath(key).appendPath("42").build()));
        // An order link is handed on to another activity, opening the cabinet page for that shop
        // and order on the point's origin.
        var opened = waitFor(() -> shadowOf(order).getNextStartedActivity());
        assertEquals(shop.origin + "/kabinet?shop=7&order=42", opened.getDataString());
    }

    @Test public void backgroundSync() throws Exception {
        var activity = signIn(OWNER, PASSWORD);
        sync();
        waitFor(() -> find(screen(activity), "Цветы на Мира · Заказ №42"));
        // Server commands: "message" adds a chat message and answers with a line that starts with
        // "message", and "order 7" creates order 1001 and answers with its number.
        assertTrue(shop.type("message 7 " + THREAD + " Жду курьера").startsWith("message "));
        assertEquals("order 1001", shop.type("order 7"));
        waitFor(() -> notice("Новое сообщение · заказ №42"));
        waitFor(() -> notice("Новый заказ №1001"));
        var point = point("7");
        // Logging out the stored session on the server directly lets the test check how the app
        // reacts to a session that ended without it.
        new LiveApi(shop.origin).request(point, "/api/v1/manage/logout", new JSONObject());
        waitFor(() -> find(screen(activity), "Цветы на Мира · Войдите в точку снова"));
        // Once the point has to be signed into again, its order notice has been withdrawn.
        assertNull(notice("Новый заказ №1001"));
    }

    @Test public void outboxDelivery() throws Exception {
        var activity = signIn(OWNER, PASSWORD);
        sync();
        chat(activity, "Цветы на Мира · Заказ №42");
        field(screen(activity), "Сообщение").setText("Будем к пяти");
        described(activity, "Отправить").performClick();
        // A reply shows "В очереди" right away and loses that mark once it has been delivered.
        assertNotNull(find(screen(activity), "В очереди"));
        waitFor(() -> find(screen(activity), "В очереди") == null);
        assertNotNull(find(screen(activity), "Будем к пяти"));
        // A thread that the server no longer has: the reply fails for good and can be retried.
        var gone = "00000000-0000-4000-8000-000000000000";
        // Makes a copy of the stored THREAD record (the toString round trip gives a separate
        // object), saved under an id the server does not know and with order 43, so the list gets
        // an order-43 row whose replies fail.
        new Inbox(context()).update(point("7").getString("key"), null, stored -> stored.getJSONObject("threads")
                .put(gone, new JSONObject(stored.getJSONObject("threads").getJSONObject(THREAD).toString())
                        .put("id", gone).put("orderId", "43")));
        described(activity, "К чатам").performClick();
        chat(activity, "Цветы на Мира · Заказ №43");
        field(screen(activity), "Сообщение").setText("Алло");
        described(activity, "Отправить").performClick();
        waitFor(() -> find(screen(activity), "Не отправлено · Переписка не найдена"));
        // A reply that fails for good stays on screen with its error and a retry action.
        assertNotNull(find(screen(activity), "Повторить отправку"));
    }

    @Test public void accessRevocation() throws Exception {
        var activity = signIn(OWNER, PASSWORD);
        var replaced = point("8");
        find(screen(activity), "Точки").performClick();
        // Pressing Войти on the points screen signs that point in again, which gives it a new
        // cookie.
        find(screen(activity), "Войти").performClick();
        signIn(activity, OWNER, PASSWORD);
        assertNotEquals(replaced.getString("cookie"), point("8").getString("cookie"));
        // The replaced cookie must end up refused with 401 while the new one stays valid, and
        // nothing may be left pending for revocation.
        waitFor(() -> Integer.valueOf(401).equals(refused(replaced)));
        waitFor(() -> new Inbox(context()).pendingRevocations().isEmpty());
        assertNull(refused(point("8")));
    }

    @Test public void push() throws Exception {
        signIn(OWNER, PASSWORD);
        var device = waitFor(() -> {
            var id = point("7").getString("pushDevice");
            return shop.type("devices 7").contains(id) ? id : null;
        });
        // The "077" push is dropped (RulesTest shows that a leading zero is refused) and the "77"
        // push is shown, so only one notification should exist.
        push(Map.of("kind", "order", "device", device, "item", "077", "event", "077", "order", "077"),
                "com.google.firebase.MESSAGING_EVENT");
        push(Map.of("kind", "order", "device", device, "item", "77", "event", "77", "order", "77"),
                "com.google.firebase.MESSAGING_EVENT");
        waitFor(() -> notice("Новый заказ №77"));
        assertEquals(1, shadowOf(context().getSystemService(NotificationManager.class)).getAllNotifications().size());
        // A new token must be registered for every stored point, here both 7 and 8.
        push(Map.of("token", "rotated-token"), "com.google.firebase.messaging.NEW_TOKEN");
        waitFor(() -> "rotated-token".equals(point("7").optString("pushRegisteredToken"))
                && "rotated-token".equals(point("8").optString("pushRegisteredToken")));
    }

    @Test public void notificationTap() throws Exception {
        signIn(OWNER, PASSWORD);
        var manager = context().getSystemService(NotificationManager.class);
        // Order alerts use the new-orders channel, whose sound ends in order_alert.
        assertEquals("order_alert", manager.getNotificationChannel("new-orders").getSound().getLastPathSegment());
        var point = point("7");
        new OwnerNotifications(context()).post(point, "chat", THREAD, "m1", "42");
        new OwnerNotifications(context()).post(point, "order", "1001", "1001", "1001");
        new OwnerNotifications(context()).post(point, "order", "1002", "1002", "1002");
        // Two order notices at one point also bring a summary titled "Заказы".
        assertNotNull(notice("Заказы"));
        var tap = shadowOf(notice("Новое сообщение · заказ №42").contentIntent).getSavedIntent();
        var activity = launch(tap);
        waitFor(() -> field(screen(activity), "Сообщение"));
        // Opening the chat notice's saved intent opens that chat and marks its thread as the
        // active one in SyncService.
        assertEquals(THREAD, SyncService.activeThread);
    }
}
