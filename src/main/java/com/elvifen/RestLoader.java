/*
 * Builds a URL from the base URI plus the bundle's entries as query parameters, then runs one HTTP
 * request on the loader thread. It returns the status and, only for 200, the body. deliverResult
 * keeps the last response, and onStartLoading hands it back at once and reloads only when there
 * was none or the content changed. onReset drops it, so the next start fetches again.
 */
package com.elvifen;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.velrevel.utils.android.LogUtils;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads the answer of a REST request in the background. The result is kept and delivered again
 * when the loader restarts.
 */
public class RestLoader extends AsyncTaskLoader<RestLoader.RESTResponse> {

    private static final String LOG_TAG = LogUtils.getLogTag(RestLoader.class);

    /**
     * The constant's name is sent as the HTTP method, so each new constant must be a valid method
     * name.
     */
    public enum HTTPVerb {
        GET
    }

    /**
     * The HTTP status code, or -1 when the request failed, and the body ("" unless the status is
     * 200).
     */
    public static class RESTResponse {
        private final int mCode;
        private final String mData;

        RESTResponse(int code, String data) {
            mCode = code;
            mData = data;
        }

        public int getCode() {
            return mCode;
        }

        public String getData() {
            return mData;
        }
    }

    private final HTTPVerb mVerb;
    private final Uri mAction;
    private final Bundle mParams;
    /**
     * Last delivered response; null until the first load finishes and again after a reset.
     */
    private RESTResponse mResponse;

    public RestLoader(Context context, HTTPVerb verb, Uri action) {
        this(context, verb, action, null);
    }

    /**
     * @param params added to the query of the URI, after any query it already has.
     */
    public RestLoader(Context context, HTTPVerb verb, Uri action, Bundle params) {
        super(context);
        mVerb = verb;
        mAction = action;
        mParams = params;
    }

    @Override
    public RESTResponse loadInBackground() {
        // Existing query parameters stay and new ones are appended, so a key already present ends
        // up twice.
        Uri.Builder builder = mAction.buildUpon();
        if (mParams != null) {
            for (String key : mParams.keySet()) {
                // getString returns null for a value that is not a String.
                builder.appendQueryParameter(key, mParams.getString(key));
            }
        }
        Uri uri = builder.build();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(uri.toString()).openConnection();
            // GET gives "GET".
            conn.setRequestMethod(mVerb.name());
            int code = conn.getResponseCode();
            // Only a 200 body is read. For example, a 404 gives (404, "") without reading the
            // error stream.
            String data = code == HttpURLConnection.HTTP_OK ? IOUtils.toString(conn.getInputStream(), "UTF-8") : "";
            return new RESTResponse(code, data);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Request failed: " + uri, e);
            // Any I/O failure, such as no network, becomes (-1, "") instead of an exception.
            return new RESTResponse(-1, "");
        } finally {
            if (conn != null) {
                // Runs on success and on failure, so the connection is released in both cases.
                conn.disconnect();
            }
        }
    }

    @Override
    public void deliverResult(RESTResponse data) {
        // Cached before passing on, so a later onStartLoading can redeliver without a request.
        mResponse = data;
        super.deliverResult(data);
    }

    @Override
    protected void onStartLoading() {
        // A cached response reaches the listener at once, with no request.
        if (mResponse != null) {
            deliverResult(mResponse);
        }
        // A new request runs only with no cached response or after a content change was signalled.
        if (mResponse == null || takeContentChanged()) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // A load already running is cancelled when the loader stops.
        cancelLoad();
    }

    @Override
    protected void onReset() {
        // After the base reset, any running load is cancelled and the cache cleared, so the next
        // start reloads.
        super.onReset();
        onStopLoading();
        mResponse = null;
    }
}
