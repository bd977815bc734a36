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
 * Each call builds a new Volley queue and clears its cache, so no response is served from cache.
 */
public class NetworkUtils {

    public interface VolleyCallbackString {
        void onSuccess(String result);
        void onError(String result);
    }

    public interface VolleyCallbackImage {
        void onSuccess(Bitmap result);
        void onError(String result);
    }

    public static void sendVolleyGetRequest(String API, final VolleyCallbackString callback, Context context) {

        // When offline, neither callback is called, so callers get no error and any chained work
        // stops.
        if(!AndroidUtils.isOnline(context)) {
            return;
        }
        RequestQueue queue = Volley.newRequestQueue(context);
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

        if(!AndroidUtils.isOnline(context)) {
            return;
        }

        Log.d("URL", API);
        Log.d("VOLLEY PAYMEBNT", "SE");
        RequestQueue queue = Volley.newRequestQueue(context);
        queue.getCache().clear();
        // The generated value is appended as a query parameter so the URL differs between calls.
        // The retry check below compares API, not this URL.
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
                // Sent as form-encoded POST body fields.
                return map;
            }
        };

        // Exact string match against the TcaAPI URLs, so a URL with extra query text gets the
        // default Volley policy.
        if(API.equals(TcaAPI.makeworldnetpayment) || API.equals(TcaAPI.sendreceipt) || API.equals(TcaAPI.makepaymentpax) || API.equals(TcaAPI.sendpayment) || API.equals(TcaAPI.validatepass) || API.equals(TcaAPI.searchpass) || API.equals(TcaAPI.savemodifiergroupnew)) {
            // 60000 ms timeout, 1 retry, multiplier 1.0: up to two attempts of 60 s each, about
            // 120 s in total.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(1000 * 60, 1, (float) 1.0));
        }
        queue.add(postRequest);
    }

}
