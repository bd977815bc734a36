package com.app.tca;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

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

    /** Replaces all that the backend holds (a changed {@link #state()}). */
    public static void load(JSONObject state) {
        call("POST", "stub/state", state.toString());
    }

    /**
     * The next call of the web service fails (HTTP 500): with recorded, after the backend handled
     * it (its answer is lost), else before.
     */
    public static void fail(String service, boolean recorded) {
        call("POST", "stub/fail", "service=" + service + (recorded ? "&recorded=Y" : ""));
    }

    /** A web service of the backend, posted as the app posts it (a form); its JSON answer. */
    public static JSONObject post(String service, Map<String, String> form) {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : form.entrySet()) {
            body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8))
                    .append('=').append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
        }
        try {
            return new JSONObject(call("POST", "webservices/" + service, body.toString()));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String call(String method, String path) {
        return call(method, path, "");
    }

    private static String call(String method, String path, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(base() + path).openConnection();
            c.setRequestMethod(method);
            if (method.equals("POST")) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (java.io.OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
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
