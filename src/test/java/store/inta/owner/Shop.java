/*
 * Test helper: runs the stand-in shop server (stubs/server) on a free port, drives the main looper
 * and finds views by text.
 */
package store.inta.owner;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

final class Shop {
    static final String OWNER = "+79990000001", PASSWORD = "owner-pass";
    final Process process;
    final String origin;
    private final BufferedReader output;

    Shop() throws Exception {
        host.Start.boot();
        int port;
        // Port 0 asks the system for any free port; the socket is closed at once so the Python
        // server can bind that same number.
        try (var socket = new ServerSocket(0)) { port = socket.getLocalPort(); }
        // The script path is relative, so tests must run from the project root with python3 on the
        // path; stderr is merged so startup errors reach the line read below.
        process = new ProcessBuilder("python3", "stubs/server/shop_server.py", "" + port).redirectErrorStream(true).start();
        output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        origin = "http://127.0.0.1:" + port;
        // Blocks until the server prints its first line; any other text, such as a merged
        // traceback, fails the constructor, and an exit with no output gives null and throws.
        if (!output.readLine().startsWith("listening")) throw new IllegalStateException("server did not start");
    }

    void stop() { process.destroy(); }

    /** Types a line on the server's input (message, order, devices) and returns its answer. */
    String type(String line) throws Exception {
        process.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().flush();
        // Reads exactly one answer line, so every command the server accepts must answer with
        // exactly one line, or this call blocks.
        return output.readLine();
    }

    static Application context() { return RuntimeEnvironment.getApplication(); }

    /**
     * Tries up to 400 times. Each round moves the main looper forward 100 ms of looper time and
     * then sleeps 25 ms of real time, so it gives up after at least 10 real seconds.
     */
    static <T> T waitFor(Callable<T> check) throws Exception {
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            T value = check.call();
            // Accepts any non-null value except Boolean.FALSE, so one helper can wait both for a
            // view or object and for a true condition.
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
        // Field mode only ever returns an EditText, so the cast cannot fail; the result is null
        // when no field has that hint.
        return (EditText) find(view, hint, true);
    }

    private static TextView find(View view, String text, boolean field) {
        // A view that is gone or invisible hides its whole subtree, so the search matches only
        // what is actually shown.
        if (view.getVisibility() != View.VISIBLE) return null;
        // Hints must match exactly; other text matches by prefix, and an EditText's typed text can
        // match too. A missing hint becomes the string "null".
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
