package app.controller;

import S1.A_2;

/**
 * Every callback carries the numeric URL id the request used.
 */
public interface HttpResponseListener {
    public void onRequestStarted(int urlId);
    public void onResponse(int urlId, A_2 response);
    public void onRequestFailed(int urlId);
}
