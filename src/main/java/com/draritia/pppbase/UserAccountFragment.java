/*
 * Shows the user's account as a dialog: name, access status, status of the current protocol set
 * and a notice about stripped content. Its buttons lead to sign-out, downloads, updates,
 * acknowledgement of receipt, or a portal page. Portal pages open in a nested WebViewFragment, but
 * only after an auth cookie has been stored. Those pages can call back through a JavaScript bridge
 * named "Android". A "changeOccurred" message refetches the user's info and rebinds the dialog on
 * the UI thread. bindAccount is the one entry point that fills every section; it runs on view
 * creation, on a configuration change and after such a bridge message.
 */
package com.draritia.pppbase;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.draritia.PPPThurstonCountyMedicOne.R;
import com.google.android.material.snackbar.Snackbar;

import androidx.appcompat.content.res.AppCompatResources;

import java.util.Objects;

public class UserAccountFragment extends DialogFragment {

    /**
     * rootView is the layout currently shown. container is the stable parent returned from
     * onCreateView, so a configuration change can swap rootView without re-creating the fragment's
     * view.
     */
    View rootView = null;
    FrameLayout container = null;

    /**
     * When logout reports failure, the error is logged and the dialog stays open. When it
     * succeeds, the dialog is dismissed before the protocol table reloads its account info.
     */
    private void onSignOutConfirmed(DialogInterface dialog, int which) {
        Boolean result = UserAccount.logout();

        if (result == false) {
            Util.logError("Failed to remove token from keychain.");
        } else {
            // Close this screen and let the protocol table react to the sign out.
            dismiss();
            DataManager.getInstance().protocolTable.reloadAccountInfo();
        }
    }

    /**
     * Wraps create-and-show so the builder can be displayed from a Runnable posted to the UI
     * thread.
     */
    private static void showDialog(AlertDialog.Builder builder) {
        builder.create().show();
    }

    /**
     * An inner, non-static class, so it can reach the enclosing fragment's rootView and
     * bindAccount from page script.
     */
    public class AccountBridge {
        Context context;

        AccountBridge(Context context) {
            this.context = context;
        }

        private void refreshAccount() {
            bindAccount(rootView);
        }


        /**
         * The success flag and token are not consulted; the refresh runs either way. It is posted
         * to the UI thread because it touches views.
         */
        private void onAccountChanged(Boolean succeeded, String token) {
            requireActivity().runOnUiThread(this::refreshAccount);
        }

        /**
         * Page script calls this as Android.PostMessage(type, data); WebView runs such methods on
         * its own background thread. Only the "changeOccurred" type is acted on, and data is not
         * read.
         */
        @JavascriptInterface
        public void PostMessage(String type, String data) {
            if (type.equals("changeOccurred")) {
                UserAccount.fetchMyInfo(this::onAccountChanged);
            }
        }
    }


    /**
     * Only the address travels in the arguments Bundle under "address". The bridge is held in a
     * field set by the constructor; a fragment the system recreates has none.
     */
    public static class WebViewFragment extends DialogFragment {
        public WebView webView = null;

        /**
         * A public no-argument constructor lets the system recreate the fragment; it passes a null
         * bridge.
         */
        public WebViewFragment() {
            this(null);
        }

        public WebViewFragment(AccountBridge bridge) {
            this.bridge = bridge;
        }

        private final AccountBridge bridge;

        /**
         * The path is stored under "address" in the arguments, which is the key onCreateView reads
         * back.
         */
        public static WebViewFragment newInstance(AccountBridge bridge, String path) {
            WebViewFragment fragment = new WebViewFragment(bridge);
            Bundle args = new Bundle();
            args.putString("address", path);
            fragment.setArguments(args);
            return fragment;
        }

        @SuppressLint("SetJavaScriptEnabled")
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View layout = View.inflate(inflater.getContext(), R.layout.webview, null);

            webView = layout.findViewById(R.id.webview);
            WebSettings webSettings = webView.getSettings();

            // JavaScript is needed both by the portal pages and by the bridge registered below.
            webSettings.setJavaScriptEnabled(true);

            // Page alert and confirm calls are shown as native dialogs. Returning true tells
            // WebView the page's script is paused until the JsResult is confirmed or cancelled.
            // Because the dialogs cannot be cancelled, one of their buttons must release it.
            webView.setWebChromeClient(new WebChromeClient() {
                private static void confirmAlert(final JsResult result,
                                                 DialogInterface dialog,
                                                 int i) {
                    result.confirm();
                }

                private static void confirmOk(final JsResult result, DialogInterface dialog, int i) {
                    result.confirm();
                }

                private static void cancelConfirm(final JsResult result, DialogInterface dialog, int i) {
                    result.cancel();
                }

                @Override
                public boolean onJsAlert(WebView view,
                                         String url,
                                         String message,
                                         final JsResult result) {
                    new AlertDialog.Builder(WebViewFragment.this.requireActivity()).
                            setMessage(message).
                            setPositiveButton(R.string.OK, (dialog, i) -> confirmAlert(result, dialog, i)).
                            setCancelable(false).
                            create().
                            show();

                    return true;
                }

                @Override
                public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                    new AlertDialog.Builder(WebViewFragment.this.requireActivity()).
                            setMessage(message).
                            setPositiveButton(R.string.OK, (dialog, i) -> confirmOk(result, dialog, i)).
                            setNegativeButton(R.string.cancel, (dialog, i) -> cancelConfirm(result, dialog, i)).
                            setCancelable(false).
                            create().
                            show();
                    return true;
                }
            });
            webView.setWebViewClient(new WebViewClient() {
                private static void reloadPage(WebView webView, View v) {
                    webView.reload();
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError ex) {
                    // Only the page itself failing gets the message, not one of its images or scripts.
                    if (!request.isForMainFrame())
                        return;
                    // If the network is available, the error description is shown; otherwise a
                    // no-connection message is shown. The bar stays until its retry action reloads
                    // the page.
                    Snackbar snackbar =
                            Snackbar.make(layout,
                                    Util.isNetworkAvailable() ? "onReceivedError : " + ex.getDescription() : Util.getString(R.string.noInternetConnection),
                                    Snackbar.LENGTH_INDEFINITE);

                    snackbar.setAction(R.string.retry, (v) -> reloadPage(view, v));
                    snackbar.show();

                    super.onReceivedError(view, request, ex);
                }
            });

            // requireArguments throws when no arguments were set, and requireNonNull throws when
            // the "address" key is missing.
            String path = requireArguments().getString("address");
            webView.loadUrl(Objects.requireNonNull(path));
            Util.logInfo("Loaded " + path + " in webview");
            // Exposes the bridge to page script as the global Android object; a recreated fragment
            // passes null here.
            webView.addJavascriptInterface(this.bridge, "Android");

            EditText search_query = layout.findViewById(R.id.editText);
            search_query.setFocusable(true);
            search_query.requestFocus();

            // The portal page may need cookies from other sites inside this WebView.
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

            return layout;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            Window window = dialog.getWindow();

            // Keeps the soft keyboard hidden when the dialog window opens, even though the search
            // field requests focus.
            Objects.requireNonNull(window).
                    setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            return dialog;
        }
    }

    private void onRequestsClicked(View ignored) {
        openRequests();
    }

    private void onSignOutClicked(View v) {
        showSignOutDialog();
    }

    private void onDownloadClicked(View v) {
        dismiss();
        DataManager.getInstance().protocolTable.showDownloads();
    }

    private void onUpdateClicked(ProtocolSet protocolSet, View v) {
        dismiss();
        DataManager.getInstance().protocolTable.updateProtocolSet(protocolSet);
    }

    /**
     * The acknowledgement result is ignored; only the protocol-status section of the layout that
     * was captured is rebound.
     */
    private void onAcknowledged(View rootView, Boolean ignored) {
        bindProtocolStatus(rootView);
    }

    private void onAcknowledgeClicked(ProtocolSet protocolSet, View rootView, View v) {
        dismiss();
        UserAccount.acknowledgeReceipt(protocolSet,
                success -> onAcknowledged(rootView, success));
    }

    public static UserAccountFragment newInstance() {
        UserAccountFragment fragment = new UserAccountFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.setCancelable(true);
        return fragment;
    }

    /**
     * Runs from the setCookie callback, so the cookie is stored before the page first loads. The
     * success flag is not checked.
     */
    private void showWebViewAfterCookie(WebViewFragment fragment, Boolean succeeded) {
        fragment.show(requireActivity().getSupportFragmentManager(), "userAccountViewWebView");
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                   ViewGroup container,
                   Bundle savedInstanceState) {
        // The layout is wrapped in a FrameLayout so onConfigurationChanged can replace it in
        // place.
        this.container = new FrameLayout(requireActivity());
        this.rootView = View.inflate(inflater.getContext(),
                R.layout.user_account, null);
        bindAccount(rootView);
        this.container.addView(rootView);
        return this.container;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A fresh inflate picks up resources for the new configuration, and bindAccount fills it
        // again before it is attached.
        this.container.removeAllViews();
        this.rootView = View.inflate(this.requireContext(), R.layout.user_account, null);
        bindAccount(rootView);
        this.container.addView(rootView);
    }

    public void openRequests() {
        int metaId;

        // Single-set apps use a fixed meta id. Otherwise the current set's protocolId is used, and
        // requireNonNull throws when no set is selected. With metaId 12 the URL is portalUrl
        // followed by "requests?setMeta=12".
        if (Util.isSingleSetApp()) {
            metaId = Util.getSingleSetMetaId();
        } else {
            metaId = Objects.requireNonNull(Util.getCurrentProtocolSet()).protocolId;
        }

        loadWebPage(DataManager.getInstance().portalUrl + "requests?setMeta=" + metaId);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void loadWebPage(String url) {
        String token = UserAccount.getToken();
        String username = UserAccount.getInstance()._username;
        String scheme = Uri.parse(url).getScheme();
        // Without a network, only a toast is shown: no fragment is created and no cookie is set.
        if (!Util.isNetworkAvailable()) {
            Util.showToast(Util.getString(R.string.noInternetConnection), Toast.LENGTH_LONG);
            return;
        }

        // Debuggable builds turn on remote debugging of WebView content. This setting is static
        // and applies to every WebView in the process.
        int appFlags = requireActivity().getApplicationInfo().flags;
        if ((appFlags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        WebViewFragment fragment = WebViewFragment.newInstance(new AccountBridge(getContext()), url);

        // The auth cookie carries the username and API key as URL-encoded JSON.
        String cookie =
                "draritia__auth=" +
                        "{%22username%22:%22" + username + "%22%2C%22apiKey%22:%22" + token + "%22}; " +
                        "path=/";
        // With username u1 and token t1 over https the cookie reads
        // draritia__auth={%22username%22:%22u1%22%2C%22apiKey%22:%22t1%22}; path=/; Secure=true.
        if (scheme.equals("https")) {
            cookie += "; Secure=true";
        }
        // The fragment is shown from this callback, once the cookie store has processed the
        // cookie.
        CookieManager.getInstance().
                setCookie(url, cookie,
                        success -> showWebViewAfterCookie(fragment, success));
    }

    public void showSignOutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext()).
                setTitle(R.string.confirmSignOut);

        // The warning text differs between single-set and multi-set apps.
        if (Util.isSingleSetApp()) {
            builder.setMessage(R.string.confirmSignOutWarningAll);
        } else {
            builder.setMessage(R.string.confirmSignOutWarningRestricted);
        }

        // The dialog cannot be dismissed by touching outside it. Only "yes" signs out; cancel just
        // closes the dialog.
        builder.setCancelable(false).
                setPositiveButton(R.string.yes, (di, which) -> onSignOutConfirmed(di, which)).
                setNegativeButton(R.string.cancel, null);

        // Posted to the main activity's UI thread so the dialog can be shown from any thread.
        Util.getMainActivity().runOnUiThread(() -> showDialog(builder));
    }

    public void bindAccessStatus(View rootView) {
        TextView status_text = rootView.findViewById(R.id.accessStatusText);
        View status_view = rootView.findViewById(R.id.accessStatusView);
        ImageButton status_button = rootView.findViewById(R.id.accessStatusButton);

        int protocol_id;
        ProtocolSet protocolSet = Util.getCurrentProtocolSet();

        UserAccount.AccessStatus access_status;

        rootView.findViewById(R.id.accessStatusButton).setOnClickListener((v) ->
                onRequestsClicked(v)
        );


        // Single-set apps always show the section. In multi-set apps it is hidden when no set is
        // selected or the set has no restricted data.
        if (Util.isSingleSetApp()) {
            protocol_id = Util.getSingleSetMetaId();
            access_status = UserAccount.getAccessStatus(protocol_id);
        } else if ((protocolSet == null) || (!protocolSet.hasRestrictedData)) {
            status_view.setVisibility(View.GONE);
            return;
        } else {
            access_status = UserAccount.getAccessStatus(protocolSet.protocolId);
        }

        status_text.setText(access_status.getReadable());
        // The request button stays visible only for Guest or Pending, where opening the requests
        // page applies; it is hidden for every other status.
        if ((access_status == UserAccount.AccessStatus.Guest) ||
                (access_status == UserAccount.AccessStatus.Pending)) {
        } else {
            status_button.setVisibility(View.GONE);
        }
    }

    public void bindAccount(View rootView) {
        // Sections are bound first; the sign-out handler and the name label follow.
        bindAccessStatus(rootView);
        bindProtocolStatus(rootView);
        bindMissingContent(rootView);

        rootView.findViewById(R.id.signoutButton).setOnClickListener(this::onSignOutClicked);

        TextView t = this.rootView.findViewById(R.id.nameLabel);

        UserAccount ua = UserAccount.getInstance();
        // The full name is shown only when both parts are present; otherwise the username is
        // shown.
        if ((ua._firstName != null) && (ua._lastName != null)) {
            t.setText(String.format("%s %s", ua._firstName, ua._lastName));
        } else {
            t.setText(UserAccount.getInstance()._username);
        }
    }

    public void bindMissingContent(View rootView) {
        ProtocolSet protocolSet = Util.getCurrentProtocolSet();
        TextView text = rootView.findViewById(R.id.missingContentText);

        View missingContentView = rootView.findViewById(R.id.missingContentView);
        // The notice is shown only for a selected set whose data is stripped.
        if ((protocolSet == null) || (!protocolSet.isDataStripped)) {
            missingContentView.setVisibility(View.GONE);
            return;
        }

        UserAccount.AccessStatus accessStatus = UserAccount.getAccessStatus(protocolSet.protocolId);
        // Guest and Pending get the restricted text, and Verified and QA get the download text.
        // Other statuses keep the text from the layout.
        switch (accessStatus) {
            case Guest:
            case Pending:
                text.setText(R.string.missingContentRestricted);
                break;
            case Verified:
            case QA:
                text.setText(R.string.missingContentDownload);
            default:
                // nothing
        }
    }

    public void bindProtocolStatus(View rootView) {
        TextView status_text = rootView.findViewById(R.id.protocolStatusText);
        ImageButton status_button = rootView.findViewById(R.id.protocolStatusButton);
        ProtocolSet protocolSet = Util.getCurrentProtocolSet();

        // The checks run in order of priority: no set, update available, acknowledgement needed,
        // then up to date. The first match sets the text and the button.
        if (protocolSet == null) {
            // A single-set app without a set prompts for a download, and its button opens the
            // downloads screen. Otherwise the button is hidden and disabled.
            if (Util.isSingleSetApp()) {
                status_text.setText(R.string.downloadRequired);
                status_button.setOnClickListener(this::onDownloadClicked);
            } else {
                status_text.setText(R.string.noProtocolSelected);
                status_button.setVisibility(View.GONE);
                status_button.setEnabled(false);
            }

            status_text.setTextColor(Util.getColor(R.color.red));
        } else if (protocolSet.updateAvailable) {
            status_text.setText(R.string.updateAvailableSubject);
            status_text.setTextColor(Util.getColor(R.color.red));

            // The update handler dismisses this dialog before asking the protocol table to update
            // the set.
            status_button.setOnClickListener(view -> onUpdateClicked(protocolSet, view));
        } else if (UserAccount.needsAcknowledgment(protocolSet)) {
            status_text.setText(R.string.acknowledgmentRequired);
            status_text.setTextColor(Util.getColor(R.color.red));

            // The acknowledge handler dismisses the dialog first, and the callback then rebinds
            // the captured rootView.
            status_button.setOnClickListener(view -> onAcknowledgeClicked(protocolSet, rootView, view));
            status_button.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_baseline_chevron_right_24));
            status_button.setContentDescription(Util.getString(R.string.acknowledgeReceipt));
        } else {
            status_button.setEnabled(false);
            // INVISIBLE keeps the button's space in the layout, whereas GONE would give it up.
            status_button.setVisibility(View.INVISIBLE);

            String major_version = protocolSet.majorVersion;
            // The major, minor and revision values fill the placeholders of the formatted string;
            // without a major version, the plain downloaded text is used.
            if (major_version != null) {
                status_text.setText(Util.getString(R.string.downloadedMmr,
                        major_version,
                        protocolSet.minorVersion,
                        protocolSet.revisionVersion));
            } else {
                status_text.setText(R.string.downloaded);
            }
        }
    }
}
