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

    /**
     * Posts to one of the backend's web services (form fields as name, value, ...), as another of
     * the merchant's devices would: e.g. a setting changed elsewhere, which the app reads at its next
     * settings fetch. Its reply.
     */
    public static JSONObject post(String service, String... fields) {
        try {
            StringBuilder form = new StringBuilder();
            for (int i = 0; i + 1 < fields.length; i += 2) {
                form.append(form.length() == 0 ? "" : "&").append(java.net.URLEncoder.encode(fields[i], "UTF-8"))
                        .append('=').append(java.net.URLEncoder.encode(fields[i + 1], "UTF-8"));
            }
            HttpURLConnection c = (HttpURLConnection) new URL(base() + "webservices/" + service).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                return new JSONObject(out.toString(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            throw new AssertionError("backend stand-in at " + base() + ": " + e);
        }
    }
}
