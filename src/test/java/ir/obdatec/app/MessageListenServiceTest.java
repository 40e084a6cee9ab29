/*
 * Runs MessageListenService against a Node stub server started as a child process on a free port.
 * The server is given a JWK file that the test writes from the app's key. The stub prints lines
 * such as connect, refuse and request logs, which a reader thread collects for awaitServer. Its
 * /emit endpoint pushes socket events and answers with how many sockets got them. Each test hides
 * the activity first so that storing credentials starts the listener, builds the service from that
 * start intent, then sends events and polls the shadow notifications.
 */
package ir.obdatec.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/** MessageListenService as the app starts it, against stubs/companion-server.js on a free port. */
@RunWith(RobolectricTestRunner.class)
public class MessageListenServiceTest {
    private static final String GENERIC_TITLE = "پیام جدید";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Synchronized because the reader thread appends while the test thread searches.
     */
    private final List<String> serverLines = Collections.synchronizedList(new ArrayList<>());
    private ActivityController<MainActivity> activity;
    /**
     * Relative path, resolved against the working directory, and passed to the stub as --jwk.
     */
    private final File jwk = new File("target/companion-test-jwk.json");
    private Process server;
    private int port;
    private ServiceController<MessageListenService> service;

    @Before
    public void launchAppAndServer() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        Files.writeString(jwk.toPath(), (String) Host.call(activity.get(), "getCompanionPublicKeyJwk"));
        startServer(0);
        // Hiding the app and idling past the one-second delay means that later token changes start
        // the listener at once, with no pending start left behind.
        activity.pause().stop();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @After
    public void stop() {
        if (service != null) service.destroy();
        server.destroy();
    }

    private void startServer(int wantedPort) throws Exception {
        // Port 0 lets the stub pick a free port. stderr is merged into stdout so any error output
        // also lands in serverLines.
        server = new ProcessBuilder("node", "stubs/companion-server.js", "--port", String.valueOf(wantedPort),
                "--token", "tok", "--jwk", jwk.getPath(), "--friends", "stubs/friends.json").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), UTF_8));
        // Blocks until the stub's first line, which must read "listening on " followed by the
        // port; anything else makes parseInt throw.
        port = Integer.parseInt(out.readLine().replace("listening on ", ""));
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) serverLines.add(line);
            } catch (IOException ignored) {
            }
        });
        // A daemon thread, so a reader still blocked on the stub's output cannot keep the JVM
        // running.
        reader.setDaemon(true);
        reader.start();
    }

    /** Stores credentials through ObdatecAndroid while the app is hidden and starts what that starts. */
    private void startListener(String token) throws Exception {
        String base = "http://127.0.0.1:" + port;
        Host.call(activity.get(), "setCompanionToken", token, base + "/api", base, "me");
        // Robolectric records the start without running the service, so the test builds and starts
        // the service from the recorded intent.
        service = Robolectric.buildService(MessageListenService.class, Host.listenerStarted()).create().startCommand(0, 1);
    }

    private void awaitServer(String line) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (serverLines.contains(line)) return;
        }
        throw new AssertionError("server never printed '" + line + "': " + serverLines);
    }

    /** Advances the app's clock to the listener's reconnect, once the socket has scheduled it. */
    private void passReconnectDelay() throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The reconnect is scheduled asynchronously, so this polls wall time until the main looper
        // reports a queued task; a next task time of 0 means nothing is queued.
        for (long end = System.currentTimeMillis() + 10_000; looper.getNextScheduledTaskTime().toMillis() == 0; Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no reconnect scheduled");
        }
        // The delay is three seconds: at 2999 ms the task is still pending, and one more
        // millisecond runs it.
        looper.idleFor(2999, TimeUnit.MILLISECONDS);
        assertTrue(looper.getNextScheduledTaskTime().toMillis() > 0);
        looper.idleFor(1, TimeUnit.MILLISECONDS);
    }

    private int emit(String event, JSONObject data) throws Exception {
        HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/emit").openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        try (OutputStream body = post.getOutputStream()) {
            body.write(new JSONObject().put("event", event).put("data", data).toString().getBytes(UTF_8));
        }
        try (BufferedReader in = new BufferedReader(new InputStreamReader(post.getInputStream(), UTF_8))) {
            // The stub answers with one JSON line whose sockets field counts the clients that got
            // the event; directMessage requires 1, which proves the listener is connected.
            return new JSONObject(in.readLine()).getInt("sockets");
        }
    }

    private Notification awaitPosted(String text) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            for (Notification n : Host.messageNotifications()) {
                // String.valueOf turns missing text into "null" instead of throwing.
                if (text.equals(String.valueOf(shadowOf(n).getContentText()))) return n;
            }
        }
        throw new AssertionError("no notification shows '" + text + "'");
    }

    private void directMessage(String senderId, String message) throws Exception {
        assertEquals(1, emit("direct-chat:new-message",
                new JSONObject().put("senderId", senderId).put("message", message)));
    }

    private String title(Notification n) {
        return String.valueOf(shadowOf(n).getContentTitle());
    }

    @Test
    public void connectsFetchesFriendsAndNotifiesDirectMessages() throws Exception {
        startListener("tok");
        awaitServer("connect");
        awaitServer("GET /api/friends 200");
        String title = null;
        // Early messages may be titled before the friend list is applied, so the loop sends up to
        // 20 messages until the title carries the friend's name.
        for (int i = 0; !"Sara Ahmadi".equals(title) && i < 20; i++) {
            directMessage("f1", "hello " + i);
            title = title(awaitPosted("hello " + i));
        }
        assertEquals("Sara Ahmadi", title);
        Intent tap = shadowOf(Host.messageNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("f1", tap.getStringExtra("friendId"));
        // A second friend is titled by its name from the list, and a sender missing from the list
        // gets GENERIC_TITLE.
        directMessage("f2", "hi");
        assertEquals("reza", title(awaitPosted("hi")));
        directMessage("f9", "who");
        assertEquals(GENERIC_TITLE, title(awaitPosted("who")));
    }

    @Test
    public void ownMessagesEmptySendersAndMessagesInTheForegroundShowNothing() throws Exception {
        startListener("tok");
        awaitServer("connect");
        // Messages from the user's own id and from an empty sender are dropped, so "first" makes
        // the only notification.
        directMessage("me", "own");
        directMessage("", "nobody");
        directMessage("f1", "first");
        awaitPosted("first");
        assertEquals(1, Host.messageNotifications().size());
        // With the app visible, the emit still reaches one socket, so the listener stays
        // connected, yet nothing new is posted; after a second the only notification still shows
        // "first".
        activity.restart().resume();
        directMessage("f1", "while open");
        Thread.sleep(1000);
        assertEquals("first", String.valueOf(shadowOf(Host.messageNotifications().get(0)).getContentText()));
    }

    @Test
    public void previewDropsReplyHeadersLabelsMediaAndShortensLongText() throws Exception {
        startListener("tok");
        awaitServer("connect");
        // Each pair is a message and its expected text. Reply headers are stripped, and media,
        // voice and invite markers become fixed labels. Text of up to 120 characters is kept as it
        // is, and longer text is cut to 117 characters plus an ellipsis, so 121 y's show as 118
        // characters. Blank text falls back to GENERIC_TITLE.
        String[][] previews = {
                { "[CHAT_REPLY:42]\nsure, see you", "sure, see you" },
                { "[CHAT_IMAGE:a.jpg]", "📷 تصویر" },
                { "{\"type\":\"voice\",\"url\":\"v.ogg\"}", "🎤 پیام صوتی" },
                { "[ROOM_INVITE:9]", "دعوت به اتاق بازی" },
                { "x".repeat(120), "x".repeat(120) },
                { "y".repeat(121), "y".repeat(117) + "…" },
                { "   ", GENERIC_TITLE },
        };
        for (String[] preview : previews) {
            directMessage("f1", preview[0]);
            awaitPosted(preview[1]);
        }
    }

    @Test
    public void newMemberIsNotifiedByName() throws Exception {
        startListener("tok");
        awaitServer("connect");
        // The name is trimmed before it goes into the title.
        assertEquals(1, emit("staff:new-member", new JSONObject().put("fullName", " Reza ")));
        Notification n = awaitPosted("عضو جدید");
        assertEquals("Reza عضو بازیفا شد ✅", title(n));
    }

    @Test
    public void reconnectsAfterARefusalOrADropAndClosesOnDestroy() throws Exception {
        // The wrong token is refused. The right token is then stored, and passing null for the
        // URLs and user keeps the stored ones, so the next reconnect reaches the same server.
        startListener("wrong");
        awaitServer("refuse");
        Host.call(activity.get(), "setCompanionToken", "tok", null, null, null);
        passReconnectDelay();
        awaitServer("connect");

        // Killing the stub and restarting it on the same port covers a dropped connection.
        // Clearing serverLines removes the old connect line, so awaitServer waits for the new one.
        server.destroy();
        server.waitFor();
        serverLines.clear();
        startServer(port);
        passReconnectDelay();
        awaitServer("connect");

        // Destroying the service closes the socket, which the stub reports as disconnect. Nulling
        // service keeps stop from destroying it a second time.
        service.destroy();
        service = null;
        awaitServer("disconnect");
    }

    @Test
    public void stopsItselfWithoutAToken() throws Exception {
        // Started without an intent and with no stored token, the service stops itself at once.
        service = Robolectric.buildService(MessageListenService.class).create().startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        startListener("tok");
        awaitServer("connect");
        // After the token is cleared and the server is dropped, the reconnect finds no token, and
        // the service stops itself.
        Host.call(activity.get(), "clearCompanionToken");
        server.destroy();
        passReconnectDelay();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
