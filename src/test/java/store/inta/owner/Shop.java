/*
 * Test helper: runs the stand-in shop server (stubs/server) on a free port, signs in through
 * LiveApi and Inbox as the sign-in form does, drives the main looper and finds views by text.
 */
package store.inta.owner;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

final class Shop {
    static final String OWNER = "+79990000001", PASSWORD = "owner-pass", STAFF = "+79990000002", PIN = "4321";
    static final String CHAT = "0b6e2f44-1c4b-4d1e-9a51-3f0c2a7d9e01", CLOSED = "5d1f0a3b-7e2c-4f6a-8b90-1a2b3c4d5e6f";
    final Process process;
    final String origin;
    private final BufferedReader output;
    private final PrintStream input;

    Shop() throws Exception {
        host.Start.boot();
        int port;
        try (var socket = new ServerSocket(0)) { port = socket.getLocalPort(); }
        process = new ProcessBuilder("python3", "stubs/server/shop_server.py", "" + port).redirectErrorStream(true).start();
        output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        input = new PrintStream(process.getOutputStream(), true, StandardCharsets.UTF_8);
        origin = "http://127.0.0.1:" + port;
        if (!output.readLine().startsWith("listening")) throw new IllegalStateException("server did not start");
    }

    /** A line for the server's standard input; returns its answer. */
    String type(String line) throws Exception {
        input.println(line);
        return output.readLine();
    }

    void stop() { process.destroy(); }

    static Application context() { return RuntimeEnvironment.getApplication(); }

    /** Owner sign-in to one point, stored as the sign-in form stores it. */
    JSONObject owner(String id) throws Exception {
        var inbox = new Inbox(context());
        return inbox.load(inbox.connect(new LiveApi(origin).login(id, PASSWORD)));
    }

    static <T> T waitFor(Callable<T> check) throws Exception {
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            T value = check.call();
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }

    /** The first shown view whose text starts with the given text, or null. */
    static TextView find(View view, String text) {
        return find(view, text, false);
    }

    /** The shown input field with this hint. */
    static EditText field(View view, String hint) {
        return (EditText) find(view, hint, true);
    }

    private static TextView find(View view, String text, boolean field) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView label && (field ? label instanceof EditText && text.equals("" + label.getHint())
                : label.getText().toString().startsWith(text))) return label;
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                var found = find(group.getChildAt(i), text, field);
                if (found != null) return found;
            }
        }
        return null;
    }
}
