package com.draratro.smarttennissensor.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.draratro.csx.execute.api.result.ResultCode;
import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.setup.AlertDialogFragment;
import com.draratro.smarttennissensor.app.setup.AlertDialogFragment.AlertDialogListener;
import com.draratro.smarttennissensor.app.setup.BaseActivity2;
import com.draratro.smarttennissensor.app.dialog.ProgressDialogFragment;
import com.draratro.smarttennissensor.app.signinprocess.SignInInfo;
import com.draratro.smarttennissensor.server.ServerAccessManager;
import com.draratro.smarttennissensor.server.exception.ServerAccessException;
import com.draratro.smarttennissensor.server.exception.ServerAccessException.Cause;
import com.draratro.smarttennissensor.server.net.LoadTask;
import com.draratro.smarttennissensor.util.AppLogger;
import com.draratro.smarttennissensor.util.NetworkUtil;

public class SignInActivity extends BaseActivity2 {

    private static final String TAG = "SignInActivity";

    private final String scheme = "com.draratro.smarttennissensor";

    private final String host = "websso";

    /**
     * Searched in the whole redirect URI string; everything after it, to the end of the string, is
     * parsed as a `ResultCode`.
     */
    private final String param = "error_code=";

    private ProgressBar progressBar;

    private WebView webView;

    /**
     * Starts true so no dialog is shown before the first `onResume`.
     */
    private boolean paused = true;

    /**
     * Set by `showError` while paused and shown from `onResume`; cleared once the dialog has
     * really been shown.
     */
    private ServerAccessException pendingError = null;

    /**
     * Each task reference is kept so a new run can cancel the previous one and `onDestroy` can
     * cancel whatever is still running.
     */
    private LoadTask<Void, String> signInUrlTask = null;

    private LoadTask<String, SignInInfo> signInTask = null;

    private LoadTask<Void, Void> signOutTask = null;

    /** Showing ProgressDialog. */
    private ProgressDialogFragment progressDialog;

    /**
     * True only when `showProgressDialog` was asked to show while paused; `onResume` then shows
     * it, and `dismissProgressDialog` clears it so a finished load does not show a stale dialog
     * later.
     */
    private boolean resultPending = false;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before `setContentView`, so this call has to stay
        // first.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.login);
        progressBar = (ProgressBar) findViewById(R.id.login_progress);
        webView = (WebView) findViewById(R.id.login_webview);

        progressBar.setProgress(0);
        // The in-layout bar stays hidden until `onPageStarted` shows it.
        progressBar.setVisibility(View.GONE);

        setProgressBarVisibility(true);
        setProgressBarIndeterminate(true);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(final WebView webView, final int progress) {
                // `WebChromeClient` reports page progress from 0 to 100, which drives the
                // in-layout bar directly.
                progressBar.setProgress(progress);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(final WebView view, final String url) {
                AppLogger.logDebug(TAG, "WebViewClient:onPageFinished:" + url);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
                AppLogger.logDebug(TAG, "WebViewClient:onPageStarted:" + url);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(
                    final WebView view,
                    final int errorCode,
                    final String description,
                    final String failingUrl) {
                AppLogger.logDebug(TAG, "[WebViewClient:onReceivedError] errorCode : " + errorCode);

                // Negative codes are the `WebViewClient` `ERROR_*` failures; they hide the page
                // and go through sign-out. Other codes are left to the default handling.
                if (errorCode < 0) {
                    view.setVisibility(View.GONE);

                    ServerAccessException exp = null;
                    // The cause chosen here decides the message the user sees: `COMMON_APP_ERROR`
                    // when a network is connected, `NETWORK_OUTSIDE` when it is not.
                    if (NetworkUtil.isNetworkConnected(SignInActivity.this)) {
                        exp = new ServerAccessException(
                                "received error.",
                                ServerAccessException.Reason.Auth_SignIn_WebView,
                                Cause.COMMON_APP_ERROR);
                    } else {
                        exp = new ServerAccessException(
                                "received error.",
                                ServerAccessException.Reason.Auth_SignIn_WebView,
                                Cause.NETWORK_OUTSIDE);
                    }

                    execSignOutTask(exp);
                } else {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }
            }

            @Override
            public void onReceivedSslError(
                    final WebView view,
                    final SslErrorHandler handler,
                    final SslError error) {
                AppLogger.logDebug(TAG, "onReceivedSslError");
                view.setVisibility(View.GONE);
                // Cancelling the handler stops the load instead of proceeding past the certificate
                // error; the page is hidden and the sign-out and error path follows.
                handler.cancel();

                ServerAccessException sslExp = new ServerAccessException(
                        "received SSL error.",
                        ServerAccessException.Reason.Auth_SignIn_WebView,
                        Cause.SSL_ERROR);
                execSignOutTask(sslExp);
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                AppLogger.logDebug(TAG, "shouldOverrideUrlLoading url=" + url);

                Uri uri = Uri.parse(url);
                boolean result = true;
                // Only the app's own redirect is handled here; any other URL gets the default
                // behaviour through `super`.
                if (uri.getScheme().equals(scheme) && uri.getHost().equals(host)) {
                    String uriString = uri.toString();
                    int startIndex = uriString.indexOf(param);
                    if (startIndex != -1) {
                        // For example, `...websso?error_code=X` yields the substring `X` for
                        // `ResultCode.fromCode`.
                        ResultCode errorCode = ResultCode.fromCode(uriString.substring(startIndex + param.length()));
                        if (errorCode == ResultCode.AuthenticationFailed) {
                            // Result 4 is the same code `onBackPressed` sets, and no sign-out is
                            // run for this case.
                            setResult(4);
                            finish();
                        } else {
                            ServerAccessException exp = new ServerAccessException(
                                    "",
                                    ServerAccessException.Reason.Auth_SignIn_WebView,
                                    errorCode);
                            AppLogger.logError(TAG, "[shouldOverrideUrlLoading] error: " + exp.toString());

                            execSignOutTask(exp);
                        }
                    } else {
                        // A redirect without an error code carries the sign-in data in its query,
                        // which `execSignInTask2` forwards to `signIn`.
                        execSignInTask2(uri);
                    }
                } else {
                    result = super.shouldOverrideUrlLoading(view, url);
                }

                return result;
            }
        });

        // In debug token mode the web page is skipped entirely; an empty `Uri` with no query is
        // passed straight to the sign-in task.
        if (ServerAccessManager.getInstance(this).isDebugTokenMode()) {
            Uri uri = new Uri.Builder().build();
            execSignInTask2(uri);
        } else {
            execGetSignInUrlTask();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        AppLogger.logDebug(TAG, "called onDestroy().");

        // Cancels any task still running when the activity is destroyed.
        cancelGetSignInUrlTask();
        cancelSignInTask();
        cancelSignOutTask();
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused  = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        if (pendingError != null) {
            showError(pendingError);
        } else if (resultPending) {
            showProgressDialog();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first walks the `WebView` history; only when there is none left does it leave with
        // result 4.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            setResult(4);
            finish();
        }
    }

    private void execGetSignInUrlTask() {
        AppLogger.logDebug(TAG, "called execGetSignInURLTask()");

        // Cancelling first guarantees at most one URL task is active.
        cancelGetSignInUrlTask();

        signInUrlTask = new LoadTask<Void, String>(getApplicationContext()) {
            @Override
            protected String loadInBackground(
                    final ServerAccessManager accessor, final Void param) throws ServerAccessException {
                // The redirect URI passed here is the one `shouldOverrideUrlLoading` later waits
                // for.
                return accessor.getSignInUrl(scheme + "://" + host);
            }

            @Override
            protected void onPreLoad() {
                showProgressDialog();
            }

            @Override
            protected void onLoadSucceeded(final String result) {
                AppLogger.logDebug(TAG, "called GetSignInURLTask#postProc");

                // Navigation from here on is handled by the `WebViewClient` set in `onCreate`.
                webView.loadUrl(result);
            }

            @Override
            protected void onLoadFailed(final ServerAccessException exp) {
                // A failed URL fetch is routed through sign-out before the error is shown, like
                // every other failure path.
                execSignOutTask(exp);
            }

            @Override
            protected void onLoadComplete() {
                dismissProgressDialog();
            }
        };
        signInUrlTask.execute();
    }

    private void execSignInTask2(final Uri uri) {
        AppLogger.logDebug(TAG, "called execSignInTask().");

        cancelSignInTask();

        signInTask = new LoadTask<String, SignInInfo>(getApplicationContext()) {
            @Override
            protected SignInInfo loadInBackground(
                    final ServerAccessManager accessor,
                    final String query) throws ServerAccessException {
                return accessor.signIn(query);
            }

            @Override
            protected void onLoadSucceeded(final SignInInfo info) {
                // Result 2 with the info under this key is what
                // `SignInConfirmActivity.onActivityResult` checks for; a null info returns 3 with
                // no extra.
                if (info != null) {
                    Intent intent = new Intent();
                    intent.putExtra("com.draratro.smarttennissensor.app.SignInActivity.SIGNIN_INFO", info);
                    setResult(2, intent);
                } else {
                    setResult(3);
                }

                finish();
            }

            @Override
            protected void onLoadFailed(final ServerAccessException exp) {
                execSignOutTask(exp);
            }
        };

        // `getQuery` passes the redirect's query part, without the `?`, to `signIn`.
        signInTask.execute(uri.getQuery());
    }

    private void showError(final ServerAccessException error) {
        // Dismiss progress dialog.
        dismissProgressDialog();

        // The failure result is set before the dialog, so it stands however the activity ends
        // afterwards.
        setResult(3);

        if (!paused) {
            AlertDialogFragment alertDialog = new AlertDialogFragment();
            alertDialog.setMessage(error.buildDisplayMessage(getApplicationContext()));
            alertDialog.setPositiveText(getResources().getString(R.string.common_ok));
            alertDialog.setCallback(new AlertDialogListener() {
                @Override
                public void onPositiveClick() {
                    finish();
                }

                @Override
                public void onNegativeClick() {
                    finish();
                }

                @Override
                public void onCancelled() {
                    finish();
                }
            });

            alertDialog.showDialog(getSupportFragmentManager());
            // Cleared so `onResume` does not show the same error a second time.
            pendingError = null;
        } else {
            // While paused, keep the error and show it in onResume().
            pendingError = error;
        }
    }

    /** Shows the progress dialog, or defers it until resumed. */
    private void showProgressDialog() {
        if (!paused) {
            progressDialog = new ProgressDialogFragment();
            progressDialog.setMessage(getString(R.string.notification_update_wait));
            progressDialog.hideTitle();
            progressDialog.setCancelable(false);
            progressDialog.setCancelableLegacy(false);
            progressDialog.showDialog(getSupportFragmentManager());
        }
        // Records whether the dialog was deferred: true only if paused, so `onResume` shows it
        // later, and false once it has been shown.
        resultPending = paused;
    }

    private void dismissProgressDialog() {
        // Cleared before dismissing so a deferred dialog is not shown after the work it covered
        // has ended.
        resultPending = false;
        if (progressDialog != null) {
            progressDialog.clearAndDismiss(getSupportFragmentManager());
            progressDialog = null;
        }
    }

    private void execSignOutTask(final ServerAccessException exp) {
        AppLogger.logDebug(TAG, "[execSignOutTask] called.");

        cancelSignOutTask();

        signOutTask = new LoadTask<Void, Void>(getApplicationContext()) {
            @Override
            protected Void loadInBackground(
                    final ServerAccessManager accessor,
                    final Void param) throws ServerAccessException {
                // Sign-out and reset run for every error this task is given, before the user sees
                // the message.
                accessor.signOutAndReset();
                return null;
            }

            // This `exp` is the sign-out error and shadows the captured one; it is ignored, and
            // the next step is decided in `onLoadComplete` from the caller's `exp`.
            @Override
            protected void onLoadFailed(final ServerAccessException exp) {
            }

            @Override
            protected void onLoadComplete() {
                // A non-null error is shown (result 3); null just finishes the activity.
                if (exp != null) {
                    showError(exp);
                } else {
                    finish();
                }
            }
        };
        signOutTask.execute();
    }

    private void cancelGetSignInUrlTask() {
        if (signInUrlTask != null) {
            signInUrlTask.cancel(true);
            // Nulling the field after cancelling makes a repeated cancel call a no-op.
            signInUrlTask = null;
        }
    }

    private void cancelSignInTask() {
        if (signInTask != null) {
            signInTask.cancel(true);
            signInTask = null;
        }
    }

    private void cancelSignOutTask() {
        if (signOutTask != null) {
            signOutTask.cancel(true);
            signOutTask = null;
        }
    }


}
