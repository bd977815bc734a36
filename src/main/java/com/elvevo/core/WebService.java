package com.elvevo.core;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Looks up a stored audio configuration for a phone model, for readers on the audio jack. The
 * service's address is the "tca.autoConfigUrl" system property; without it, or on any failure,
 * the answer is "Error occured" and the reader runs its own auto configuration.
 */
class WebService {

    static String invokeGetAutoConfigString(String manufacturer, String model, String apiVersion, String method) {
        String serviceUrl = System.getProperty("tca.autoConfigUrl");
        if (serviceUrl == null || serviceUrl.isEmpty()) {
            return "Error occured";
        }
        HttpURLConnection connection = null;
        try {
            String query = "?manufacturer=" + URLEncoder.encode(manufacturer, "UTF-8")
                    + "&model=" + URLEncoder.encode(model, "UTF-8")
                    + "&apiVersion=" + URLEncoder.encode(String.valueOf(apiVersion), "UTF-8")
                    + "&method=" + URLEncoder.encode(method, "UTF-8");
            connection = (HttpURLConnection) new URL(serviceUrl + query).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != 200) {
                return "Error occured";
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder body = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                body.append(line);
            }
            reader.close();
            return body.toString().trim();
        } catch (Exception e) {
            return "Error occured";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
