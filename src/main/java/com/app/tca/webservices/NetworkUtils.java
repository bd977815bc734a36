/*
 * Sends string GET and POST requests through Volley and reports each outcome to a two-method
 * callback. Each sender first checks connectivity; when offline, it calls onError with a fixed
 * message and queues nothing. Otherwise it adds a StringRequest whose listeners pass the response
 * body to onSuccess or the VolleyError text to onError. The POST sender also sends the caller's
 * map as form fields, adds a random query value to the URL and gives some endpoints a longer,
 * single-attempt retry policy.
 */
package com.app.tca.webservices;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.app.tca.helpers.AndroidUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * All calls share one Volley queue and each call clears its cache, so no response is served from cache.
 */
public class NetworkUtils {

    private static RequestQueue sQueue;

    /**
     * Builds the queue lazily from the application context, so it outlives any activity passed in.
     * The method is synchronized so that concurrent first calls create only one queue.
     */
    private static synchronized RequestQueue getQueue(Context context) {
        if (sQueue == null) {
            sQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return sQueue;
    }

    /**
     * Volley delivers both outcomes on the main thread by default, so implementations may update
     * views directly.
     */
    public interface VolleyCallbackString {
        void onSuccess(String result);
        void onError(String result);
    }

    public interface VolleyCallbackImage {
        void onSuccess(Bitmap result);
        void onError(String result);
    }

    public static void sendVolleyGetRequest(String API, final VolleyCallbackString callback, Context context) {

        // When offline, the error callback is called and no request is sent.
        if(!AndroidUtils.isOnline(context)) {
            callback.onError("No network connection");
            return;
        }
        RequestQueue queue = getQueue(context);
        queue.getCache().clear();
        queue.getCache().remove(API);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, API,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        callback.onSuccess(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(error.toString());
            }
        });
        queue.add(stringRequest);

    }

    public static void sendVolleyPostRequest(String API, final VolleyCallbackString callback, Context context, final HashMap<String, String> map) {

        // Same offline short-cut as the GET sender: the callback runs at once, on the caller's
        // thread, before anything is queued.
        if(!AndroidUtils.isOnline(context)) {
            callback.onError("No network connection");
            return;
        }

        Log.d("URL", API);
        Log.d("VOLLEY PAYMEBNT", "SE");
        RequestQueue queue = getQueue(context);
        queue.getCache().clear();
        // The random "test" value makes each request URL differ, so two posts to one endpoint
        // never share a cache key.
        StringRequest postRequest = new StringRequest(Request.Method.POST, API + "?test=" + AndroidUtils.generateRandom(),
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        callback.onSuccess(response);
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onError(error.toString());
                    }
                }
        )
        {
            @Override
            protected Map<String, String> getParams()
            {
                // Volley form-encodes this map, in UTF-8 by default, into the request body.
                return map;
            }
        };

        // Endpoints match by exact string equality with the TcaAPI fields. All other endpoints
        // keep Volley's default of a 2.5 s timeout with one retry.
        if(API.equals(TcaAPI.makeworldnetpayment) || API.equals(TcaAPI.sendreceipt) || API.equals(TcaAPI.makepaymentpax) || API.equals(TcaAPI.sendpayment) || API.equals(TcaAPI.validatepass) || API.equals(TcaAPI.searchpass) || API.equals(TcaAPI.savemodifiergroupnew)) {
            // 60000 ms timeout, no retry, multiplier 1.0: a single attempt of 60 s.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(1000 * 60, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        }
        queue.add(postRequest);
    }

}
