/*
 * Shows system notifications for new orders and chat messages and explains why order alerts might
 * be silent. post checks permission and channel state, then asks Inbox.takeNotice whether this
 * item is new. It then posts one notification tagged kind:shopKey:id and rebuilds that kind's
 * group summary with refreshGroup. clearPoint and clearChat cancel by the same tags and refresh
 * the summaries, so every lookup depends on that tag format.
 */
package store.inta.owner;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import org.json.JSONObject;

final class OwnerNotifications {

    private static final String ORDER_CHANNEL = "new-orders";
    private static final String CHAT_CHANNEL = "order-chats";
    private static final String SYNC_CHANNEL = "connection";

    private final Context context;
    private final NotificationManager manager;
    private final Inbox inbox;

    /**
     * Channels are created on every construction. Android keeps the user's importance and sound
     * choices for a channel id that already exists, so repeated creation does not undo them. The
     * order channel plays the bundled raw resource order_alert.
     */
    OwnerNotifications(Context context) {
        this.context = context;
        inbox = new Inbox(context);
        manager = context.getSystemService(NotificationManager.class);
        NotificationChannel orders = new NotificationChannel(ORDER_CHANNEL, "Новые заказы", NotificationManager.IMPORTANCE_HIGH);
        orders.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/order_alert"),
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
        manager.createNotificationChannel(orders);
        manager.createNotificationChannel(new NotificationChannel(CHAT_CHANNEL, "Сообщения", NotificationManager.IMPORTANCE_DEFAULT));
        manager.createNotificationChannel(new NotificationChannel(SYNC_CHANNEL, "Синхронизация", NotificationManager.IMPORTANCE_LOW));
    }

    /**
     * Returns the first problem found, or "" when none is found. Checks run in this order: app
     * notifications off, order channel blocked, channel without sound or below default importance,
     * a Do Not Disturb filter that mutes it, then a non-normal ringer or zero notification volume.
     * Priority-only mode counts only when the channel cannot bypass Do Not Disturb.
     */
    String orderSoundProblem() {
        if (!manager.areNotificationsEnabled()) {
            return "Уведомления выключены";
        }
        NotificationChannel channel = manager.getNotificationChannel(ORDER_CHANNEL);
        if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
            return "Уведомления о заказах выключены";
        }
        if (channel.getSound() == null || channel.getImportance() < NotificationManager.IMPORTANCE_DEFAULT) {
            return "Звук заказов выключен";
        }
        int interruptions = manager.getCurrentInterruptionFilter();
        if (interruptions == NotificationManager.INTERRUPTION_FILTER_NONE
                || interruptions == NotificationManager.INTERRUPTION_FILTER_ALARMS
                || (interruptions == NotificationManager.INTERRUPTION_FILTER_PRIORITY && !channel.canBypassDnd())) {
            return "На телефоне включён режим «Не беспокоить»";
        }
        AudioManager audio = context.getSystemService(AudioManager.class);
        if (audio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL
                || audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION) == 0) {
            return "На телефоне выключен звук";
        }
        return "";
    }

    /**
     * Chooses the screen by comparing the exact message strings, so changing either text in
     * orderSoundProblem means changing it here too. Do Not Disturb and volume problems open sound
     * settings. Other problems open the order channel's settings, or the app's notification
     * settings when all notifications are off.
     */
    Intent orderSoundSettings() {
        String problem = orderSoundProblem();
        if (problem.equals("На телефоне включён режим «Не беспокоить»")
                || problem.equals("На телефоне выключен звук")) {
            return new Intent(Settings.ACTION_SOUND_SETTINGS);
        }
        return new Intent(manager.areNotificationsEnabled()
                ? Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS
                : Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName())
                .putExtra(Settings.EXTRA_CHANNEL_ID, ORDER_CHANNEL);
    }

    /**
     * Ongoing, low-importance notice on the connection channel; tapping it opens the home screen.
     */
    Notification syncNotice() {
        return new Notification.Builder(context, SYNC_CHANNEL)
                .setContentTitle("Inta Store")
                .setContentText("Синхронизация заказов и чатов")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setContentIntent(target("home", "", ""))
                .build();
    }

    /**
     * Cancels every order and chat notification whose tag carries this shop key, then recounts
     * both groups so a summary left with fewer than two children disappears.
     */
    void clearPoint(String shopKey) {
        for (StatusBarNotification item : manager.getActiveNotifications()) {
            String tag = item.getTag();
            if (tag != null && (tag.startsWith("order:" + shopKey + ":") || tag.startsWith("chat:" + shopKey + ":"))) {
                manager.cancel(tag, item.getId());
            }
        }
        refreshGroup("order", ORDER_CHANNEL, android.R.drawable.ic_menu_agenda);
        refreshGroup("chat", CHAT_CHANNEL, android.R.drawable.ic_dialog_email);
    }

    void clearChat(String shopKey, String chatKey) {
        // Id 0 matches the id post uses with the same tag.
        manager.cancel(tag(shopKey, "chat", chatKey), 0);
        refreshGroup("chat", CHAT_CHANNEL, android.R.drawable.ic_dialog_email);
    }

    /**
     * kind "order" selects the order channel, and any other kind is treated as chat, where item
     * holds the thread. Nothing is posted if notifications are off, the channel is blocked, or on
     * API 33 and later POST_NOTIFICATIONS is not granted.
     */
    void post(JSONObject shop, String kind, String item, String revision, String orderId) throws Exception {
        boolean order = "order".equals(kind);
        String channel = order ? ORDER_CHANNEL : CHAT_CHANNEL;
        if (!manager.areNotificationsEnabled()
                || manager.getNotificationChannel(channel).getImportance() == NotificationManager.IMPORTANCE_NONE
                || (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED)) {
            return;
        }
        String point = shop.getString("key");
        // No chat notice is posted while SyncService reports this same shop and thread as active.
        if (!order && point.equals(SyncService.activeShop) && item.equals(SyncService.activeThread)) {
            return;
        }
        // Inbox.takeNotice, given the shop's cookie and the orders or chatNotices collection,
        // gates the notice; a false result posts nothing.
        if (!inbox.takeNotice(point, shop.getString("cookie"), order ? "orders" : "chatNotices", item, revision)) {
            return;
        }
        String tag = tag(point, kind, item);
        String generic, full;
        // Orders always show their number. A chat shows the order number only when orderId is
        // non-empty; for example, orderId "42" gives "Новое сообщение · заказ №42".
        if (order) {
            full = "Новый заказ №" + orderId;
            generic = "Новый заказ";
        } else if (orderId != null && !orderId.isEmpty()) {
            full = "Новое сообщение · заказ №" + orderId;
            generic = "Новое сообщение";
        } else {
            full = generic = "Новое сообщение";
        }
        int icon = order ? android.R.drawable.ic_menu_agenda : android.R.drawable.ic_dialog_email;
        // The public version shown on a locked screen has only the generic title, without the
        // number or shop name.
        Notification hidden = new Notification.Builder(context, channel)
                .setContentTitle(generic)
                .setSmallIcon(icon)
                .build();
        Notification notice = new Notification.Builder(context, channel)
                .setContentTitle(full)
                .setContentText(shop.getString("name"))
                .setSmallIcon(icon)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPublicVersion(hidden)
                .setGroup(kind)
                .setGroupAlertBehavior(Notification.GROUP_ALERT_CHILDREN)
                .setAutoCancel(true)
                .setContentIntent(target(kind, point, item))
                .build();
        manager.notify(tag, 0, notice);
        refreshGroup(kind, channel, icon);
    }

    /**
     * Counts active notifications whose tag starts with kind + ":", and shows a summary only from
     * two children up. With one order the summary is cancelled; a second order brings up "Заказы".
     * The summary's own "group:" tag never matches, so it is never counted.
     */
    private void refreshGroup(String kind, String channel, int icon) {
        int count = 0;
        for (StatusBarNotification item : manager.getActiveNotifications()) {
            if (item.getTag() != null && item.getTag().startsWith(kind + ":")) {
                count++;
            }
        }
        String tag = "group:" + kind;
        if (count < 2) {
            manager.cancel(tag, 0);
            return;
        }
        manager.notify(tag, 0, new Notification.Builder(context, channel)
                .setContentTitle("order".equals(kind) ? "Заказы" : "Сообщения")
                .setSmallIcon(icon)
                .setGroup(kind)
                .setGroupSummary(true)
                .setGroupAlertBehavior(Notification.GROUP_ALERT_CHILDREN)
                .setContentIntent(target("home", "", ""))
                .build());
    }

    private static String tag(String shop, String kind, String id) {
        return kind + ":" + shop + ":" + id;
    }

    private PendingIntent target(String key, String shop, String id) {
        Uri uri = new Uri.Builder().scheme("inta-owner").authority(key).appendPath(shop).appendPath(id).build();
        Intent intent = new Intent(context, MainActivity.class)
                .setData(uri)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
