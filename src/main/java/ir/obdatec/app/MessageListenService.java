/*
 * Runs as a foreground service that holds one socket.io connection and turns two server events
 * into local notifications while MainActivity reports the app is not in the foreground. The
 * connection is authenticated with the stored companion token and a fresh PopSigner proof. start
 * and onStartCommand bring the service into the foreground, then connectSocket opens the socket.
 * Every disconnect or connect error goes through scheduleReconnect, which retries on the main
 * thread until onDestroy clears the running flag. Direct-message titles come from a friend-name
 * cache that a background thread fills from the REST friends endpoint.
 */
package ir.obdatec.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Foreground service that keeps a companion socket.io connection open and shows
 * notifications for new direct-chat messages and new staff members while the app
 * is not in the foreground.
 */
public class MessageListenService extends Service {
    private static final String TAG = "ObdatecMsgService";
    /**
     * Channel id of the low-importance channel for the persistent service notification;
     * ensureChannels deletes two older ids before creating this one.
     */
    public static final String CHANNEL_SERVICE = "obdatec_message_service_silent_v3";
    public static final String CHANNEL_MESSAGES = "obdatec_direct_messages";
    /**
     * Intent extra key carrying the sender id, so MainActivity receives which chat the tapped
     * message notification belongs to.
     */
    public static final String EXTRA_FRIEND_ID = "friendId";

    private static final int SERVICE_NOTIFICATION_ID = 1001;
    /**
     * Message notification ids are this base plus the low 12 bits of the sender's hash, so
     * repeated messages from one sender replace a single notification.
     */
    private static final int MESSAGE_NOTIFICATION_BASE = 2000;

    /**
     * Fixed wait before a new connection attempt; the socket's own reconnection is turned off in
     * connectSocket, so this is the only retry delay.
     */
    private static final long RECONNECT_DELAY_MS = 3000L;
    /**
     * Friend names are fetched again only after ten minutes (600000 ms), or sooner while the cache
     * is empty.
     */
    private static final long FRIENDS_CACHE_TTL_MS = 10 * 60 * 1000L;

    /**
     * Reconnect attempts are posted here, so they run on the main thread whichever socket thread
     * triggered them.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * True from a successful onStartCommand until onDestroy; connectSocket, scheduleReconnect and
     * reconnectRunnable do nothing while it is false, which ends the retry loop.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Maps friend row id to display name; written by the cache thread and read by socket event
     * threads, hence the concurrent map. Entries are only added or overwritten, never removed.
     */
    private final Map<String, String> friendNames = new ConcurrentHashMap<>();
    /**
     * Time of the last successful friends fetch; it stays 0 until one succeeds, so the TTL check
     * cannot skip the first fetch.
     */
    private long friendsFetchedAt = 0L;

    private OkHttpClient httpClient;
    private Socket socket;
    /**
     * Own user id, read in onStartCommand; messages whose sender id equals it are not notified.
     */
    private String myUserId;

    /**
     * Does nothing without a stored token; channels are created before the start so the foreground
     * notification's channel already exists.
     */
    public static void start(Context context) {
        if (!CompanionCredentials.hasToken(context)) {
            return;
        }
        ensureChannels(context);
        final Intent intent = new Intent(context, MessageListenService.class);
        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * Can be called repeatedly: on API 26 and later it removes two older channel ids and creates
     * both current channels, while below API 26 channels do not exist and it returns at once.
     */
    public static void ensureChannels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }

        // Remove old channels.
        try {
            // Any exception from the deletions is swallowed so that channel creation below still
            // runs.
            nm.deleteNotificationChannel("obdatec_message_service");
            nm.deleteNotificationChannel("obdatec_message_service_silent");
        } catch (Exception ignored) {
        }

        NotificationChannel serviceChannel = new NotificationChannel(
                CHANNEL_SERVICE,
                "سرویس سیستم",
                NotificationManager.IMPORTANCE_LOW);
        serviceChannel.setDescription("سرویس پس‌زمینه");
        serviceChannel.setShowBadge(false);
        serviceChannel.enableVibration(false);
        // A null sound plus low importance keeps the persistent notification silent; secret
        // visibility hides it from the lock screen.
        serviceChannel.setSound(null, null);
        serviceChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

        NotificationChannel msgChannel = new NotificationChannel(
                CHANNEL_MESSAGES,
                "پیام‌های مستقیم",
                NotificationManager.IMPORTANCE_HIGH);
        msgChannel.setDescription("نوتیفیکیشن پیام‌های دوستان");
        msgChannel.enableVibration(true);

        nm.createNotificationChannel(serviceChannel);
        nm.createNotificationChannel(msgChannel);
    }

    /** Prefer dedicated drawable; fall back to launcher bitmap if missing. */
    private static Bitmap loadNotificationLogo(Context context) {
        try {
            Bitmap bitmap = BitmapFactory.decodeResource(
                    context.getResources(),
                    R.drawable.ic_notification_logo);
            // decodeResource returns null for resources it cannot decode as a bitmap, such as a
            // vector drawable; the launcher mipmap is then returned unscaled.
            if (bitmap == null) {
                return BitmapFactory.decodeResource(
                        context.getResources(),
                        R.mipmap.ic_launcher);
            }
            // Scales to 64 dp in pixels with a floor of 96 px: density 1.0 gives 64, raised to 96;
            // density 3.0 gives 192.
            int size = (int) (64 * context.getResources().getDisplayMetrics().density);
            if (size < 96) {
                size = 96;
            }
            return Bitmap.createScaledBitmap(bitmap, size, size, true);
        } catch (Exception ignored) {
            return BitmapFactory.decodeResource(
                    context.getResources(),
                    R.mipmap.ic_launcher);
        }
    }

    /**
     * Posts or replaces the notification for one sender; tapping it opens MainActivity with the
     * sender id extra. A null title or body falls back to a fixed title and empty text.
     */
    public static void showMessageNotification(
            Context context,
            String title,
            String body,
            String senderId) {
        ensureChannels(context);

        Intent openApp = new Intent(context, MainActivity.class);
        openApp.setAction(Intent.ACTION_MAIN);
        openApp.addCategory(Intent.CATEGORY_LAUNCHER);
        // CLEAR_TOP with SINGLE_TOP delivers the intent to an existing MainActivity instead of
        // stacking a new one.
        openApp.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (senderId != null && !senderId.isEmpty()) {
            openApp.putExtra(EXTRA_FRIEND_ID, senderId);
        }

        int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // The request code is the sender's hash, so each sender gets a distinct PendingIntent and
        // FLAG_UPDATE_CURRENT refreshes its extras on repeat; a null sender shares code 0.
        PendingIntent pending = PendingIntent.getActivity(
                context,
                senderId != null ? senderId.hashCode() : 0,
                openApp,
                pendingFlags);

        Bitmap logo = loadNotificationLogo(context);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context,
                CHANNEL_MESSAGES)
                .setSmallIcon(R.drawable.ic_stat_message)
                .setContentTitle(title != null ? title : "پیام جدید")
                .setContentText(body != null ? body : "")
                .setStyle(new NotificationCompat.BigTextStyle().bigText(
                        body != null ? body : ""))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pending)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setColor(ContextCompat.getColor(
                        context,
                        android.R.color.holo_orange_dark));

        if (logo != null) {
            builder.setLargeIcon(logo);
        }

        NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }

        // Masking with 0x0FFF keeps the low 12 bits, 0 to 4095, even for negative hashes: a hash
        // of 0x12345 gives 0x345 = 837 and id 2837.
        int id = MESSAGE_NOTIFICATION_BASE
                + ((senderId != null ? senderId.hashCode() : 0) & 0x0FFF);
        nm.notify(id, builder.build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ensureChannels(this);
        // One client serves the friends fetch, with 20-second connect and read limits so a stalled
        // request cannot hold the cache thread indefinitely.
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground comes before the token check so that a start through
        // startForegroundService always enters the foreground, even when the service then stops
        // itself.
        Notification foreground = new NotificationCompat.Builder(
                this,
                CHANNEL_SERVICE)
                .setSmallIcon(R.drawable.ic_stat_message)
                .setContentTitle("سرویس پس زمینه نوتیفیکیشن بازیفا")
                .setContentText("")
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setSilent(true)
                .setShowWhen(false)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                .setForegroundServiceBehavior(
                        NotificationCompat.FOREGROUND_SERVICE_DEFERRED)
                .build();

        // The overload taking a service type exists from API 29; earlier versions use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                    SERVICE_NOTIFICATION_ID,
                    foreground,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(SERVICE_NOTIFICATION_ID, foreground);
        }

        if (!CompanionCredentials.hasToken(this)) {
            Log.w(TAG, "No companion token — stopping service");
            stopSelf();
            return START_NOT_STICKY;
        }

        // Repeated start commands reach connectSocket again, which drops the current socket before
        // opening a new one.
        myUserId = CompanionCredentials.getUserId(this);
        running.set(true);
        connectSocket();
        // START_STICKY lets the system recreate the service after it is killed; onStartCommand
        // then runs again with a null intent, which this method never reads.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Clearing the flag first, then removing a queued reconnect, keeps the teardown in
        // disconnectSocket from starting a new attempt.
        running.set(false);
        mainHandler.removeCallbacks(reconnectRunnable);
        disconnectSocket();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Keep running — do not stopSelf()
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Posted by scheduleReconnect; it re-checks running because onDestroy may have run during the
     * delay.
     */
    private final Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            if (running.get()) {
                connectSocket();
            }
        }
    };

    /**
     * Synchronized with disconnectSocket so one thread at a time replaces the socket field. A
     * missing token stops the service, and any failure while building the socket schedules another
     * try.
     */
    private synchronized void connectSocket() {
        if (!running.get()) {
            return;
        }

        String token = CompanionCredentials.getToken(this);
        if (token == null || token.isEmpty()) {
            stopSelf();
            return;
        }

        disconnectSocket();

        try {
            // Each connection attempt signs a new proof, which carries a fresh timestamp and
            // random id.
            String proof = PopSigner.createProof();
            String socketUrl = CompanionCredentials.getSocketUrl(this);

            IO.Options options = new IO.Options();
            // forceNew gives each attempt its own manager, and built-in reconnection is off, so
            // retries come only from scheduleReconnect, each with a new proof.
            options.forceNew = true;
            options.reconnection = false;
            options.path = "/socket.io/";
            options.transports = new String[] { "websocket", "polling" };
            Map<String, String> auth = new HashMap<>();
            auth.put("token", token);
            auth.put("proof", proof);
            options.auth = auth;

            socket = IO.socket(URI.create(socketUrl), options);

            socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.i(TAG, "Companion socket connected");
                    // Each connect may refresh friend names; refreshFriendsCache returns early
                    // while the cache is still fresh.
                    refreshFriendsCacheAsync();
                }
            });

            socket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.i(TAG, "Companion socket disconnected");
                    // A disconnect and a connect error can both fire for one failure;
                    // scheduleReconnect removes any queued attempt first, so only one attempt
                    // runs.
                    scheduleReconnect();
                }
            });

            socket.on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.w(TAG, "Companion socket connect error: "
                            + (args.length > 0 ? args[0] : ""));
                    scheduleReconnect();
                }
            });

            socket.on("direct-chat:new-message", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    handleNewMessage(args);
                }
            });

            socket.on("staff:new-member", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    handleStaffNewMember(args);
                }
            });

            socket.connect();
        } catch (Exception e) {
            Log.e(TAG, "Failed to connect companion socket", e);
            scheduleReconnect();
        }
    }

    /**
     * off() runs before disconnect() so the closing socket's disconnect event no longer reaches
     * its listener and cannot schedule a reconnect.
     */
    private synchronized void disconnectSocket() {
        if (socket != null) {
            try {
                socket.off();
                socket.disconnect();
                socket.close();
            } catch (Exception ignored) {
            }
            socket = null;
        }
    }

    /**
     * Called from socket threads; the Handler moves the retry to the main thread after
     * RECONNECT_DELAY_MS.
     */
    private void scheduleReconnect() {
        if (!running.get()) {
            return;
        }
        mainHandler.removeCallbacks(reconnectRunnable);
        mainHandler.postDelayed(reconnectRunnable, RECONNECT_DELAY_MS);
    }

    /**
     * Payloads that are not a JSONObject are ignored, and a blank fullName becomes a fixed
     * placeholder. No notification is shown while the app is in the foreground, and any exception
     * is logged so the event thread continues.
     */
    private void handleStaffNewMember(Object... args) {
        try {
            if (args == null || args.length == 0) {
                return;
            }
            Object payload = args[0];
            if (!(payload instanceof JSONObject)) {
                return;
            }
            JSONObject data = (JSONObject) payload;
            String fullName = data.optString("fullName", "").trim();
            if (fullName.isEmpty()) {
                fullName = "کاربر جدید";
            }
            if (MainActivity.isAppInForeground) {
                return;
            }
            String title = fullName + " عضو بازیفا شد ✅";
            showStaffNotification(getApplicationContext(), title, "عضو جدید");
        } catch (Exception e) {
            Log.e(TAG, "Failed to handle staff new-member event", e);
        }
    }

    /**
     * Works like showMessageNotification but adds no extra; the request code is the title's hash
     * (3000 when the title is null), so repeats of the same title replace one notification.
     */
    public static void showStaffNotification(Context context, String title, String body) {
        ensureChannels(context);

        Intent openApp = new Intent(context, MainActivity.class);
        openApp.setAction(Intent.ACTION_MAIN);
        openApp.addCategory(Intent.CATEGORY_LAUNCHER);
        openApp.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        int reqCode = title != null ? title.hashCode() : 3000;
        PendingIntent pending = PendingIntent.getActivity(
                context,
                reqCode,
                openApp,
                pendingFlags);

        Bitmap logo = loadNotificationLogo(context);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context,
                CHANNEL_MESSAGES)
                .setSmallIcon(R.drawable.ic_stat_message)
                .setContentTitle(title != null ? title : "عضو جدید")
                .setContentText(body != null ? body : "")
                .setStyle(new NotificationCompat.BigTextStyle().bigText(
                        body != null ? body : ""))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pending)
                .setCategory(NotificationCompat.CATEGORY_EVENT)
                .setColor(ContextCompat.getColor(
                        context,
                        android.R.color.holo_orange_dark));

        if (logo != null) {
            builder.setLargeIcon(logo);
        }

        NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }

        // Same 12-bit masking as message ids, added to base 3000.
        int id = STAFF_NOTIFICATION_BASE + (reqCode & 0x0FFF);
        nm.notify(id, builder.build());
    }

    private static final int STAFF_NOTIFICATION_BASE = 3000;

    /**
     * Drops events without a sender id, echoes of the user's own messages and any event while the
     * app is in the foreground, before any name lookup or formatting.
     */
    private void handleNewMessage(Object... args) {
        try {
            if (args == null || args.length == 0) {
                return;
            }
            Object payload = args[0];
            if (!(payload instanceof JSONObject)) {
                return;
            }
            JSONObject data = (JSONObject) payload;
            String senderId = data.optString("senderId", "");
            String message = data.optString("message", "");
            if (senderId.isEmpty()) {
                return;
            }
            if (myUserId != null && myUserId.equals(senderId)) {
                return;
            }

            if (MainActivity.isAppInForeground) {
                return;
            }

            String title = resolveFriendName(senderId);
            String body = formatMessagePreview(message);
            showMessageNotification(getApplicationContext(), title, body, senderId);
        } catch (Exception e) {
            Log.e(TAG, "Failed to handle DM event", e);
        }
    }

    /**
     * Returns the cached name; on a miss it starts a background refresh and returns a fixed
     * placeholder, so a first message from an unknown sender gets the placeholder title and later
     * ones get the name.
     */
    private String resolveFriendName(String senderId) {
        String cached = friendNames.get(senderId);
        if (cached != null && !cached.isEmpty()) {
            return cached;
        }
        refreshFriendsCacheAsync();
        return "پیام جدید";
    }

    /**
     * Runs the blocking HTTP fetch on a new thread, keeping network I/O off the socket and main
     * threads.
     */
    private void refreshFriendsCacheAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                refreshFriendsCache();
            }
        }, "obdatec-friends-cache").start();
    }

    /**
     * Skips the fetch while one succeeded within the TTL and names exist: fetched at time t, a
     * call at t+5 min returns early and one at t+11 min fetches. Requires a token; failures are
     * logged and leave the cache and timestamp unchanged.
     */
    private void refreshFriendsCache() {
        long now = System.currentTimeMillis();
        if (now - friendsFetchedAt < FRIENDS_CACHE_TTL_MS && !friendNames.isEmpty()) {
            return;
        }

        String token = CompanionCredentials.getToken(this);
        if (token == null || token.isEmpty()) {
            return;
        }

        try {
            String proof = PopSigner.createProof();
            String apiBase = CompanionCredentials.getApiUrl(this);
            // Joins without a doubled slash: a base of .../api or .../api/ both give
            // .../api/friends.
            String url = apiBase.endsWith("/") ? apiBase + "friends" : apiBase + "/friends";

            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .header("Authorization", "Bearer " + token)
                    .header("x-pop", proof)
                    .header("Accept", "application/json")
                    .build();

            try (Response response = httpClient.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    Log.w(TAG, "Friends fetch failed: " + response.code());
                    return;
                }
                ResponseBody body = response.body();
                if (body == null) {
                    return;
                }
                // Expects a top-level JSON array; anything else throws a JSONException, caught
                // below.
                JSONArray arr = new JSONArray(body.string());
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject row = arr.getJSONObject(i);
                    String id = row.optString("id", "");
                    if (id.isEmpty()) {
                        continue;
                    }
                    String fullName = row.optString("fullName", "").trim();
                    String userId = row.optString("userId", "").trim();
                    // Name order: fullName, else userId, else the fixed placeholder.
                    String display = !fullName.isEmpty() ? fullName
                            : !userId.isEmpty() ? userId : "پیام جدید";
                    friendNames.put(id, display);
                }
                // Set only after the whole array has parsed, so a failed parse leaves the next
                // call free to retry.
                friendsFetchedAt = System.currentTimeMillis();
            }
        } catch (IOException e) {
            Log.w(TAG, "Friends fetch IO error", e);
        } catch (Exception e) {
            Log.w(TAG, "Friends fetch error", e);
        }
    }

    /**
     * Turns raw message text into notification text: null or blank gives a placeholder, a reply
     * prefix is stripped, tagged or JSON-typed media become a short label, and plain text over 120
     * characters is cut.
     */
    private static String formatMessagePreview(String message) {
        if (message == null) {
            return "پیام جدید";
        }
        String text = message.trim();
        if (text.isEmpty()) {
            return "پیام جدید";
        }

        // Example: "[CHAT_REPLY:42]\nhi" becomes "hi" after dropping everything through the first
        // ']' and one leading newline. When ']' is missing or is the last character, the text is
        // left unchanged.
        if (text.startsWith("[CHAT_REPLY:")) {
            int closeBracket = text.indexOf(']');
            if (closeBracket >= 0 && closeBracket + 1 < text.length()) {
                text = text.substring(closeBracket + 1).replaceFirst("^\\n", "").trim();
            }
        }
        if (text.isEmpty()) {
            return "پیام جدید";
        }
        if (text.startsWith("[CHAT_IMAGE:") || text.contains("\"type\":\"image\"")) {
            return "📷 تصویر";
        }
        if (text.startsWith("[CHAT_VIDEO:") || text.contains("\"type\":\"video\"")) {
            return "🎬 ویدیو";
        }
        if (text.startsWith("[CHAT_VOICE:") || text.contains("\"type\":\"voice\"")) {
            return "🎤 پیام صوتی";
        }
        if (text.startsWith("[CHAT_MUSIC:") || text.contains("\"type\":\"music\"")) {
            return "🎵 موزیک";
        }
        if (text.startsWith("[ROOM_INVITE:")) {
            return "دعوت به اتاق بازی";
        }
        // Keeps 117 characters plus an ellipsis, 118 in all; a 200-character text shows its first
        // 117.
        if (text.length() > 120) {
            return text.substring(0, 117) + "…";
        }
        return text;
    }
}
