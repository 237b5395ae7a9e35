package store.inta.owner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static store.inta.owner.Shop.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.work.WorkManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private Shop shop;

    private SyncService service;

    /** Runs the sync service that the app asked to start. */
    private void sync() {
        var started = shadowOf(context()).getNextStartedService();
        assertEquals(SyncService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(SyncService.class, started).create().startCommand(0, 1).get();
    }

    @Before public void server() throws Exception { shop = new Shop(); }
    @After public void stop() {
        if (service != null) service.onDestroy();
        shop.stop();
    }

    private Activity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static View screen(Activity activity) { return activity.getWindow().getDecorView(); }

    @Test public void start() {
        var context = context();
        var activity = launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        assertNotNull(find(screen(activity), "Точки"));
        assertNotNull(find(screen(activity), "Войдите по телефону и паролю от кабинета"));
    }

    @Test public void ownerSignIn() throws Exception {
        var activity = launch(new Intent(context(), MainActivity.class));
        find(screen(activity), "Войти по телефону").performClick();
        field(screen(activity), "Адрес сервера").setText(shop.origin);
        field(screen(activity), "Телефон").setText(OWNER);
        field(screen(activity), "Пароль").setText(PASSWORD);
        find(screen(activity), "Войти").performClick();
        waitFor(() -> find(screen(activity), "Переписок пока нет"));
        sync();
        waitFor(() -> find(screen(activity), "Цветы на Мира · Заказ №42"));
        assertNotNull(find(screen(activity), "Букеты у вокзала · Заказ №108"));
        var shops = new Inbox(context()).shops();
        assertEquals(2, shops.size());
        assertEquals("scope-8", shops.get(0).getString("scope"));
        assertEquals(1, WorkManager.getInstance(context()).getWorkInfosForUniqueWork("android-push-registration").get().size());
    }
}
