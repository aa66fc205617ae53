/*
 * Callbacks for a single request, each keyed by the numeric endpoint id.
 */
package app.controller;

import okhttp3.Response;

public interface HttpResponseListener {
    public void onRequestStarted(int urlId);
    public void onResponse(int urlId, Response response);
    public void onRequestFailed(int urlId);
}
