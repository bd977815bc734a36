package com.app.tca;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The merchant backend stand-in (stubs/backend), seen from the tests. */
public class Backend {
    static String base() {
        return System.getProperty("tca.urlscheme", "http") + "://" + System.getProperty("tca.domain", "127.0.0.1:8765") + "/";
    }

    /** Back to the seeded merchants, with nothing recorded. */
    public static void reset() {
        call("POST", "stub/reset");
    }

    /** All that the backend holds: users, settings, products, payments, batches, receipts… */
    public static JSONObject state() {
        try {
            return new JSONObject(call("GET", "stub/state"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** What the backend holds for one user (settings, PIN…), by user name. */
    public static JSONObject user(String username) {
        JSONObject users = state().optJSONObject("users");
        for (java.util.Iterator<String> it = users.keys(); it.hasNext(); ) {
            JSONObject u = users.optJSONObject(it.next());
            if (username.equals(u.optString("user_username"))) {
                return u;
            }
        }
        throw new AssertionError("no user " + username + " at the backend stand-in");
    }

    private static String call(String method, String path) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(base() + path).openConnection();
            c.setRequestMethod(method);
            if (method.equals("POST")) {
                c.setDoOutput(true);
                c.getOutputStream().close();
            }
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                return out.toString(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            throw new AssertionError("backend stand-in at " + base() + ": " + e);
        }
    }
}
