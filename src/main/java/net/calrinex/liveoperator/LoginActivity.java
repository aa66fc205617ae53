package net.calrinex.liveoperator;

import app.controller.ClientPeer;
import controller.ClientPeerImpl;
import app.controller.UrlBuilder;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.HttpUrl;
import okhttp3.Request;

import app.util.AppLog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Calendar;

import net.calrinex.liveoperator.peer.data.Credentials;

import org.json.JSONObject;

/**
 * Login screen
 */
public class LoginActivity extends Activity {

    // Values of the login form at the time of the login attempt.
    private String companyCode, nickname, passwordToSend;
    private boolean rememberCreds;

    static LoginActivity getSelf(net.calrinex.liveoperator.LoginActivity activity){
        return activity.self;
    }

    static String getCompanyCode(net.calrinex.liveoperator.LoginActivity activity){
        return activity.companyCode;
    }

    static String getNickname(net.calrinex.liveoperator.LoginActivity activity){
        return activity.nickname;
    }

    static String getPassword(net.calrinex.liveoperator.LoginActivity activity){
        return activity.passwordToSend;
    }

    static boolean getRememberCreds(net.calrinex.liveoperator.LoginActivity activity){
        return activity.rememberCreds;
    }

    // UI references.
    private EditText companyCodeView, nicknameView, passwordView;
    private CheckBox rememberCreds_cb;
    private View formView, progressView;
    private TextView progressTextView;
    private UserInterfaceSwitcher userInterfaceSwitcher = null;
    private net.calrinex.liveoperator.LoginActivity self = this;
    ClientPeer session = null;

    static View getFormView(net.calrinex.liveoperator.LoginActivity activity){
        return activity.formView;
    }

    static View getProgressView(net.calrinex.liveoperator.LoginActivity activity){
        return activity.progressView;
    }

    static void showErrorOn(net.calrinex.liveoperator.LoginActivity activity, String message){
        activity.showError(message);
    }

    static void showProgressOn(net.calrinex.liveoperator.LoginActivity activity, boolean show){
        activity.showProgress(show);
    }

    /**
     * Returns the digest as lowercase hex from a positive BigInteger, so leading zero digits are
     * dropped and the result can be shorter than 32 characters. Any failure is logged and returns
     * null, so callers must handle null.
     */
    public static String md5Hash(String s){
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes("UTF-8"));
            return new BigInteger(1, digest.digest()).toString(16);
        }catch(Throwable t){
            AppLog.error("LoginActivity", "MD5 hashing failed", t);
            return null;
        }
    }

    /**
     * Starts as the current time and is overwritten in onCreate before confirmLogin can run.
     */
    Calendar expiryDate = Calendar.getInstance();
    /**
     * Once the current time is past expiryDate, only the expiry dialog is shown and no connection
     * is made. Otherwise an info dialog is shown, and its OK button starts the credential login.
     */
    public void confirmLogin() {
        runOnUiThread(
            new Runnable() {
                public void run() {
                    if(Calendar.getInstance().after(expiryDate)) {
                        showProgressOn(net.calrinex.liveoperator.LoginActivity.getSelf(net.calrinex.liveoperator.LoginActivity.this), false);
                        AlertDialog.Builder builder = new AlertDialog.Builder(net.calrinex.liveoperator.LoginActivity.getSelf(net.calrinex.liveoperator.LoginActivity.this));
                        AlertDialog dialog = builder.setTitle(getText(R.string.txt_trialmode)).
                                setMessage(getText(R.string.txt_trial_expired)).
                                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).create();
                        dialog.show();
                        return;
                    }


                    AlertDialog.Builder builder = new AlertDialog.Builder(net.calrinex.liveoperator.LoginActivity.getSelf(net.calrinex.liveoperator.LoginActivity.this));
                    AlertDialog dialog = builder.setTitle(getText(R.string.error_title)).
                            setMessage(getText(R.string.trial_version_info)).
                            setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Uses the field values stored by the last attemptLogin or
                                    // onCreate, not what the form holds now.
                                    session.connectWithCredentials(getNickname(net.calrinex.liveoperator.LoginActivity.this), getPassword(net.calrinex.liveoperator.LoginActivity.this), getCompanyCode(net.calrinex.liveoperator.LoginActivity.this), getRememberCreds(net.calrinex.liveoperator.LoginActivity.this));
                                }
                            }).create();
                    dialog.show();

                }
            }
        );
    }

    /**
     * Ask the server for the status of the saved SSO session and return it via callback
     * (0 when there is no saved session or the check failed).
     */
    private void checkSsoStatus(final SsoCheckCallback callback) {
        // SsoLoginCallback uses the same preferences file, and it writes the "sid" read here.
        SharedPreferences settings = getSharedPreferences("LoginActivity.SSO", MODE_PRIVATE);
        String sessionID = settings.getString("sid", null);

        // Without a saved session id the result is 0 and no request is sent.
        if(sessionID == null) {
            callback.onResult(0);
            return;
        }

        HttpUrl resourceUrl = new HttpUrl.Builder()
            .scheme(ssoBase.scheme())
            .host(ssoBase.host())
            .port(ssoBase.port())
            .addPathSegment("sso")
            .addPathSegment("ssostatus")
            .addQueryParameter("sid", sessionID)
            .build();

        Request ssoCheck = new Request.Builder()
            .url(resourceUrl)
            .get()
            .build();

        // Both callbacks run off the UI thread, so anything that touches views must go through
        // runOnUiThread.
        httpClient.newCall(ssoCheck).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onResult(0);
                AppLog.error("LoginActivity", "ssoCheck() failed", e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Stays 0 unless the reply is successful and its status starts with "ok". The
                // finally block ensures the callback fires exactly once per response, even when
                // the JSON fails to parse.
                int status = 0;
                try {
                    if(!response.isSuccessful()) {
                        AppLog.warn("LoginActivity", "ssoCheck() failed: "+response.toString());
                        response.close();
                    } else {
                        String reply = response.body().string();
                        JSONObject ssoData = new JSONObject(reply);

                        String statusString = ssoData.getString("status");

                        // Any status starting with "ok" stores the profile fields. Only an exact
                        // "ok" gives 2, and any other "ok…" text gives 1.
                        if(statusString.startsWith("ok")) {
                            SharedPreferences.Editor settingsEditor = settings.edit();
                            settingsEditor.putString("sso_name",  ssoData.getString("name"));
                            settingsEditor.putString("sso_email", ssoData.getString("email"));
                            settingsEditor.putString("sso_extId", ssoData.getString("extId"));
                            // commit() writes synchronously, so the profile is saved before the
                            // callback sees the status.
                            settingsEditor.commit();

                            status = statusString.equals("ok") ? 2 : 1;
                        }
                    }
                } catch(Throwable t) {
                    AppLog.error("LoginActivity", "ssoCheck() failed", t);
                } finally {
                    callback.onResult(status);
                }
            }
        });
    }

    /**
     * Perform SSO login to server (hitting <provider> endpoint argument specified).
     *
     * It goes to server and returns details for the browser login thing.
     *
     * @param provider      SSO provider identifier (e.g., "google" or "microsoft").
     * @param ssoStatus     Result returned by checkSsoStatus() (0 == no saved SSO session).
     */
    private void performSsoLogin(final String provider, final int ssoStatus) {
        // Check for valid SSO credentials. If they exist, we log in using those saved credentials
        // immediately on the main thread.
        if(ssoStatus == 1) {
            // The status callback arrives on an HTTP thread, and attemptSavedLogin touches views.
            runOnUiThread(() -> attemptSavedLogin());
            return;
        }

        // The fallback URL is percent-encoded because it is embedded as a value inside the intent
        // URL's ';'-separated fields.
        try {
            // Build the browser fallback URL
            final String browserFallbackUrl = URLEncoder.encode(UrlBuilder.buildUrl(21), "UTF-8");
            // Pack redirect as an intent URL so that the android system will automatically detect
            // it.
            String redirectUrl = "intent://ssoredirect/#Intent;scheme=calrinex;package=net.calrinex.liveoperator;S.browser_fallback_url=" + browserFallbackUrl + ";end";

            HttpUrl resourceUrl = new HttpUrl.Builder()
                    .scheme(ssoBase.scheme())
                    .host(ssoBase.host())
                    .port(ssoBase.port())
                    .addPathSegment("sso")
                    .addPathSegment("ssologin")
                    .addPathSegment(provider)
                    .addQueryParameter("redirect", redirectUrl)
                    .build();

            Request loginRequest = new Request.Builder()
                    .url(resourceUrl)
                    .get()
                    .build();

            // On success, SsoLoginCallback saves the new session and opens the provider's auth
            // page.
            httpClient.newCall(loginRequest).enqueue(new SsoLoginCallback(this, provider));
        } catch (UnsupportedEncodingException e) {
            AppLog.error("LoginActivity", "ssoLogin() failed", e);
        }
    }

    // Microsoft Azure button was pushed
    private void onMicrosoftClick(View view) {
        startSsoLogin("microsoft");
    }

    // Google Sign In button was pushed
    private void onGoogleClick(View view) {
        startSsoLogin("google");
    }

    // The SSO method goes as follows:
    // +-----------------------------------------------------+
    // | google or microsoft button clicked                  |
    // |               - call checkSsoStatus(callback)       |
    // |                                                     |
    // | callback has status code (0,1 or 2)                 |
    // |                                                     |
    // | callback calls performSsoLogin(provider, status)    |
    // |                                                     |
    // |                 - if(status_code==1) then initiate  |
    // | existing SSO session automatically.                 |
    // |                                                     |
    // |                 - if(status_code!=1) then fetch the |
    // | redirect to send the login to the web panel         |
    // |                   (or popup window/activity, etc.)  |
    // +-----------------------------------------------------+

    /**
     * Convenience method to encapsulate the "SSO login" flow,
     * as described in comment above.
     *
     * @param provider Name of SSO service provider: for Google it is "google", and for
     *                 Microsoft it is "microsoft".
     */
    private void startSsoLogin(final String provider) {
        // The status check is asynchronous, so the login step runs from its callback rather than
        // after this call returns.
        checkSsoStatus(status -> performSsoLogin(provider, status));
    }

    // When the intent-firing mechanism gets back to us with the redirect,
    // we can use this to process the request
    private void onSsoStatusResult(int status) {
        // Any non-zero status logs in here, including 2. This differs from performSsoLogin, which
        // auto-logs in only on 1.
        if(status != 0) {
            // Connect with saved creds
            runOnUiThread(() -> attemptSavedLogin());
        }
    }

    /**
     * Attempt login using the saved credentials.
     */
    private void attemptSavedLogin() {

        // Reset errors
        hideError();
        // This runs without form validation, and rememberCreds is not re-read from the checkbox.
        companyCodeView.setError(null);
        nicknameView.setError(null);
        passwordView.setError(null);

        // Store values at the time of the login attempt.
        companyCode = companyCodeView.getText().toString();
        nickname = nicknameView.getText().toString();
        // The password is stored but not passed to connectSso, which receives only the company
        // code and nickname.
        passwordToSend = passwordView.getText().toString();

        // show progress spinner indicating login process
        progressTextView.setText(R.string.logging_in);
        showProgress(true);

        // connect with SSO instead of the credentials
        session.connectSso(companyCode, nickname);
    }

    private final OkHttpClient httpClient = new OkHttpClient();
    private final HttpUrl ssoBase = HttpUrl.get(System.getProperty("liveoperator.sso.url", "https://operator.calrinex.net:443"));

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);   // Always call the superclass's method first
        setContentView(R.layout.activity_login);
        // The peer must be obtained and given this context before getCredentials, and it reports
        // results back through this activity's public callbacks.
        session = ClientPeerImpl.getInstance();
        session.setContext(this);

        TextView tv = (TextView)findViewById(R.id.build_number);

        if(tv != null) {
            tv.setText("22.00.01");
        }



        // The stored credentials prefill the fields, so the login works without edits on the first
        // attempt.
        Credentials creds = session.getCredentials();
        companyCode = creds.companyCode;
        nickname = creds.nickname;
        passwordToSend  = creds.password;
        rememberCreds = creds.rememberCreds;


        // Set up the login form.
        companyCodeView = (EditText) findViewById(R.id.companycode);
        companyCodeView.setText(companyCode);
        nicknameView = (EditText) findViewById(R.id.nickname);
        nicknameView.setText(nickname);
        passwordView = (EditText) findViewById(R.id.password);
        passwordView.setText(passwordToSend);
        passwordView
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int id,
                                                  KeyEvent keyEvent) {
                        // Handles both action id 100 and IME_NULL, the value sent for a hardware
                        // Enter key.
                        if (id == 100 || id == EditorInfo.IME_NULL) {
                            attemptLogin();
                            return true;
                        }
                        return false;
                    }
                });

        rememberCreds_cb = (CheckBox)findViewById(R.id.rememberCreds_cb);
        rememberCreds_cb.setChecked(rememberCreds);

        formView = findViewById(R.id.login_form);
        progressView = findViewById(R.id.login_progress);
        progressTextView = (TextView)findViewById(R.id.login_progress_text);

        Button mSignInButton = (Button) findViewById(R.id.login_button);
        mSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        findViewById(R.id.forgotpassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                        getString(R.string.forgot_password_url)));
                startActivity(intent);
            }
        });

        // Set up SSO button listeners
        View ssoGoogle = findViewById(R.id.sso_google);
        ssoGoogle.setOnClickListener(this::onGoogleClick);

        View ssoMicrosoft = findViewById(R.id.sso_microsoft);
        ssoMicrosoft.setOnClickListener(this::onMicrosoftClick);

        // Creds has company code, so focus on button
        if(companyCode != null && !companyCode.isEmpty()) {
            mSignInButton.setFocusable(true);
            mSignInButton.setFocusableInTouchMode(true);
            mSignInButton.requestFocus();
        }

        // confirmLogin compares against this date, down to the minute.
        expiryDate.set(2013, Calendar.JULY, 15, 23, 59);

        // When we are redirected to the calrinex://ssoredirect URI via a browser window,
        // it will invoke this activity (since the URL scheme maps to this Activity).
        // We can fire a check against the server to see if the SSO was successful, so we
        // can auto-login in that case.
        Uri dataUri = getIntent().getData();
        if(dataUri != null && dataUri.toString().startsWith("calrinex://ssoredirect")) {
            checkSsoStatus(status -> onSsoStatusResult(status));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v("LoginActivity", "onResume");

        // Marks this activity as visible on every resume, including a return from the browser.
        userInterfaceSwitcher = UserInterfaceSwitcher.getInstance();
        userInterfaceSwitcher.setVisibleActivity(this, R.layout.activity_login);
    }

    private void showError(String text){
        LinearLayout errorLayout = (LinearLayout)this.findViewById(R.id.error_layout);

        if(errorLayout != null) {
            TextView textView = (TextView) this.findViewById(R.id.error_text);
            if(textView != null ) {
                errorLayout.setVisibility(View.VISIBLE);
                textView.setText(text);
            }
        }
    }


    private void hideError(){
        LinearLayout errorLayout = (LinearLayout)this.findViewById(R.id.error_layout);

        if(errorLayout != null) {
            TextView textView = (TextView) this.findViewById(R.id.error_text);
            if(textView != null ) {
                // INVISIBLE rather than GONE keeps the error area's space, so the form does not
                // shift.
                errorLayout.setVisibility(View.INVISIBLE);
                textView.setText("");
            }
        }
    }


    /**
     * Attempts to sign in with the account specified by the login form.
     * If there are form errors (invalid company code, missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    public void attemptLogin() {

        // Reset errors
        hideError();
        companyCodeView.setError(null);
        nicknameView.setError(null);
        passwordView.setError(null);

        // Store values at the time of the login attempt.
        companyCode = companyCodeView.getText().toString();
        nickname = nicknameView.getText().toString();
        passwordToSend = passwordView.getText().toString();
        rememberCreds = rememberCreds_cb.isChecked();

        // The checks run in the order password, nickname, company code. Each failure overwrites
        // focusView, so focus lands on the last failing field: company code first, then nickname.
        boolean cancel = false;
        View focusView = null;

        // Check for a valid password.
        if (TextUtils.isEmpty(passwordToSend)) {
            passwordView.setError(getString(R.string.error_field_required));
            cancel = true;
            focusView = passwordView;
        } else if (passwordToSend.length() < 3) {
            passwordView.setError(getString(R.string.error_invalid_password));
            focusView = passwordView;
            cancel = true;
        }

        // Check for a valid user name.
        if (TextUtils.isEmpty(nickname)) {
            nicknameView.setError(getString(R.string.error_field_required));
            focusView = nicknameView;
            cancel = true;
        }

        // Check for a valid company code
        if (TextUtils.isEmpty(companyCode)) {
            companyCodeView.setError(getString(R.string.error_field_required));
            focusView = companyCodeView;
            cancel = true;
        } else if(!TextUtils.isDigitsOnly(companyCode)) {
            companyCodeView.setError(getString(R.string.error_invalid_company_code));
            focusView = companyCodeView;
            cancel = true;
        } else if(parseCompanyCode(companyCode)<=0) {
            companyCodeView.setError(getString(R.string.error_invalid_company_code));
            focusView = companyCodeView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // show progress spinner and connect
            progressTextView.setText(R.string.logging_in);
            showProgress(true);
            session.connectWithCredentials(nickname, passwordToSend, companyCode, rememberCreds);
        }
    }

    // Company codes that don't fit in an int are treated as invalid.
    private static int parseCompanyCode(String code) {
        try {
            return Integer.parseInt(code);
        } catch (NumberFormatException e) {
            return 0;
        }
    }


    /**
     * Shows the progress UI and hides the login form.
     */
    private void showProgress(final boolean show) {

        // Fade in the progress spinner and fade out the login form.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Both views are made visible before fading so the fade-in can be seen. The end listeners
        // then set the final visibility, using GONE so the hidden view takes no space.
        progressView.setVisibility(View.VISIBLE);
        progressView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        getProgressView(net.calrinex.liveoperator.LoginActivity.this)
                                .setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                });

        formView.setVisibility(View.VISIBLE);
        formView.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        getFormView(net.calrinex.liveoperator.LoginActivity.this)
                                .setVisibility(show ? View.GONE : View.VISIBLE);
                    }
                });

    }


    private void showLoginFailure(String reason) {
        // show failure messages to user
        showProgress(false);
        showError(reason);
    }

    /**
     * Codes 100 and 101 also clear and focus the offending field, and codes 12 and 13 map to the
     * network message. Only the error display is posted to the UI thread.
     */
    public void onLoginError(int reason, final String detailed) {
        final String reasonToDisplay;
        if (reason == 100) {
            reasonToDisplay = getString(R.string.bad_name);
            if (nicknameView != null) {
                nicknameView.setText("");
                nicknameView.requestFocus();
            }
        } else if(reason == 101) {
            reasonToDisplay = getString(R.string.bad_companycode);
            if (companyCodeView != null) {
                companyCodeView.setText("");
                companyCodeView.requestFocus();
            }
        } else if(reason == 102) {
            reasonToDisplay = getString(R.string.login_failed_password_not_set);
        } else if((reason == 12) || (reason == 13)) {
            reasonToDisplay = getString(R.string.isp_problem);
        } else {
            reasonToDisplay = getString(R.string.generic_login_failure_reason);
        }

        runOnUiThread(() -> showLoginFailure(reasonToDisplay));
    }

    /**
     * MainActivity is started before this activity finishes, so Back does not return to the login
     * screen.
     */
    public void onLoginSuccess() {
        runOnUiThread(
            new Runnable() {
                public void run() {
                    startActivity(new Intent(net.calrinex.liveoperator.LoginActivity.getSelf(net.calrinex.liveoperator.LoginActivity.this), MainActivity.class));
                    showProgressOn(getSelf(net.calrinex.liveoperator.LoginActivity.this), false);
                    getSelf(net.calrinex.liveoperator.LoginActivity.this).finish();
                }
            }
        );
    }

    public void showNetworkError() {
        runOnUiThread(
            new Runnable() {
                public void run() {
                    showProgressOn(getSelf(net.calrinex.liveoperator.LoginActivity.this), false);
                    showErrorOn(net.calrinex.liveoperator.LoginActivity.this, getResources().getString(R.string.isp_problem));
                }
            }
        );
    }

    /**
     * Simple interface that permits you to pass a closure
     * for the "onResult()" method.
     */
    private interface SsoCheckCallback {
        void onResult(int status);
    }


}
