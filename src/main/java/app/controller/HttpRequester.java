/*
 * Sends form POSTs and query GETs to server endpoints chosen by a numeric id, using one
 * OkHttpClient whose in-memory CookieStore carries cookies between all calls of this instance.
 * Each call takes a Hashtable whose "URL" entry is the endpoint id, which UrlBuilder.buildUrl
 * turns into an address; the other entries become form fields or query parameters. request and
 * doGet report through the HttpResponseListener given at construction and pass the same id back.
 * fetchString and postForString return the body text instead. Every network call here blocks, so
 * only request with inBackground set leaves the caller's thread.
 */
package app.controller;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.os.AsyncTask;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import app.util.AppLog;

public class HttpRequester {
    private HttpResponseListener listener = null;
    /**
     * There is one client per requester, so cookies the server sets, such as a session, are only
     * sent again by this same instance.
     */
    private final OkHttpClient client =  new OkHttpClient.Builder().cookieJar(new CookieStore()).build();

    public HttpRequester(HttpResponseListener cb) {
        listener = cb;
    }

    /**
     * Runs runPost on the AsyncTask pool, so the listener callbacks arrive on that worker thread,
     * not on the UI thread.
     */
    private class HttpRequestTask extends AsyncTask<Void, Void, Void> {

        private Hashtable params;
        private Headers context;
        public HttpRequestTask(Hashtable p, Headers c) {
            params = p;
            context = c;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            HttpRequester.this.runPost(params, context);
            return null;
        }
    }

    private void runPost(Hashtable params, Headers context) {

        int url = 0;
        String sUrl = null;
        FormBody requestBody = null;
        try {
            // If the "URL" entry is missing or not numeric, NumberFormatException is thrown here;
            // url then stays 0 and sUrl and requestBody stay null.
            url =  Integer.valueOf((String) params.get("URL")).intValue();
            sUrl = UrlBuilder.buildUrl(url);
            //setup post tuple
            FormBody.Builder builder = new FormBody.Builder();
            //setup all post fields
            for (Enumeration<String> fields = params.keys(); fields.hasMoreElements(); ) {
                String key = fields.nextElement();
                builder.add(key, (String) params.get(key));
            }
            // The "URL" entry is still in the table while the body is built, so it is also sent as
            // a form field; it is removed only afterwards.
            requestBody = builder.build();
        } catch (NumberFormatException e) {
            //we do not know which url is using this call
            AppLog.error("HttpRequest", "exception in doPost (0)", e);
        }

        params.remove("URL");
        final Request request = new Request.Builder().headers(context).url(sUrl).post(requestBody).build();
        // Fires just before the blocking call, with the same id that is later passed to onResponse
        // or onRequestFailed.
        listener.onRequestStarted(url);

        try {
            Response response = client.newCall(request).execute();
            if (response.isSuccessful() == true) {
                AppLog.debug("HttpRequest", response.request().toString());
                // The response is handed over still open; only the failure branch closes it here,
                // so the listener must consume or close the body.
                listener.onResponse(url, response);
            }
            else {
                response.close();
                listener.onRequestFailed(url);
            }
        } catch (IOException e) {
            AppLog.error("HttpRequest", "exception in doPost ", e);
            listener.onRequestFailed(url);
        }
    }

    public void doGet(Hashtable params, Headers context) {
        int url = 0;
        try {
            url =  Integer.valueOf((String) params.get("URL")).intValue();
            // Removing the id before the loop keeps it out of the query string. For example, {URL:
            // "4", page: "2"} gives .../opr15/index.php/mobile_/list-agents/?page=2.
            params.remove("URL");
            HttpUrl.Builder builder = HttpUrl.get(
                UrlBuilder.buildUrl(url)
            ).newBuilder();

            //setup GET fields
            for (Enumeration<String> fields = params.keys(); fields.hasMoreElements(); ) {
                String key = fields.nextElement();
                builder.addQueryParameter(key, (String) params.get(key));
            }

            String requestUrl = builder.build().toString();
            final Request request = new Request.Builder().headers(context).url(requestUrl).build();
            listener.onRequestStarted(url);
            Response response = client.newCall(request).execute();
            if (response.isSuccessful() == true) {
                AppLog.debug("HttpRequest", response.request().toString());
                listener.onResponse(url, response);
            }
            else {
                response.close();
                listener.onRequestFailed(url);
            }
        } catch (NumberFormatException e) {
            //we do not know which url is using this call
            AppLog.error("HttpRequest", "exception in doGet (0)", e);
            // url is still 0 when the id could not be parsed, so listeners see onRequestFailed(0)
            // with no onRequestStarted before it.
            listener.onRequestFailed(url);

        } catch (IOException e) {
            AppLog.error("HttpRequest", "exception in doGet (1)", e);
            listener.onRequestFailed(url);

        }
    }

    /**
     * Both branches POST; false runs the POST on the calling thread.
     */
    public void request(Hashtable params, Headers context, final boolean inBackground) {
        if(inBackground) {
            HttpRequestTask task = new HttpRequestTask(params, context);
            // THREAD_POOL_EXECUTOR lets several tasks run in parallel instead of queuing on
            // AsyncTask's serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else {
            runPost(params, context);
        }
    }

    /**
     * Posts the request synchronously and returns the response body,
     * or null when the request fails.
     */
    public String fetchString(final Hashtable request, final Hashtable cfg) {
        //prepare the fetching data
        int iUrl = Integer.parseInt((String) request.get("URL"));
        // The parseInt above is not caught, so a missing or non-numeric id throws
        // NumberFormatException to the caller.
        String sUrl = UrlBuilder.buildUrl(iUrl);
        if(sUrl == null) return null;

        //create a post entity
        request.remove("URL");
        FormBody.Builder builder = new FormBody.Builder();
        //setup all post fields
        for (Enumeration<String> fields = request.keys(); fields.hasMoreElements(); ) {
            String key = fields.nextElement();
            builder.add(key, (String) request.get(key));
        }
        FormBody requestBody = builder.build();

        // cfg maps header names to values, and Headers.of copies them into the request headers.
        final Headers context = Headers.of(cfg);
        final Request req = new Request.Builder().headers(context).url(sUrl).post(requestBody).build();
        try {
            Response thisresponse = client.newCall(req).execute();
            if (thisresponse.isSuccessful() == true) {
                AppLog.debug("HttpRequest", thisresponse.request().toString());
                // string() reads the whole body into memory and closes the response.
                return thisresponse.body().string();
            }
            else {
                thisresponse.close();
                // The CommandException carries the URL, so the warning log shows which endpoint
                // returned this code.
                AppLog.warn("HttpRequest", "bad response code: " + thisresponse.code(), new CommandException(sUrl));
            };
        } catch (IOException e) {
            AppLog.error("HttpRequest", "exception in doPost ", e);
        }
        return null;
    }

    /**
     * Posts the request synchronously and returns the response body,
     * or an empty string when the request fails.
     */
    public String postForString(final Hashtable request, final Headers context) {

        int url = 0;
        String sUrl = null;
        FormBody requestBody = null;
        try {
            url =  Integer.valueOf((String) request.get("URL")).intValue();
            sUrl = UrlBuilder.buildUrl(url);
            //setup post tuple
            FormBody.Builder builder = new FormBody.Builder();
            //setup all post fields
            for (Enumeration<String> fields = request.keys(); fields.hasMoreElements(); ) {
                String key = fields.nextElement();
                builder.add(key, (String) request.get(key));
            }
            // As in runPost, the id has already been added to the body as a form field.
            requestBody = builder.build();
        } catch (NumberFormatException e) {
            //we do not know which url is using this call
            AppLog.error("HttpRequest", "exception in doPost (0)", e);
        }

        request.remove("URL");
        final Request req = new Request.Builder().headers(context).url(sUrl).post(requestBody).build();
        try {
            Response thisresponse = client.newCall(req).execute();
            if (thisresponse.isSuccessful() == true) {
                // A non-2xx response returns "" with no listener call; only an IOException reaches
                // onRequestFailed.
                return thisresponse.body().string();
            }
            thisresponse.close();
        } catch (IOException e) {
            AppLog.error("HttpRequest", "exception in doPost ", e);
            listener.onRequestFailed(url);
        }
        return "";
    }
}
