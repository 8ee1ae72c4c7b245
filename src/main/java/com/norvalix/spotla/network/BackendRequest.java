/*
 * Turns a method, a relative path and a parameter map into a Volley string request against one
 * shared base URL. The static init must run before any request is constructed, because the
 * constructor fixes the URL from baseUrl. Subclasses build their map with params and pass it up.
 * For GET the map goes into the query string; for other methods it comes back from getParams as
 * the form body.
 */
package com.norvalix.spotla.network;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.norvalix.spotla.R;

import java.util.HashMap;
import java.util.Map;

/**
 * A request to the app's backend. The base URL is the one setting R.string.backend_base_url,
 * read through the context by init; each request adds its own path. GET requests carry their
 * parameters in the query, POST requests as a form body. Parameters with a null value are left out.
 */
public class BackendRequest extends StringRequest {

    private static String baseUrl;

    private final Map<String, String> params;

    public static void init(Context context) {
        baseUrl = context.getString(R.string.backend_base_url);
    }

    public BackendRequest(int method, String path, Map<String, String> params,
                          Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url(method, path, params), listener, errorListener);
        this.params = params;
    }

    /** Builds the parameter map from name/value pairs. */
    protected static Map<String, String> params(String... namesAndValues) {
        Map<String, String> params = new HashMap<>();
        // Walks the arguments two at a time: a trailing name with no value is ignored, and a pair
        // with a null value is dropped. For example ("a", "1", "b", null, "c") gives {a=1}. A
        // repeated name keeps the last non-null value.
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            if (namesAndValues[i + 1] != null) {
                params.put(namesAndValues[i], namesAndValues[i + 1]);
            }
        }
        return params;
    }

    private static String url(int method, String path, Map<String, String> params) {
        // Non-GET requests, and GET requests with no parameters, use the bare URL. The order of
        // the query parameters follows HashMap iteration, so it is not fixed.
        if (method != Method.GET || params.isEmpty()) {
            return baseUrl + path;
        }
        Uri.Builder builder = Uri.parse(baseUrl + path).buildUpon();
        for (Map.Entry<String, String> param : params.entrySet()) {
            // appendQueryParameter encodes each key and value, so callers need not escape spaces
            // or ampersands.
            builder.appendQueryParameter(param.getKey(), param.getValue());
        }
        return builder.build().toString();
    }

    @Override
    protected Map<String, String> getParams() {
        // Volley reads this map to build the form body of POST requests; for GET the same entries
        // are already in the query string.
        return params;
    }
}
