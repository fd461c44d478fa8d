package org.lantetor.taomobile;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.EditText;

import org.lantetor.taomobile.controllers.activities.LoginActivity;
import org.lantetor.taomobile.core.databases.MySQLiteHelper;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Helpers for the tests that talk to the backend stand-in. */
final class TestSupport {

    static final String BACKEND = "https://appserver.example/";

    private TestSupport() {
    }

    /** Runs the main looper, where Volley delivers replies, until the condition holds. */
    static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // Twenty seconds in all.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Replies delivered on the main looper run only when it is idled here; the sleep below
            // lets worker threads move on.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // Checked after the condition, so a last try is made before failing.
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting until " + what);
            Thread.sleep(50);
        }
    }

    /** The first row of a query on the app's database, its columns joined by "|"; null without one. */
    static String row(Context context, String sql) {
        SQLiteDatabase db = new MySQLiteHelper(context).getReadableDatabase();
        try (Cursor c = db.rawQuery(sql, null)) {
            if (!c.moveToFirst()) return null;
            String[] values = new String[c.getColumnCount()];
            for (int i = 0; i < values.length; i++) values[i] = c.getString(i);
            return String.join("|", values);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Maven starts the stand-in beside the tests; waits until it listens, leaving the main looper alone. */
    static void serverUp() throws InterruptedException {
        // 400 tries 50 ms apart, about 20 seconds.
        for (int tries = 0; tries < 400; tries++) {
            try (Socket socket = new Socket("127.0.0.1", 443)) {
                return;
            } catch (IOException e) {
                Thread.sleep(50);
            }
        }
        throw new AssertionError("The backend stand-in does not listen");
    }

    /** Asks the stand-in directly: GET, or POST with a form or JSON body. */
    static String call(String url, String body, String contentType) throws Exception {
        serverUp();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // A null body makes a GET.
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // A reply with an error status throws here, so a failed call never passes for an empty
        // one.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static String get(String path) throws Exception {
        return call(BACKEND + path, null, null);
    }

    /**
     * Points a host name at a loopback address where nothing listens (the lookup still succeeds,
     * so no failed lookup is cached); returns the hosts file to restore.
     */
    static String pointAtNothing(String host) throws IOException {
        // The JDK resolves host names from the file this property names.
        Path hosts = Paths.get(System.getProperty("jdk.net.hosts.file"));
        String mapped = Files.readString(hosts);
        Files.writeString(hosts, "127.0.0.2 " + host + "\n" + mapped.replace(" " + host, ""));
        return mapped;
    }

    static void restoreHosts(String mapped) throws IOException {
        // Writes back the exact content pointAtNothing returned.
        Files.writeString(Paths.get(System.getProperty("jdk.net.hosts.file")), mapped);
    }

    /** Opens the sign-in screen and signs in as a user would. */
    static LoginActivity signIn(String user, String password) throws InterruptedException {
        serverUp();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.userName)).setText(user);
        ((EditText) login.findViewById(R.id.passWord)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        return login;
    }

    /** Signs in and waits until the user's schema, logs and roles are synced. */
    static LoginActivity signedIn(String user) throws InterruptedException {
        LoginActivity login = signIn(user, user + "-pass");
        // The roles are filled last by the sync, so their presence marks it done.
        waitUntil("the user is synced", () -> row(login, "SELECT roles FROM users WHERE roles IS NOT NULL") != null);
        return login;
    }
}
