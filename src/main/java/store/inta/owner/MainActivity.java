/*
 * Runs the phone app for shop owners and staff: it lists chats from every connected point, signs
 * in, opens one chat, and reads deep links, all with views built in code rather than from layout
 * files. The `screen` field names the current screen, and `render()` uses it to pick which content
 * to rebuild. While the activity is resumed, a repeating main-thread task calls `render()` every
 * 800 ms. `rendered` holds a text signature of the last content built, so a repeat call that finds
 * the same data exits early. Network calls run one at a time on `worker`, and their results come
 * back through `runOnUiThread`, which first checks that the activity and screen are still current.
 * `SyncService.activeShop` and `activeThread` always name the chat that is on screen, or are
 * empty.
 */
package store.inta.owner;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
  /**
   * Every date and time shown is formatted in this fixed zone, whatever zone the device uses, so
   * day separators and clock labels stay consistent across phones.
   */
  private static final ZoneId MOSCOW = ZoneId.of("Europe/Moscow");
  /**
   * Used for the day separators in a chat and for the "is it today" test in previewTime; the inbox
   * signature also includes today's date in this format.
   */
  private static final DateTimeFormatter DAY =
    DateTimeFormatter.ofPattern("dd.MM.yyyy").withZone(MOSCOW);
  private static final DateTimeFormatter CLOCK =
    DateTimeFormatter.ofPattern("HH:mm").withZone(MOSCOW);
  /**
   * Group 1 is the product id. For example, "/store.html?shop=7&product=ab_9" yields "ab_9"; the
   * id may contain only letters, digits, underscores and hyphens.
   */
  private static final Pattern PRODUCT_LINK =
    Pattern.compile("/store\\.html\\?[^\\s]*[?&]product=([A-Za-z0-9_-]+)");
  /**
   * productLinks searches for this first and falls back to PRODUCT_QUESTION; group 1 becomes the
   * card title.
   */
  private static final Pattern PRODUCT_TITLE =
    Pattern.compile("Товар: ([^\\n]+)");
  private static final Pattern PRODUCT_QUESTION =
    Pattern.compile("Вопрос о товаре «([^»]+)»");
  /**
   * Colour palette as opaque ARGB values, shared by every view built below.
   */
  private static final int BACKGROUND = 0xFFF4F5F1;
  private static final int BORDER = 0xFFDBE0D8;
  private static final int TEXT = 0xFF16211C;
  private static final int MUTED = 0xFF58635C;
  private static final int GREEN = 0xFF18604D;
  private static final int OUTGOING = 0xFF116346;
  private static final int ON_OUTGOING = 0xFFE3F4EA;
  /** True while this activity is resumed. */
  static volatile boolean foreground;

  /**
   * Bound to the main looper so the refresh runnable, and the views it touches, always run on the
   * UI thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * A single thread, so logins, session checks, catalogue loads and picture downloads run one
   * after another in the order they were submitted.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Reschedules itself after each render; onResume removes any pending copy before posting, so
   * only one chain of refreshes runs at a time.
   */
  private final Runnable refresh = new Runnable() {
    public void run() {
      render();
      handler.postDelayed(this, 800);
    }
  };
  private Inbox inbox;
  private OwnerNotifications notifications;
  private LinearLayout root;
  private LinearLayout toolbar;
  private EditText composer;
  private ImageButton send;
  private Button orderLink;
  private TextView status;
  private ScrollView scroll;
  private LinearLayout rows;
  private Typeface font;
  /**
   * Search text and the unread-only switch; both are kept in the saved instance state and are part
   * of the inbox signature.
   */
  private String query = "";
  private boolean unreadOnly;
  /**
   * shopKey and threadId choose the open chat, screen is one of "inbox", "shops", "login" or
   * "chat", and rendered is the signature of what the rows currently show (empty means rebuild).
   */
  private String shopKey = "", threadId = "", screen = "", rendered = "";
  /** In-memory caches of product catalogues and pictures. */
  private final Map<String, JSONObject> catalogs = new ConcurrentHashMap<>();
  /**
   * Decoded pictures, keyed by the full URL built in loadPicture.
   */
  private final Map<String, Bitmap> pictures = new ConcurrentHashMap<>();
  /**
   * Loads in progress, stored as "catalog:<key>" or "photo:<address>", so one resource is never
   * fetched twice at the same time.
   */
  private final Set<String> loads = ConcurrentHashMap.newKeySet();
  /**
   * Set by renderChat and read by updateSend; false until the first chat render decides whether
   * replies are allowed.
   */
  private boolean chatWritable;
  /**
   * Created only by showInbox; renderInbox shows it only to owners, and only when a sound warning
   * exists.
   */
  private Button orderSound;

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    // Scheduled at startup, and again whenever points are added or removed.
    AccessRevocation.schedule(this);
    font = Typeface.createFromAsset(getAssets(), "inter.ttf");
    inbox = new Inbox(this);
    notifications = new OwnerNotifications(this);
    if (state != null) {
      shopKey = state.getString("shop", "");
      threadId = state.getString("thread", "");
      query = state.getString("query", "");
      unreadOnly = state.getBoolean("unreadOnly");
    }
    // Only a fresh start acts on the launching link, so a recreated activity (for example after
    // rotation) does not open the link again.
    if (state == null) openIntent(getIntent());
    // openIntent may already have chosen a screen; otherwise a remembered thread reopens its chat,
    // and anything else lands on the inbox.
    if (screen.isEmpty()) { if (threadId.isEmpty()) showInbox(); else showChat(); }
  }

  /**
   * The keys here must match the ones read in onCreate.
   */
  @Override protected void onSaveInstanceState(Bundle state) {
    state.putString("shop", shopKey);
    state.putString("thread", threadId);
    state.putString("query", query);
    state.putBoolean("unreadOnly", unreadOnly);
    super.onSaveInstanceState(state);
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Replaces the stored intent so getIntent() returns the newest link, then handles the link as
    // onCreate would.
    setIntent(intent);
    openIntent(intent);
    startSync();
  }

  /** Handles inta-owner://home, inta-owner://chat/{pointKey}/{thread} and inta-owner://order/{pointKey}/{order}. */
  private void openIntent(Intent intent) {
    Uri link = intent.getData();
    // Links with any other scheme, and intents without data, are ignored and the current screen
    // stays as it is.
    if (link == null || !"inta-owner".equals(link.getScheme())) return;
    if ("home".equals(link.getAuthority())) { showInbox(); return; }
    // Both chat and order links need exactly two path segments, the point key and then the thread
    // id or order number.
    if (link.getPathSegments().size() != 2) return;
    List<String> segments = link.getPathSegments();
    JSONObject shop = inbox.load(segments.get(0));
    // An unknown point, or one with no stored cookie, cannot be checked, so the user is sent to
    // the point list to sign in.
    if (shop == null || !shop.has("cookie")) { showShops(); return; }
    boolean chat = "chat".equals(link.getAuthority());
    // An order link must carry digits only, and a chat link only letters, digits and hyphens;
    // links with any other authority do nothing.
    if (!chat && (!"order".equals(link.getAuthority()) || !segments.get(1).matches("[0-9]+"))) return;
    if (chat && !segments.get(1).matches("[a-zA-Z0-9-]+")) return;
    // The point list stays on screen as a neutral place while the session is checked in the
    // background.
    showShops();
    worker.execute(() -> {
      try {
        // A chat link fetches that customer chat and an order link fetches the session, so both
        // prove the stored cookie still works before anything opens.
        LiveApi api = new LiveApi(shop.getString("origin"));
        api.request(shop, chat ? Inbox.threadPath(segments.get(1)) : "/api/v1/manage/session",
          null);
        runOnUiThread(() -> {
          JSONObject current = inbox.load(segments.get(0));
          // The point is loaded again and its cookie compared, so a result is dropped if the point
          // was disconnected or signed in again in the meantime, or if the activity is gone.
          if (isDestroyed() || current == null || !current.optString("cookie").equals(shop.optString("cookie"))) return;
          if (chat) { shopKey = segments.get(0); threadId = segments.get(1); showChat(); }
          else { showInbox(); openOrder(shop, segments.get(1)); }
        });
      } catch (Exception failure) {
        // A 401 that inbox.expired confirms clears that point's notifications; any error raised
        // while doing so is swallowed, so the toast below is still shown.
        try {
          if (failure instanceof LiveApi.HttpError http && http.status == 401
            && inbox.expired(shop)) notifications.clearPoint(segments.get(0));
        } catch (Exception ignored) { }
        runOnUiThread(() -> { if (!isDestroyed()) Toast.makeText(this,
          "Проверьте вход и связь с точкой", Toast.LENGTH_SHORT).show(); });
      }
    });
  }

  @Override protected void onResume() {
    super.onResume();
    // Set before any other step, so code reading `foreground` sees the activity as visible during
    // the syncing and push setup that follow.
    foreground = true;
    // Queued replies are handed to delivery on every resume, and activateChat reports the open
    // chat before sync starts.
    OutboxDelivery.schedulePending(this, inbox);
    activateChat();
    startSync();
    AndroidPush.start(this);
    // Removing the callback before posting it keeps a repeated onResume from starting a second
    // refresh loop.
    handler.removeCallbacks(refresh);
    handler.post(refresh);
  }

  @Override protected void onPause() {
    super.onPause();
    foreground = false;
    // Stops polling and clears the active chat, so the sync service no longer treats any thread as
    // visible.
    handler.removeCallbacks(refresh);
    SyncService.activeShop = "";
    SyncService.activeThread = "";
  }

  @Override protected void onDestroy() {
    handler.removeCallbacks(refresh);
    // Interrupts running jobs; callbacks they post later check isDestroyed before touching views.
    worker.shutdownNow();
    super.onDestroy();
  }

  @Override public void onBackPressed() {
    // Only the inbox closes the activity; every other screen goes back to it.
    if ("inbox".equals(screen)) super.onBackPressed();
    else showInbox();
  }

  /** Starts background sync when at least one point is connected. */
  private void startSync() {
    // With no points connected, no sync service is started.
    if (!inbox.shops().isEmpty()) startForegroundService(new Intent(this, SyncService.class));
  }

  /** Tells SyncService exactly which thread is on screen. */
  private void activateChat() {
    // On every screen other than a chat, both fields are cleared.
    SyncService.activeShop = "chat".equals(screen) ? shopKey : "";
    SyncService.activeThread = "chat".equals(screen) ? threadId : "";
  }

  /**
   * Builds the shared skeleton and replaces the whole content view: toolbar (child 0, holding the
   * heading and then the action button), status line (child 1), and the scroll area (last child).
   * showInbox and showChat insert views by these positions, so the order matters.
   */
  private void frame(String title, String action, Runnable actionClick) {
    // The new rows container is empty, so the next render must rebuild instead of matching the old
    // signature.
    rendered = "";
    root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setFocusableInTouchMode(true);
    root.setBackgroundColor(BACKGROUND);
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      // From API 30 on, the padding also covers the keyboard, so the scroll area shrinks above it;
      // older versions use the system window insets instead.
      if (Build.VERSION.SDK_INT >= 30) {
        Insets bars = insets.getInsets(
          WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
      } else {
        view.setPadding(insets.getSystemWindowInsetLeft(),
          insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(),
          insets.getSystemWindowInsetBottom());
      }
      return insets;
    });
    setContentView(root);

    toolbar = new LinearLayout(this);
    toolbar.setBackgroundColor(Color.WHITE);
    toolbar.setPadding(dp(16), dp(6), dp(8), dp(6));
    toolbar.setGravity(Gravity.CENTER_VERTICAL);
    TextView heading = label(title, 21, TEXT);
    heading.setTypeface(font, Typeface.BOLD);
    // Narrow screens with a font scale of 1.2 or more allow three heading lines; all other cases
    // allow two.
    heading.setMaxLines(compactToolbar() && getResources().getConfiguration().fontScale >= 1.2f ? 3 : 2);
    heading.setEllipsize(TextUtils.TruncateAt.END);
    // With zero width and weight 1, the heading takes whatever width the action button leaves.
    toolbar.addView(heading, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    toolbar.addView(button(action, actionClick));
    root.addView(toolbar);

    status = label("", 14, MUTED);
    status.setPadding(dp(16), dp(4), dp(16), dp(4));
    root.addView(status);
    scroll = new ScrollView(this);
    scroll.setFillViewport(false);
    rows = new LinearLayout(this);
    rows.setPadding(dp(12), dp(4), dp(12), dp(8));
    rows.setOrientation(LinearLayout.VERTICAL);
    scroll.addView(rows, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    // Zero height with weight 1 lets the scroll area fill the space between the header views and
    // any footer added later.
    root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
  }

  private void showInbox() {
    screen = "inbox";
    // Leaving a chat clears the selection, so activateChat then reports no active chat.
    shopKey = "";
    threadId = "";
    activateChat();
    frame("Переписки", "Точки", this::showShops);
    orderSound = button("", () -> startActivity(notifications.orderSoundSettings()));
    orderSound.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    LinearLayout.LayoutParams soundLayout = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    soundLayout.setMargins(dp(12), dp(4), dp(12), dp(4));
    // Index 2 puts the warning right below the status line; renderInbox decides whether it is
    // visible.
    root.addView(orderSound, 2, soundLayout);
    // The search and unread filters appear only when at least one point is connected.
    if (!inbox.shops().isEmpty()) {
      LinearLayout filters = new LinearLayout(this);
      filters.setGravity(Gravity.CENTER_VERTICAL);
      filters.setOrientation(compactToolbar() ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
      filters.setPadding(dp(12), dp(4), dp(12), dp(4));
      final EditText search = input("Заказ или точка", false);
      search.setTextSize(14);
      search.setMinHeight(dp(48));
      search.setPadding(dp(12), 0, dp(12), 0);
      search.setBackground(surface(Color.WHITE, BORDER, 8));
      search.setText(query);
      search.addTextChangedListener(new android.text.TextWatcher() {
        public void beforeTextChanged(CharSequence text, int start, int count, int after) { }
        public void onTextChanged(CharSequence text, int start, int before, int count) {
          // Each keystroke updates the query and rebuilds at once; the filter is part of the
          // signature, so the early exit does not block the change.
          query = text.toString();
          scroll.scrollTo(0, 0);
          renderInbox();
        }
        public void afterTextChanged(android.text.Editable text) { }
      });
      CheckBox unread = new CheckBox(this);
      unread.setText("Непрочитанные");
      unread.setTextSize(14);
      unread.setTypeface(font);
      unread.setTextColor(TEXT);
      unread.setMinHeight(dp(48));
      unread.setButtonTintList(ColorStateList.valueOf(GREEN));
      unread.setChecked(unreadOnly);
      unread.setOnCheckedChangeListener((view, checked) -> {
        unreadOnly = checked;
        scroll.scrollTo(0, 0);
        renderInbox();
      });
      filters.addView(search, compactToolbar() ? new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        : new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
      filters.addView(unread);
      // Inserted before the last child, so the filters sit just above the scroll area.
      root.addView(filters, root.getChildCount() - 1);
    }
    // The root is focusable in touch mode and takes focus here, so the search field does not grab
    // focus and open the keyboard.
    root.requestFocus();
    render();
  }

  private void showShops() {
    screen = "shops";
    // threadId is cleared but shopKey is kept; showInbox or a new chat selection resets it.
    threadId = "";
    activateChat();
    frame("Точки", "К чатам", this::showInbox);
    for (final JSONObject shop : inbox.shops()) {
      String name = shop.optString("name");
      LinearLayout row = new LinearLayout(this);
      row.setGravity(Gravity.CENTER_VERTICAL);
      row.addView(label(name, 18, TEXT), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
      row.addView(button("Войти", () -> loginForm(shop)));
      row.addView(button("Отключить", () -> new AlertDialog.Builder(this)
        .setMessage("Отключить «" + name + "» и удалить её данные с телефона?")
        .setNegativeButton("Отмена", null)
        .setPositiveButton("Отключить", (dialog, which) -> {
          disconnectPoint(shop);
          // Once the last point is disconnected, background sync is stopped.
          if (inbox.shops().isEmpty()) stopService(new Intent(this, SyncService.class));
          showShops();
        }).show()));
      rows.addView(row);
    }
    if (!inbox.shops().isEmpty()) rows.addView(button("Выйти из приложения", () ->
      new AlertDialog.Builder(this)
        .setMessage("Выйти из всех подключённых точек на этом телефоне?")
        .setNegativeButton("Отмена", null)
        .setPositiveButton("Выйти", (dialog, which) -> {
          // Disconnects every point in turn, then stops sync unconditionally.
          for (JSONObject point : inbox.shops()) disconnectPoint(point);
          stopService(new Intent(this, SyncService.class));
          showShops();
        }).show()));
    rows.addView(button("Войти по телефону", () -> loginForm(null)));
    rows.addView(button("Настройки уведомлений", () -> startActivity(
      new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()))));
  }

  private void disconnectPoint(JSONObject shop) {
    // Removes the stored point, cancels its unique WorkManager job "outbox:<key>", clears its
    // notifications, and reschedules revocation to match the remaining points.
    String point = shop.optString("key");
    AndroidPush.disconnect(this, shop);
    inbox.remove(point);
    androidx.work.WorkManager.getInstance(this).cancelUniqueWork("outbox:" + point);
    new OwnerNotifications(this).clearPoint(point);
    AccessRevocation.schedule(this);
  }

  /**
   * With a null `known`, signs in to every point the account can reach; otherwise only to the
   * point whose id matches known's "id".
   */
  private void loginForm(JSONObject known) {
    screen = "login";
    frame("Вход", "Назад", this::showShops);
    TextView note = label("Телефон и пароль от кабинета", 14, MUTED);
    note.setPadding(dp(4), dp(4), dp(4), dp(8));
    rows.addView(note);
    final EditText origin = input("Адрес сервера", false);
    origin.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
    // An existing point pre-fills its origin; debug builds pre-fill a sample address, and release
    // builds leave the field empty.
    origin.setText(known != null ? known.optString("origin") : BuildConfig.DEBUG ? "https://server.example" : "");
    final EditText phone = input("Телефон", false);
    phone.setInputType(InputType.TYPE_CLASS_PHONE);
    final EditText password = input("Пароль", true);
    rows.addView(origin);
    rows.addView(phone);
    rows.addView(password);
    // The button starts with an empty action so the real listener, set next, can refer to
    // `connect` itself and disable it.
    final Button connect = button("Войти", () -> { });
    connect.setOnClickListener(click -> {
      final String server = origin.getText().toString();
      final String login = phone.getText().toString().trim();
      final String secret = password.getText().toString();
      if (login.isEmpty() || secret.isEmpty()) { status.setText("Укажите телефон и пароль"); return; }
      // Disabled to stop a second submit while the request runs; only the failure path turns it
      // back on.
      connect.setEnabled(false);
      worker.execute(() -> {
        try {
          LiveApi api = new LiveApi(server);
          JSONObject account = api.find(login, secret);
          String role = account.optString("role");
          // Accounts with any other role get a 403 whose message is shown directly in the status
          // line.
          if (!"owner".equals(role) && !"worker".equals(role)) {
            throw new LiveApi.HttpError(403,
              "В приложении работают владелец и сотрудник. Войдите на сайте");
          }
          // Looks for the first stored point on the same server (trailing slash removed) that has
          // accessCsrf and no problem; owner logins receive it as `existing`.
          JSONObject existing = null;
          for (JSONObject shop : inbox.shops()) {
            if (server.replaceFirst("/$", "").equals(shop.optString("origin")) &&
                shop.has("accessCsrf") && shop.optString("problem").isEmpty()) {
              existing = shop;
              break;
            }
          }
          // Staff accounts read their points from "workerShops" and owners from "shops"; a missing
          // array counts as no points.
          JSONArray accessible = account.optJSONArray("worker".equals(role) ? "workerShops" : "shops");
          String selectedKey = known == null ? "" : known.optString("id");
          int added = 0;
          for (int i = 0, total = accessible == null ? 0 : accessible.length(); i < total; i++) {
            JSONObject shop = accessible.optJSONObject(i);
            String key = shop == null ? "" : shop.optString("id");
            // Skips entries without an id and, when `known` is set, every id except known's "id".
            if (key.isEmpty() || !selectedKey.isEmpty() && !selectedKey.equals(key)) continue;
            JSONObject session;
            if ("worker".equals(role)) session = api.staffLogin(key, login, secret);
            else {
              session = api.login(key, secret, existing);
              // With no matching stored point, the first owner session becomes `existing` for the
              // remaining points in this loop.
              if (existing == null) existing = session;
            }
            inbox.connect(session);
            added++;
          }
          // No point stored means sign-in failed, even when the account itself was found.
          if (added == 0) throw new LiveApi.HttpError(403, "Для этого номера нет доступных точек");
          AccessRevocation.schedule(this);
          OutboxDelivery.schedulePending(this, inbox);
          runOnUiThread(() -> {
            // Sessions are already saved; if the user has left the form, the screen is simply left
            // as it is.
            if (isDestroyed() || !connect.isShown()) return;
            getSystemService(InputMethodManager.class).hideSoftInputFromWindow(
              password.getWindowToken(), 0);
            showInbox();
            startSync();
            AndroidPush.start(this);
            // On API 33 and later, notification permission is requested when it is not granted.
            if (Build.VERSION.SDK_INT >= 33 &&
              checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
              requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, 1);
          });
        } catch (Exception error) {
          runOnUiThread(() -> {
            if (!isDestroyed() && connect.isShown()) {
              connect.setEnabled(true);
              // HttpError shows the server's message, IllegalArgumentException asks the user to
              // check the server address, and any other error is reported as no connection.
              status.setText(error instanceof LiveApi.HttpError ? error.getMessage() :
                error instanceof IllegalArgumentException ? "Проверьте адрес сервера" :
                "Нет связи с сервером");
            }
          });
        }
      });
    });
    rows.addView(connect);
  }

  private void showChat() {
    JSONObject shop = inbox.load(shopKey);
    // Without a stored cookie the chat cannot be shown, so the inbox opens instead.
    if (shop == null || !shop.has("cookie")) { showInbox(); return; }
    screen = "chat";
    chatWritable = false;
    activateChat();
    JSONObject conversation = shop.optJSONObject("threads") == null ? null :
      shop.optJSONObject("threads").optJSONObject(threadId);
    // A null or missing orderId both count as no linked order.
    String linkedOrder = conversation == null || conversation.isNull("orderId") ? "" :
      conversation.optString("orderId");
    // The buyer label is added to the title only when no order is linked; a linked order is shown
    // by the order button instead.
    frame(shop.optString("name") + (linkedOrder.isEmpty() ? " · " + threadLabel(conversation) : ""),
      "К чатам", this::showInbox);
    if (compactToolbar()) {
      // Child 1 is the action button that frame added after the heading; on narrow screens it
      // shows an arrow, and its content description keeps the spoken label.
      Button back = (Button) toolbar.getChildAt(1);
      back.setText("←");
      back.setContentDescription("К чатам");
    }
    orderLink = button("", () -> { });
    orderLink.setPadding(dp(10), 0, dp(10), 0);
    orderLink.setVisibility(View.GONE);
    LinearLayout.LayoutParams orderLayout = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
    orderLayout.setMarginEnd(dp(6));
    // Index 1 places the order button between the heading and the back button; renderChat sets its
    // text, visibility and click action.
    toolbar.addView(orderLink, 1, orderLayout);

    LinearLayout footer = new LinearLayout(this);
    footer.setGravity(Gravity.BOTTOM);
    footer.setBackgroundColor(Color.WHITE);
    footer.setPadding(dp(12), dp(8), dp(12), dp(8));
    composer = input("Сообщение", false);
    composer.setSingleLine(false);
    composer.setMaxLines(4);
    composer.setMinHeight(dp(48));
    composer.setGravity(Gravity.CENTER_VERTICAL);
    composer.setPadding(dp(12), dp(8), dp(12), dp(8));
    composer.setBackground(surface(Color.WHITE, BORDER, 8));
    composer.setFilters(new InputFilter[] {
      new InputFilter.LengthFilter(4000)
    });
    // Restores this thread's saved draft; setting the text here fires no watcher, because the
    // watcher is added afterwards.
    composer.setText(shop.optJSONObject("drafts").optString(threadId));
    // Copied into finals so the draft and send actions keep writing to this thread, even after the
    // fields change on another screen.
    final String key = shopKey;
    final String cookie = shop.optString("cookie");
    final String thread = threadId;
    composer.addTextChangedListener(new android.text.TextWatcher() {
      public void beforeTextChanged(CharSequence text, int start, int count, int after) { }
      public void onTextChanged(CharSequence text, int start, int before, int count) {
        try {
          // Every edit saves the draft under this point's cookie and then refreshes the send
          // button.
          inbox.draft(key, cookie, thread, text.toString());
          updateSend(text);
        } catch (Exception ignored) {
          status.setText("Не удалось сохранить черновик");
        }
      }
      public void afterTextChanged(android.text.Editable text) { }
    });
    send = new ImageButton(this);
    send.setImageResource(R.drawable.ic_send);
    send.setContentDescription("Отправить");
    send.setBackground(touchSurface(GREEN, GREEN, 8));
    send.setOnClickListener(click -> {
      String text = composer.getText().toString().trim();
      if (text.isEmpty()) return;
      try {
        // The reply is queued locally before delivery is scheduled; clearing the composer then
        // saves an empty draft through the watcher, and render shows the queued entry.
        inbox.enqueue(key, cookie, thread, text);
        OutboxDelivery.schedule(this, key);
        composer.setText("");
        render();
      } catch (Exception ignored) { status.setText("Не удалось сохранить ответ"); }
    });
    footer.addView(composer, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    LinearLayout.LayoutParams sendLayout = new LinearLayout.LayoutParams(dp(48), dp(48));
    sendLayout.leftMargin = dp(8);
    footer.addView(send, sendLayout);
    root.addView(footer);
    // When the viewport shrinks (e.g. the keyboard opens) and the reader was at
    // the newest message, keep the newest message visible.
    scroll.addOnLayoutChangeListener((view, left, top, right, bottom,
        oldLeft, oldTop, oldRight, oldBottom) -> {
        int oldHeight = oldBottom - oldTop;
        // Only a shrinking viewport matters; a first layout (old height 0) and any growth are
        // ignored.
        if (oldHeight <= 0 || bottom - top >= oldHeight) return;
        // Counts as "at the newest message" when within 8dp of the end: old height 1000, scrollY
        // 1500 and rows 2505 give 2500 ≥ 2497, so it scrolls to the end.
        if (view.getScrollY() + oldHeight >= rows.getHeight() - dp(8))
          view.scrollTo(0, rows.getHeight());
      });
    render();
  }

  /**
   * The shops and login screens have no periodic content, so for them this does nothing.
   */
  private void render() {
    if ("inbox".equals(screen)) renderInbox();
    if ("chat".equals(screen)) renderChat();
  }

  private void renderInbox() {
    List<JSONObject> shops = inbox.shops();
    List<ThreadRow> ordered = new ArrayList<>();
    boolean owner = false;
    // The sound warning is for owners: it appears only when at least one point has a role other
    // than "worker".
    for (JSONObject shop : shops) if (!"worker".equals(shop.optString("role"))) owner = true;
    // Lower-cased, with "№" turned into a space, so "№42" becomes "42" and matches the " заказ 42"
    // part of the search text.
    String filter = query.toLowerCase(Locale.ROOT).replace('№', ' ').trim();
    // Includes today's date, so at midnight the inbox rebuilds and preview times switch from a
    // clock time to a date.
    StringBuilder signature = new StringBuilder().append("shops:").append(shops.size()).append('|')
      .append(filter).append(unreadOnly).append('|').append(DAY.format(Instant.now()));
    List<JSONObject> failures = new ArrayList<>();
    for (JSONObject shop : shops) {
      if (!shop.optString("problem").isEmpty()) failures.add(shop);
      JSONObject threads = shop.optJSONObject("threads");
      Iterator<String> values = threads.keys();
      while (values.hasNext()) {
        JSONObject thread = threads.optJSONObject(values.next());
        String haystack = (shop.optString("name") + " " + shop.optString("id") +
          " заказ " + thread.optString("orderId")).toLowerCase(Locale.ROOT);
        boolean matches = true;
        // Every word of the filter must appear in the search text; an empty filter splits into one
        // empty word, which matches every thread.
        for (String part : filter.split("\\s+")) if (!haystack.contains(part)) {
          matches = false;
          break;
        }
        if (matches && (!unreadOnly || thread.optInt("unread") > 0))
          ordered.add(new ThreadRow(shop, thread));
      }
    }
    // Compares updatedAt as text, in descending order.
    ordered.sort(Comparator.comparing((ThreadRow item) -> item.thread.optString("updatedAt")).reversed());
    String warning = shops.isEmpty() ? "" : notifications.orderSoundProblem();
    orderSound.setVisibility(!warning.isEmpty() && owner ? View.VISIBLE : View.GONE);
    // The text is set even while the button is hidden, so it is ready when the warning becomes
    // visible.
    orderSound.setText(warning + " · Настройки");
    status.setVisibility(View.GONE);
    // Point problems and every listed thread's key, name, id, updatedAt, unread count and last
    // message JSON form the signature, so any change there triggers a rebuild.
    for (JSONObject failure : failures) signature.append('|').append(failure.optString("key"))
      .append(failure.optString("problem"));
    for (ThreadRow row : ordered) {
      JSONObject last = lastMessage(row.thread);
      signature.append('|').append(row.shop.optString("key")).append(row.shop.optString("name"))
        .append(row.thread.optString("id")).append(row.thread.optString("updatedAt")).append(':')
        .append(row.thread.optInt("unread")).append(last);
    }
    if (signature.toString().equals(rendered)) return;
    rendered = signature.toString();
    rows.removeAllViews();
    if (shops.isEmpty()) {
      TextView note = label("Войдите по телефону и паролю от кабинета", 14, MUTED);
      note.setPadding(dp(4), dp(4), dp(4), dp(8));
      rows.addView(note);
      rows.addView(button("Войти по телефону", () -> loginForm(null)));
    }
    for (JSONObject shop : failures) {
      String problem = shop.optString("problem");
      String title = shop.optString("name") + " · " + problem;
      // Only the "sign in again" problem becomes a button that reopens the login form for that
      // point; other problems are plain labels.
      if ("Войдите в точку снова".equals(problem)) rows.addView(button(title, () -> loginForm(shop)));
      else rows.addView(label(title, 14, MUTED));
    }
    // Says "no chats yet" when no filters are set, and "no chats found" when a filter hid every
    // thread.
    if (!shops.isEmpty() && ordered.isEmpty()) rows.addView(label(
      filter.isEmpty() && !unreadOnly ? "Переписок пока нет" : "Переписки не найдены",
      16, MUTED));
    for (ThreadRow item : ordered) {
      final JSONObject thread = item.thread;
      String linkedOrder = thread.isNull("orderId") ? "" : thread.optString("orderId");
      String heading = item.shop.optString("name") +
        (linkedOrder.isEmpty() ? " · " + threadLabel(thread) : " · Заказ №" + linkedOrder);
      final Button row = button(heading, () -> { shopKey = item.shop.optString("key");
        threadId = thread.optString("id"); showChat(); });
      JSONObject last = lastMessage(thread);
      int unread = thread.optInt("unread");
      String preview = last == null ? "" : last.optString("text").trim().replaceAll("\\s+", " ");
      if (last != null) {
        List<String[]> products = productLinks(last.optString("text"));
        // A product link shows its title in the preview instead of the raw URL, falling back to
        // "Товар" when the message carries no title.
        if (!products.isEmpty()) preview = products.get(0)[1].isEmpty() ?
          "Товар" : products.get(0)[1];
      }
      // A blank last message that has a live photo (photoUntil still in the future) is previewed
      // as a photo on the website.
      if (preview.isEmpty() && last != null && last.optLong("photoUntil") > System.currentTimeMillis())
        preview = "Фото на сайте";
      String lastTime = last == null ? "" : previewTime(last.optString("createdAt"));
      String details = (unread > 0 ? "Новых " + unread + (preview.isEmpty() ? "" : " · ") : "") + preview;
      SpannableString title = new SpannableString(heading +
        (details.isEmpty() && lastTime.isEmpty() ? "" : "\n" + details +
          (lastTime.isEmpty() ? "" : (details.isEmpty() ? "" : " · ") + lastTime)));
      // The heading is bold and the second line is muted; the muted span is skipped when there is
      // no second line.
      title.setSpan(new StyleSpan(Typeface.BOLD), 0, heading.length(), 0);
      if (title.length() > heading.length())
        title.setSpan(new ForegroundColorSpan(MUTED), heading.length(), title.length(), 0);
      row.setText(title);
      row.setContentDescription(title.toString());
      row.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
      row.setMaxLines(2);
      row.setEllipsize(TextUtils.TruncateAt.END);
      LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
      layout.bottomMargin = dp(6);
      rows.addView(row, layout);
    }
  }

  private void renderChat() {
    JSONObject shop = inbox.load(shopKey);
    if (shop == null || !shop.has("cookie")) { showInbox(); return; }
    // The thread can be null when the store no longer has it; then only its queued replies are
    // drawn.
    JSONObject thread = shop.optJSONObject("threads").optJSONObject(threadId);
    List<JSONObject> queue = new ArrayList<>();
    for (JSONObject item : Inbox.objects(shop.optJSONArray("outbox")))
      if (threadId.equals(item.optString("thread"))) queue.add(item);
    String problem = shop.optString("problem");
    // A write ban is shown only when the point has no other problem to report.
    if (problem.isEmpty() && thread != null && !thread.optBoolean("canWrite"))
      problem = "Переписка доступна только для чтения";
    status.setText(problem);
    status.setVisibility(problem.isEmpty() ? View.GONE : View.VISIBLE);
    // Replies are allowed while other point problems are shown, but not when the point needs a new
    // sign-in.
    chatWritable = thread != null && thread.optBoolean("canWrite") &&
      !problem.equals("Войдите в точку снова");
    // The send button is updated on every tick, even when the content below is unchanged.
    updateSend(composer.getText());
    // The JSON text of the thread plus the queued items; any new message, status or queue change
    // gives a new signature.
    String signature = thread + "" + queue;
    if (signature.equals(rendered)) return;
    int oldPosition = scroll.getScrollY();
    // The first render after frame, or a reader already at the bottom, follows new content;
    // otherwise the previous offset is restored.
    boolean wasAtEnd = rendered.isEmpty() || !scroll.canScrollVertically(1);
    rendered = signature;
    rows.removeAllViews();
    String order = thread == null || thread.isNull("orderId") ? "" : thread.optString("orderId");
    orderLink.setVisibility(order.isEmpty() ? View.GONE : View.VISIBLE);
    if (thread != null) {
      // Narrow screens drop the word "Заказ" and keep the number and arrow.
      orderLink.setText((compactToolbar() ? "№" : "Заказ №") + order + " ↗");
      orderLink.setContentDescription("Заказ №" + order + " на сайте");
      orderLink.setOnClickListener(click -> openOrder(shop, order));
      String lastDay = "";
      for (JSONObject message : Inbox.objects(thread.optJSONArray("messages"))) {
        String text = message.optString("text");
        boolean photo = message.optLong("photoUntil") > System.currentTimeMillis();
        // Skips messages that have neither text nor a live photo.
        if (text.trim().isEmpty() && !photo) continue;
        String createdAt = message.optString("createdAt");
        String createdDay = formatted(DAY, createdAt);
        // An unparsable createdAt formats as empty and adds no separator; each new day adds one
        // centred separator.
        if (!createdDay.isEmpty() && !createdDay.equals(lastDay)) {
          TextView day = label(createdDay, 12, MUTED);
          day.setGravity(Gravity.CENTER);
          day.setPadding(0, dp(6), 0, dp(6));
          rows.addView(day);
          lastDay = createdDay;
        }
        // Messages with side "shop" are own replies: they sit on the right, use the dark bubble
        // and say "Отправлено".
        boolean own = "shop".equals(message.optString("side"));
        String messageTime = clock(createdAt);
        String meta = own ? (messageTime.isEmpty() ? "" : messageTime + " · ") +
          "Отправлено" : messageTime;
        if (!text.trim().isEmpty()) {
          List<String[]> products = productLinks(text);
          // A message with product links is shown only as product cards, one per link, and its raw
          // text is hidden.
          if (products.isEmpty()) addMessage(text, meta, own);
          else for (String[] product : products) addProduct(shop, product[0], product[1], meta, own);
        }
        if (photo) {
          Button attachment = button("Фото в чате на сайте ↗", () ->
            openWebsite(new LiveApi(shop.optString("origin")).chatUrl(threadId)));
          LinearLayout.LayoutParams attachmentLayout = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
          attachmentLayout.gravity = own ? Gravity.END : Gravity.START;
          rows.addView(attachment, attachmentLayout);
        }
      }
    }
    for (JSONObject item : queue) {
      String failure = item.optString("error");
      addMessage(item.optString("text"), failure.isEmpty() ?
        "В очереди" : "Не отправлено · " + failure, true);
      // The retry button appears whenever the item has an "error" key; with an empty error the
      // label still says "В очереди".
      if (item.has("error")) rows.addView(button("Повторить отправку", () -> {
        try {
          inbox.retry(shopKey, item.optString("requestId"));
          OutboxDelivery.schedule(this, shopKey);
          render();
        } catch (Exception ignored) {
          status.setText("Не удалось повторить отправку");
        }
      }));
    }
    ScrollView history = scroll;
    // Posted so the scroll runs after the rebuilt rows have been measured.
    history.post(() -> history.scrollTo(0,
      wasAtEnd ? history.getChildAt(0).getHeight() : oldPosition));
  }

  /** The send control should be visibly inert while its meaning is invalid. */
  private void updateSend(CharSequence text) {
    // Active only when the chat is writable and the text has something other than whitespace;
    // otherwise the button is disabled and dimmed.
    boolean active = chatWritable && !text.toString().trim().isEmpty();
    send.setEnabled(active);
    send.setAlpha(active ? 1 : 0.55f);
  }

  private static JSONObject lastMessage(JSONObject thread) {
    JSONArray messages = thread.optJSONArray("messages");
    // Returns null when there is no messages array; an empty array gives index -1, for which
    // optJSONObject also returns null.
    return messages == null ? null : messages.optJSONObject(messages.length() - 1);
  }

  private static String clock(String value) {
    return formatted(CLOCK, value);
  }

  private static String previewTime(String value) {
    String day = formatted(DAY, value);
    // Today's messages show only "HH:mm"; older ones show "dd.MM.yyyy", both computed in the
    // Moscow zone.
    return day.equals(DAY.format(Instant.now())) ? clock(value) : day;
  }

  private static String formatted(DateTimeFormatter formatter, String value) {
    // Expects an ISO-8601 instant; a parse failure gives an empty string, which callers treat as
    // "no time".
    try { return formatter.format(Instant.parse(value)); }
    catch (DateTimeParseException ignored) { return ""; }
  }

  /** Returns product ids and card titles from supported product message links. */
  private static List<String[]> productLinks(String message) {
    List<String[]> products = new ArrayList<>();
    Matcher link = PRODUCT_LINK.matcher(message);
    // Each link found adds one pair {id, title}.
    while (link.find()) {
      String title = "";
      // The title search starts from the beginning of the message each time, so all links in one
      // message share the same title.
      Matcher matcher = PRODUCT_TITLE.matcher(message);
      if (matcher.find()) title = matcher.group(1).trim();
      else {
        matcher = PRODUCT_QUESTION.matcher(message);
        if (matcher.find()) title = matcher.group(1).trim();
      }
      products.add(new String[] { link.group(1), title });
    }
    return products;
  }

  /** Returns the cached catalogue keyed by item id, or starts loading it and returns null. */
  private JSONObject catalog(JSONObject shop) {
    String key = shop.optString("key");
    JSONObject products = catalogs.get(key);
    if (products != null) return products;
    // An empty key, or a load already running, returns null without starting another fetch.
    if (key.isEmpty() || !loads.add("catalog:" + key)) return null;
    worker.execute(() -> {
      JSONObject loaded = new JSONObject();
      boolean accepted = false;
      try {
        JSONArray items = new LiveApi(shop.optString("origin")).catalog(shop).optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
          JSONObject product = items.optJSONObject(i);
          if (product != null) loaded.put(product.optString("id"), product);
        }
        accepted = true;
      } catch (Exception ignored) { }
      // Only a successful fetch is cached; after a failure nothing is stored, so a later render
      // tries again.
      if (accepted) catalogs.put(key, loaded);
      loads.remove("catalog:" + key);
      if (!accepted) return;
      runOnUiThread(() -> {
        if (!"chat".equals(screen)) return;
        // The chat signature does not include the catalogue, so it is cleared to force a rebuild
        // with product names and photos.
        rendered = "";
        render();
      });
    });
    return null;
  }

  private void addProduct(
      JSONObject shop, String product, String messageTitle, String detail, boolean own) {
    JSONObject loaded = null;
    JSONObject products = catalog(shop);
    if (products != null) loaded = products.optJSONObject(product);
    // The catalogue name wins when present; otherwise the title from the message is used, and a
    // blank result becomes "Товар".
    String title = loaded == null ? messageTitle : loaded.optString("name", messageTitle);
    if (title.trim().isEmpty()) title = "Товар";
    LinearLayout card = new LinearLayout(this);
    card.setOrientation(LinearLayout.HORIZONTAL);
    card.setGravity(Gravity.CENTER_VERTICAL);
    card.setPadding(dp(10), dp(8), dp(12), dp(8));
    card.setBackground(surface(own ? OUTGOING : Color.WHITE, own ? OUTGOING : BORDER, 12));
    ImageView photo = new ImageView(this);
    photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
    photo.setBackground(surface(Color.WHITE, BORDER, 8));
    card.addView(photo, new LinearLayout.LayoutParams(dp(64), dp(64)));
    LinearLayout body = new LinearLayout(this);
    body.setOrientation(LinearLayout.VERTICAL);
    body.setPadding(dp(10), 0, 0, 0);
    TextView name = label(title, 15, own ? Color.WHITE : TEXT);
    // Caps the name at 560dp or 60% of the screen width, whichever is smaller.
    name.setMaxWidth(Math.min(dp(560), Math.round(getResources().getDisplayMetrics().widthPixels * 0.60f)));
    body.addView(name, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
    if (!detail.isEmpty()) body.addView(label(detail, 12, own ? ON_OUTGOING : MUTED));
    card.addView(body, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
    // Tapping the card opens the product page built from the point's origin, its id and the
    // product id.
    card.setOnClickListener(click -> openWebsite(new LiveApi(
      shop.optString("origin")).productUrl(shop.optString("id"), product)));
    JSONArray photos = loaded == null ? null : loaded.optJSONArray("photos");
    String path = photos == null ? "" : photos.optString(0);
    // Only the first catalogue photo is loaded, and only once the catalogue entry is known.
    if (!path.isEmpty()) loadPicture(shop.optString("origin"), path, photo);
    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
    layout.gravity = own ? Gravity.END : Gravity.START;
    layout.bottomMargin = dp(7);
    rows.addView(card, layout);
  }

  private void loadPicture(String origin, String path, ImageView view) {
    // Relative paths are joined to the point's origin; absolute http(s) URLs are used as they are.
    String address = path.startsWith("http://") || path.startsWith("https://") ?
      path : origin + path;
    Bitmap cached = pictures.get(address);
    if (cached != null) { view.setImageBitmap(cached); return; }
    // While the same address is loading, this view gets nothing now; the rebuild after that load
    // fills it from the cache.
    if (!loads.add("photo:" + address)) return;
    worker.execute(() -> {
      Bitmap image = null;
      try {
        HttpURLConnection connection = (HttpURLConnection)
          URI.create(address).toURL().openConnection();
        // Caps waiting at 4 s to connect and 5 s between reads, so a slow host does not hold up
        // the single worker for long.
        connection.setConnectTimeout(4_000);
        connection.setReadTimeout(5_000);
        try (InputStream input = connection.getInputStream()) {
          // decodeStream returns null for data it cannot decode, and then nothing is cached.
          image = BitmapFactory.decodeStream(input);
        } finally {
          connection.disconnect();
        }
      } catch (Exception ignored) { }
      if (image != null) pictures.put(address, image);
      loads.remove("photo:" + address);
      Bitmap loaded = image;
      if (loaded == null) return;
      runOnUiThread(() -> {
        view.setImageBitmap(loaded);
        // The chat is rebuilt so every card with this address takes the picture from the cache.
        if ("chat".equals(screen)) { rendered = ""; render(); }
      });
    });
  }

  /** Returns the buyer label, or a short reference taken from the thread id. */
  private static String threadLabel(JSONObject thread) {
    // A null thread, an empty label, or the generic "Покупатель" all fall through to a reference
    // taken from the id.
    String label = thread == null ? "" : thread.optString("buyerLabel");
    if (!label.isEmpty() && !"Покупатель".equals(label)) return label;
    String sealedId = thread == null ? "" : thread.optString("id");
    // Keeps the text after the last hyphen, trimmed to its last six characters: "ab-cd-1234567890"
    // gives "Покупатель · 567890".
    String reference = sealedId.contains("-") ?
      sealedId.substring(sealedId.lastIndexOf('-') + 1) : sealedId;
    if (reference.length() > 6) reference = reference.substring(reference.length() - 6);
    return reference.isEmpty() ? "Покупатель" : "Покупатель · " + reference;
  }

  private void addMessage(String text, String detail, boolean own) {
    LinearLayout bubble = new LinearLayout(this);
    bubble.setOrientation(LinearLayout.VERTICAL);
    bubble.setPadding(dp(12), dp(8), dp(12), dp(8));
    bubble.setBackground(surface(own ? OUTGOING : Color.WHITE, own ? OUTGOING : BORDER, 12));
    TextView body = label(text, 16, own ? Color.WHITE : TEXT);
    body.setTextIsSelectable(true);
    // The bubble may be at most 620dp or 78% of the screen width; 24dp is taken off for its
    // horizontal padding.
    int maximum = Math.min(dp(620), Math.round(getResources().getDisplayMetrics().widthPixels * 0.78f));
    body.setMaxWidth(maximum - dp(24));
    bubble.addView(body, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
    if (!detail.isEmpty()) {
      TextView suffix = label(detail, 12, own ? ON_OUTGOING : MUTED);
      LinearLayout.LayoutParams suffixLayout = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
      suffixLayout.gravity = Gravity.END;
      bubble.addView(suffix, suffixLayout);
    }
    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
    layout.gravity = own ? Gravity.END : Gravity.START;
    layout.bottomMargin = dp(7);
    rows.addView(bubble, layout);
  }

  /**
   * Opens the order page on the site, built from the point's origin, its id and the order number.
   */
  private void openOrder(JSONObject shop, String orderNumber) {
    openWebsite(new LiveApi(shop.optString("origin"))
      .orderUrl(shop.optString("id"), orderNumber));
  }

  /** Opens a link in the browser. */
  private void openWebsite(String link) {
    // When no app can open the link, the status line is shown with a hint to install a browser.
    try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link))); }
    catch (ActivityNotFoundException ignored) {
      status.setVisibility(View.VISIBLE);
      status.setText("Установите браузер, чтобы открыть сайт");
    }
  }

  private TextView label(String text, int sizeSp, int color) {
    TextView view = new TextView(this);
    view.setText(text);
    view.setTextSize(sizeSp);
    view.setTextColor(color);
    view.setTypeface(font);
    return view;
  }

  private Button button(String text, Runnable onClick) {
    Button control = new Button(this);
    control.setText(text);
    control.setAllCaps(false);
    control.setTypeface(font);
    control.setTextColor(TEXT);
    // Both the TextView and the View minimum sizes are set, to keep a 48dp touch target.
    control.setMinWidth(dp(48));
    control.setMinimumWidth(dp(48));
    control.setMinHeight(dp(48));
    control.setMinimumHeight(dp(48));
    control.setPadding(dp(12), dp(6), dp(12), dp(6));
    control.setBackground(touchSurface(Color.WHITE, BORDER, 8));
    // Removes the default press elevation animation, so the flat ripple background is the only
    // touch feedback.
    control.setStateListAnimator(null);
    control.setOnClickListener(click -> onClick.run());
    return control;
  }

  private EditText input(String hint, boolean passwordField) {
    EditText field = new EditText(this);
    field.setHint(hint);
    field.setSingleLine(true);
    field.setTextColor(TEXT);
    field.setHintTextColor(MUTED);
    field.setTypeface(font);
    // Only password fields change input type; other fields stay single-line text until their
    // caller changes them.
    if (passwordField) field.setInputType(
      InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    return field;
  }

  private int dp(int value) {
    // Rounds to whole pixels; at density 2.75, dp(16) gives 44.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  private boolean compactToolbar() {
    // Screens narrower than 340dp get the compact toolbar, stacked filters and shorter labels.
    return getResources().getConfiguration().screenWidthDp < 340;
  }

  private GradientDrawable surface(int fill, int stroke, int radiusDp) {
    GradientDrawable shape = new GradientDrawable();
    shape.setColor(fill);
    // A 1dp outline in the stroke colour, with corners rounded to the given dp radius.
    shape.setStroke(dp(1), stroke);
    shape.setCornerRadius(dp(radiusDp));
    return shape;
  }

  private RippleDrawable touchSurface(int fill, int stroke, int radiusDp) {
    // Wraps surface in a translucent green ripple shown on touch.
    return new RippleDrawable(
      ColorStateList.valueOf(0x3018604D), surface(fill, stroke, radiusDp), null);
  }

  /**
   * Pairs a thread with the point it belongs to, so sorting and row clicks keep the point key.
   */
  private record ThreadRow(JSONObject shop, JSONObject thread) { }
}
