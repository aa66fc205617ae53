package app.controller;

import S1.A_2;
import S1.p_2;
import S1.r_2;
import S1.s_2;
import S1.v_2;
import S1.y_2;

import android.os.AsyncTask;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import logging.AppLog;

public class HttpRequester {
    private HttpResponseListener listener = null;
    /**
     * One client and one in-memory cookie jar are shared by every request from this instance.
     */
    private final v_2 client =  new v_2.b_2().b(new CookieStore()).a();

    public HttpRequester(HttpResponseListener cb) {
        listener = cb;
    }

    /**
     * Runs the POST on the pool executor so the calling thread does not block.
     */
    private class HttpRequestTask extends AsyncTask<Void, Void, Void> {

        private Hashtable params;
        private r_2 context;
        public HttpRequestTask(Hashtable p, r_2 c) {
            params = p;
            context = c;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            HttpRequester.this.runPost(params, context);
            return null;
        }
    }

    /**
     * The "URL" entry picks the endpoint; it must be a numeric string.
     */
    private void runPost(Hashtable params, r_2 context) {

        int url = 0;
        String sUrl = null;
        p_2 requestBody = null;
        try {
            url =  Integer.valueOf((String) params.get("URL")).intValue();
            sUrl = UrlBuilder.buildUrl(url);
            //setup post tuple
            p_2.a_2 builder = new p_2.a_2();
            //setup all post fields
            for (Enumeration<String> fields = params.keys(); fields.hasMoreElements(); ) {
                String key = fields.nextElement();
                builder.a(key, (String) params.get(key));
            }
            requestBody = builder.b();
        } catch (NumberFormatException e) {
            //we do not know which url is using this call
            AppLog.error("HttpRequest", "exception in doPost (0)", e);
        }

        // Removes the id from the caller's table, so the same table cannot be reused as is.
        params.remove("URL");
        final y_2 request = new y_2.a_2().d(context).i(sUrl).f(requestBody).a();
        listener.onRequestStarted(url);

        try {
            A_2 response = client.v(request).b();
            if (response.t() == true) {
                AppLog.debug("HttpRequest", response.z().toString());
                listener.onResponse(url, response);
            }
            else {
                listener.onRequestFailed(url);
            }
        } catch (IOException e) {
            AppLog.error("HttpRequest", "exception in doPost ", e);
            listener.onRequestFailed(url);
        }
    }

    public void doGet(Hashtable params, r_2 context) {
        int url = 0;
        try {
            url =  Integer.valueOf((String) params.get("URL")).intValue();
            // Removed before the query is built, so the id is not sent as a parameter.
            params.remove("URL");
            s_2.a_2 builder = s_2.r(
                UrlBuilder.buildUrl(url)
            ).p();

            //setup GET fields
            for (Enumeration<String> fields = params.keys(); fields.hasMoreElements(); ) {
                String key = fields.nextElement();
                builder.b(key, (String) params.get(key));
            }

            String requestUrl = builder.c().toString();
            final y_2 request = new y_2.a_2().d(context).i(requestUrl).a();
            listener.onRequestStarted(url);
            A_2 response = client.v(request).b();
            if (response.t() == true) {
                AppLog.debug("HttpRequest", response.z().toString());
                listener.onResponse(url, response);
            }
            else {
                listener.onRequestFailed(url);
            }
        } catch (NumberFormatException e) {
            //we do not know which url is using this call
            AppLog.error("HttpRequest", "exception in doGet (0)", e);
            listener.onRequestFailed(url);

        } catch (IOException e) {
            AppLog.error("HttpRequest", "exception in doGet (1)", e);
            listener.onRequestFailed(url);

        }
    }

    /**
     * Despite the flag name, both branches POST; false runs the POST on the calling thread.
     */
    public void request(Hashtable params, r_2 context, final boolean usePost) {
        if(usePost) {
            HttpRequestTask task = new HttpRequestTask(params, context);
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
        String sUrl = UrlBuilder.buildUrl(iUrl);
        // buildUrl never returns null, so this check never returns early.
        if(sUrl == null) return null;

        //create a post entity
        request.remove("URL");
        p_2.a_2 builder = new p_2.a_2();
        //setup all post fields
        for (Enumeration<String> fields = request.keys(); fields.hasMoreElements(); ) {
            String key = fields.nextElement();
            builder.a(key, (String) request.get(key));
        }
        p_2 requestBody = builder.b();

        final r_2 context = r_2.g(cfg);
        final y_2 req = new y_2.a_2().d(context).i(sUrl).f(requestBody).a();
        try {
            A_2 thisresponse = client.v(req).b();
            if (thisresponse.t() == true) {
                AppLog.debug("HttpRequest", thisresponse.z().toString());
                return thisresponse.b().t();
            }
            else {
                AppLog.warn("HttpRequest", "bad response code: " + thisresponse.e(), new CommandException(sUrl));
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
    public String postForString(final Hashtable request, final r_2 context) {

        int url = 0;
        String sUrl = null;
        p_2 requestBody = null;
        try {
            url =  Integer.valueOf((String) request.get("URL")).intValue();
            sUrl = UrlBuilder.buildUrl(url);
            //setup post tuple
            p_2.a_2 builder = new p_2.a_2();
            //setup all post fields
            for (Enumeration<String> fields = request.keys(); fields.hasMoreElements(); ) {
                String key = fields.nextElement();
                builder.a(key, (String) request.get(key));
            }
            requestBody = builder.b();
        } catch (NumberFormatException e) {
            //we do not know which url is using this call
            AppLog.error("HttpRequest", "exception in doPost (0)", e);
        }

        // Removed after the body was built, so the id is posted as a field.
        request.remove("URL");
        final y_2 req = new y_2.a_2().d(context).i(sUrl).f(requestBody).a();
        try {
            A_2 thisresponse = client.v(req).b();
            // A non-success status returns an empty string without notifying the listener.
            if (thisresponse.t() == true) {
                return thisresponse.b().t();
            }
        } catch (IOException e) {
            AppLog.error("HttpRequest", "exception in doPost ", e);
            listener.onRequestFailed(url);
        }
        return "";
    }
}
