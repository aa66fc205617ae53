package net.calrinex.liveoperator;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import app.util.AppLog;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.IOException;

import org.json.JSONObject;

/**
 * HTTP 'callback' connected to SSO login page. This object
 * is constructed by net.calrinex.liveoperator.LoginActivity.
 */
class SsoLoginCallback implements Callback {

    // Callback will be made within this context
    final LoginActivity activity;

    // SSO login provider
    final String provider;

    /**
     * Construct callback.
     *
     * @param activity  Set activity member variable to this context.
     * @param provider  Set provider member variable.
     */
    SsoLoginCallback(LoginActivity activity, String provider) {
        // The activity reference is kept for the lifetime of the HTTP call.
        this.activity = activity;
        this.provider = provider;
    }

    /**
     * A network failure is only logged, and the user is shown nothing.
     */
    @Override
    public void onFailure(Call call, IOException e) {
        AppLog.error("LoginActivity", "ssoLogin() failed", e);
    }

    @Override
    public void onResponse(Call call, Response response) {
        try {
            // An unsuccessful response is only logged, so no session is stored and no browser
            // opens.
            if(!response.isSuccessful()) {
                AppLog.warn("LoginActivity", "ssoLogin() failed: "+response.toString());
                response.close();
            } else {
                String reply = response.body().string();
                JSONObject data = new JSONObject(reply);

                // "authURL" is read first, so a reply without it throws before any preferences are
                // changed.
                String authURL = data.getString("authURL");
                SharedPreferences settings = activity.getSharedPreferences("LoginActivity.SSO", Context.MODE_PRIVATE);
                SharedPreferences.Editor settingsEditor = settings.edit();
                // This "sid" is what checkSsoStatus later sends to the ssostatus endpoint.
                settingsEditor.putString("sid", data.getString("sessionID"));
                settingsEditor.putString("secret", data.getString("sessionSecret"));
                settingsEditor.putString("provider", provider);
                // Committed synchronously before the browser opens, so the redirect back finds the
                // session id already saved.
                settingsEditor.commit();

                // Open the auth URL in the browser
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(authURL));
                activity.startActivity(browserIntent);

            }
        } catch (Throwable t) {
            // Any parse or launch error is swallowed here after logging.
            AppLog.error("LoginActivity", "ssoLogin() failed", t);
        }
    }
}
