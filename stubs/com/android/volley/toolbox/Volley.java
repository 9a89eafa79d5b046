/*
 * Stand-in for the Volley fork the app was built with ("volleyenhanced"): its Volley entry point
 * also takes the user agent that every request carries. The served Volley 1.2.1 does the work;
 * this class takes the place of its com.android.volley.toolbox.Volley.
 */
package com.android.volley.toolbox;

import android.content.Context;

import com.android.volley.Network;
import com.android.volley.RequestQueue;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class Volley {

    private static final String DEFAULT_CACHE_DIR = "volley";

    public static RequestQueue newRequestQueue(Context context) {
        // The one-argument form still sends the fixed User-Agent volley/0, unlike Volley 1.2.1's,
        // which sets no User-Agent of its own.
        return newRequestQueue(context, "volley/0");
    }

    public static RequestQueue newRequestQueue(Context context, final String userAgent) {
        File cacheDir = new File(context.getCacheDir(), DEFAULT_CACHE_DIR);
        HurlStack stack = new HurlStack() {
            @Override
            protected HttpURLConnection createConnection(URL url) throws IOException {
                HttpURLConnection connection = super.createConnection(url);
                connection.setRequestProperty("User-Agent", userAgent);
                return connection;
            }
        };
        Network network = new BasicNetwork(stack);
        RequestQueue queue = new RequestQueue(new DiskBasedCache(cacheDir), network);
        queue.start();
        return queue;
    }
}
