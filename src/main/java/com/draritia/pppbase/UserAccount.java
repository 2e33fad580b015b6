/*
 * Keeps the signed-in user's account as one shared object, stored in account.dat with Java
 * serialization, and runs the login, profile refresh, acknowledgment and download-log requests
 * against the backend. Each request builds a JSON payload and sends it through JsonRequestTask. A
 * response lambda maps the HTTP status to a JsonResponder callback and, on success, updates the
 * shared account and saves it. The auth token is kept in SecureStorage under its own key, apart
 * from account.dat, and isLoggedIn looks only at that token. Dialog helpers collect credentials on
 * the UI thread and chain into login and acknowledgment, while the permission lists decide the
 * access status that controls whether an acknowledgment or download log is still needed.
 */
package com.draritia.pppbase;

import static java.net.HttpURLConnection.HTTP_BAD_REQUEST;
import static java.net.HttpURLConnection.HTTP_CREATED;
import static java.net.HttpURLConnection.HTTP_FORBIDDEN;
import static java.net.HttpURLConnection.HTTP_OK;
import static java.net.HttpURLConnection.HTTP_UNAUTHORIZED;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draritia.PPPThurstonCountyMedicOne.R;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import androidx.core.util.AtomicFile;
import com.google.gson.reflect.TypeToken;
import org.apache.commons.io.IOUtils;

public class UserAccount implements Serializable {
    /**
     * Changing this value makes earlier account.dat files fail with InvalidClassException, an
     * IOException, which getInstance logs before replacing the stored account with an empty one.
     */
    private static final long serialVersionUID = 1113792334609996100L;

    public String _firstName = null;
    public String _lastName = null;
    public String _username = null;
    /**
     * Set from the optional ack_exempt field in my_info; needsAcknowledgment returns false while
     * this is true.
     */
    public Boolean _exemptFromAck = false;
    /**
     * The acknowledgmentSetIDs the server has recorded for this user. The list is replaced by
     * applyMyInfo and appended to after an HTTP 201 from sendAcknowledgment.
     */
    private ArrayList<Integer> _acks;
    /**
     * The set primary keys whose download has been logged. needsDownloadLog checks this list, and
     * sendDownloadLog appends to it after an HTTP 201.
     */
    private ArrayList<Integer> _downloadLogs;
    /**
     * Permission lists keyed by "canQA", "isVerified" and "isPending", the three keys
     * getAccessStatus looks up. Each list holds the set ids granted at that level.
     */
    private HashMap<String, ArrayList<PermissionObject>> _permissions;

    /**
     * Loaded lazily by getInstance and cleared by reload. save serializes this field, not the
     * object it is called on.
     */
    private static UserAccount instance = null;

    public UserAccount() {
        // reset gives every collection an empty value, so a new account can be checked with
        // contains and get without null checks.
        reset();
    }

    /**
     * Posts the credentials. On HTTP 200 it reads the token "key" and the "my_info" object from
     * the response. It applies my_info to the account, stores the token, records the typed
     * username and saves. 400 and 401 both report an invalid username or password. Any other
     * status reports its number, so 403 gives "Unexpected http status code: 403". A transport
     * error passes the error text through unchanged.
     */
    public static void login(final String username, final String password,
                             final JsonResponder.MessageCallback callback) {
        final JsonObject payload = new JsonObject();
        payload.addProperty("username", username);
        payload.addProperty("password", password);
        // The filter goes in the body as set_meta_filter, the same key sendDownloadLog uses;
        // fetchMyInfo sends it as a setMeta query parameter instead.
        if (Util.isMetaFilterEnabled())
            payload.addProperty("set_meta_filter", Util.getMetaFilter());

        final JsonRequestTask task = new JsonRequestTask();
        JsonRequestTask.PostJsonData post = null;
        try {
            post = new JsonRequestTask.PostJsonData("rest-auth/login/", null, payload, (result, code, error) -> {
                if (error != null) {
                    JsonResponder.respond(callback, false, error);
                } else if (code != HTTP_UNAUTHORIZED && code != HTTP_BAD_REQUEST) {
                    if (code == HTTP_OK) {
                        JsonObject resultObj = new Gson().fromJson(
                                result, JsonObject.class);
                        final String key = resultObj.get("key").getAsString();
                        if (applyMyInfo(resultObj.getAsJsonObject("my_info"))) {
                            // The token is stored only after applyMyInfo has accepted the my_info
                            // object, and success is reported only once the account has been saved
                            // as well.
                            if (!saveToken(key))
                                JsonResponder.respond(callback, false, "Unable to save login data to keychain.");
                            else {
                                // This replaces the username applyMyInfo took from the response
                                // with the one the user typed. The account is then saved so the
                                // next load of account.dat has it.
                                getInstance()._username = username;
                                getInstance().save();
                                JsonResponder.respond(callback, true, null);
                            }
                        } else {
                            JsonResponder.respond(callback, false, "Unexpected json result.");
                        }
                    } else {
                        JsonResponder.respond(callback, false, "Unexpected http status code: " + code);
                    }
                } else {
                    JsonResponder.respond(callback, false, "Invalid username/password.");
                }
            });
        } catch (MalformedURLException e) {
            JsonResponder.respond(callback, false, e.getLocalizedMessage());
        }

        task.execute(post);
    }

    /**
     * Writes to the byte store first and then removes the token key. The return value reflects
     * only the removal, which is what logout checks.
     */
    public static boolean removeStoredToken() {
        SecureStorage.Companion store = SecureStorage.Companion;
        store.storeBytes("");
        return store.remove("__django_token_key");
    }

    /**
     * Refreshes the account from my_info with a GET request. HTTP 200 applies the object and saves
     * it. 401 and 403 are treated as a revoked token: the main activity switches to its Settings
     * tab and shows the login dialog with the deletion warning and no sign-up button. Any other
     * status or error is reported as a failure.
     */
    public static void fetchMyInfo(final JsonResponder.MessageCallback callback) {
        String uri = "api/v1/my_info/";
        // With a meta filter of "abc" the request path becomes "api/v1/my_info/?setMeta=abc".
        if (Util.isMetaFilterEnabled())
            uri += String.format("?setMeta=%s", Util.getMetaFilter());

        final JsonRequestTask task = new JsonRequestTask();
        JsonRequestTask.GetJsonData get = null;
        try {
            get = new JsonRequestTask.GetJsonData(uri, null, (result, code, error) -> {
                if (error != null) {
                    JsonResponder.respond(callback, false, error);
                } else if (code != HTTP_FORBIDDEN && code != HTTP_UNAUTHORIZED) {
                    if (code == HTTP_OK) {
                        JsonObject myInfo = new Gson().fromJson(result,
                                JsonObject.class);
                        if (applyMyInfo(myInfo)) {
                            getInstance().save();
                            JsonResponder.respond(callback, true, null);
                        } else {
                            JsonResponder.respond(callback, false, "Unexpected json result.");
                        }
                    } else {
                        JsonResponder.respond(callback, false, "Unexpected http status code: " + code);
                    }
                } else {
                    // The dialog and the tab change touch views, so they run on the UI thread
                    // rather than in the response callback.
                    Util.getMainActivity().runOnUiThread(() -> {
                        Util.getMainActivity().tabHost.setCurrentTabByTag("Settings");
                        showLoginDialog(Util.getString(R.string.loginRevokedError),
                                Util.getString(R.string.dataWillBeDeletedWarning),
                                false, valid -> {
                                    // valid is false only after the user confirms sign-out in the
                                    // dialog's second step. That clears the account and token
                                    // before the revoked-token failure is reported.
                                    if (!valid) {
                                        logout();
                                        JsonResponder.respond(callback, false, "Revoked token");
                                    } else {
                                        JsonResponder.respond(callback, true, null);
                                    }
                                });
                    });
                }
            });
        } catch (MalformedURLException e) {
            JsonResponder.respond(callback, false, e.getLocalizedMessage());
        }

        task.execute(get);
    }

    /**
     * A linear scan of the list; each Integer id is unboxed before it is compared with the int.
     */
    private static boolean containsPermission(int id, ArrayList<PermissionObject> permissions) {
        for (PermissionObject obj : permissions) {
            if (obj.id == id)
                return true;
        }

        return false;
    }

    public static boolean isLoggedIn() {
        // Login state depends only on whether SecureStorage returns a token, not on the saved
        // account fields.
        return getToken() != null;
    }

    public static boolean hasAccess(ProtocolSet pset) {
        // Only QA and Verified count as access. Pending and Guest do not, so those sets never need
        // an acknowledgment or a download log.
        return (getAccessStatus(pset.protocolId) == AccessStatus.QA
                || getAccessStatus(pset.protocolId) == AccessStatus.Verified);
    }

    /**
     * Clears and saves the account before removing the token. If the removal fails it returns
     * false and skips the protocol-table reload.
     */
    public static boolean logout() {
        getInstance().clearAccount();
        if (!removeStoredToken()) {
            Util.log("Failed to remove token from keychain.");
            return false;
        }
        DataManager.getInstance().protocolTable.reloadAccountInfo();
        return true;
    }

    /**
     * Posts the acknowledgment for one acknowledgmentSetID, sent as a string. Only HTTP 201 counts
     * as success. The id is then added to _acks locally, so needsAcknowledgment returns false
     * without a new my_info fetch.
     */
    public static void sendAcknowledgment(final int set, final JsonResponder.MessageCallback callback) {
        final JsonObject payload = new JsonObject();
        payload.addProperty("set", String.valueOf(set));

        final JsonRequestTask task = new JsonRequestTask();
        JsonRequestTask.PostJsonData post = null;
        try {
            post = new JsonRequestTask.PostJsonData("api/v1/set_acknowledgment_log/",
                    null, payload, (result, code, error) -> {
                if (error != null) {
                    JsonResponder.respond(callback, false, error);
                } else if (code == HTTP_CREATED) {
                    getInstance()._acks.add(set);
                    getInstance().save();
                    JsonResponder.respond(callback, true, null);
                } else {
                    JsonResponder.respond(callback, false, "Unexpected http status code: " + code);
                }
            });
        } catch (MalformedURLException e) {
            JsonResponder.respond(callback, false, e.getLocalizedMessage());
        }

        task.execute(post);
    }

    /**
     * If needsDownloadLog says no log is needed, success is reported at once and nothing is sent.
     * Otherwise the set's primaryKey is posted, and on HTTP 201 it is recorded in _downloadLogs
     * and saved.
     */
    public static void sendDownloadLog(final ProtocolSet pset, boolean immediate,
                                       final JsonResponder.MessageCallback callback) {
        if (!needsDownloadLog(pset)) {
            JsonResponder.respond(callback, true, null);
            return;
        }

        final JsonObject payload = new JsonObject();
        payload.addProperty("set", String.valueOf(pset.primaryKey));
        // delayed_log is the opposite of immediate, so an immediate log sends "false".
        payload.addProperty("delayed_log", String.valueOf(!immediate));
        if (Util.isMetaFilterEnabled())
            payload.addProperty("set_meta_filter", Util.getMetaFilter());

        final JsonRequestTask task = new JsonRequestTask();
        JsonRequestTask.PostJsonData post = null;
        try {
            post = new JsonRequestTask.PostJsonData("api/v1/set_download_log/", null, payload, (result, code, error) -> {
                if (error != null) {
                    JsonResponder.respond(callback, false, error);
                } else if (code == HTTP_CREATED) {
                    getInstance()._downloadLogs.add(pset.primaryKey);
                    getInstance().save();
                    JsonResponder.respond(callback, true, null);
                } else {
                    JsonResponder.respond(callback, false, "Unexpected http status code: " + code);
                }
            });
        } catch (MalformedURLException e) {
            JsonResponder.respond(callback, false, e.getLocalizedMessage());
        }

        task.execute(post);
    }

    /**
     * Copies the my_info response into the shared account. The name fields come from "user". The
     * permissions, acks and download-log collections are replaced as a whole, not merged. When
     * ack_exempt is missing, the earlier exemption value is kept. Callers branch on the boolean,
     * and on true they save the account.
     */
    public static boolean applyMyInfo(JsonObject myInfo) {
        JsonObject user = myInfo.getAsJsonObject("user");
        JsonElement myPermissions = myInfo.getAsJsonObject("my_permissions");
        JsonElement myAcks = myInfo.get("my_acks");
        JsonElement myDownloadLogs = myInfo.get("my_download_logs");

        getInstance()._firstName = user.get("first_name").getAsString();
        getInstance()._lastName = user.get("last_name").getAsString();
        getInstance()._username = user.get("username").getAsString();

        final JsonElement exempt = user.get("ack_exempt");
        if (exempt != null)
            getInstance()._exemptFromAck = exempt.getAsBoolean();

        // The TypeToken subclass holds the full generic type, which Gson needs to build the nested
        // map and list types because a plain Class loses its type arguments.
        final Type permissionsType = new TypeToken<HashMap<String,
                ArrayList<PermissionObject>>>() {}.getType();
        // Each subtree is turned back into JSON text and parsed again against the target type.
        getInstance()._permissions = new Gson().fromJson(myPermissions.toString(), permissionsType);

        final Type arrayType = new TypeToken<ArrayList<Integer>>() {}.getType();
        getInstance()._acks = new Gson().fromJson(myAcks.toString(), arrayType);
        getInstance()._downloadLogs = new Gson().fromJson(myDownloadLogs.toString(), arrayType);

        // Posting to the main looper runs setSessionActive on the UI thread 100 ms after this
        // method returns, whichever thread delivered the response.
        new Handler(Looper.getMainLooper()).postDelayed(UserAccount::setSessionActive, 100);
        return true;
    }

    /**
     * Resolves the callback at once when needsAcknowledgment is false (true) or when there is no
     * current activity (false). Otherwise it inflates the receipt view, fills in the set's update
     * text and the saved username, and opens the credential dialog on the UI thread.
     */
    public static void acknowledgeReceipt(final ProtocolSet pset, final JsonResponder.BooleanCallback callback) {
        //
        // Invoke a callback immediately if we don't need to acknowledge the receipt.
        //
        final Context context = Util.getCurrentActivity();
        if (!UserAccount.needsAcknowledgment(pset)) {
            JsonResponder.respondBoolean(callback, true);
            return;
        } else if (context == null) {
            JsonResponder.respondBoolean(callback, false);
            return;
        }

        //
        // Now we are going to try to acknowledge the receipt.  Start by showing the user a
        // dialog, asking them to enter a username and password.
        //
        final View acknowledgeView = Util.getMainActivity().getLayoutInflater().inflate(
                R.layout.receipt_ack, null);
        TextView ackText = acknowledgeView.findViewById(R.id.ackText);
        final EditText usernameText = acknowledgeView.findViewById(R.id.usernameText);
        final EditText passwordText = acknowledgeView.findViewById(R.id.passwordText);
        ackText.setText(pset.updateInformation);
        usernameText.setText(getInstance()._username);

        Activity activity = Util.getMainActivity();
        activity.runOnUiThread(() -> showAckDialog(context, acknowledgeView, usernameText, passwordText, pset, callback));
    }

    /**
     * Shows a sign-in dialog that cannot be cancelled. Sign In calls login and keeps the dialog
     * open with the error on failure. When hintText is given, Cancel turns into a second step that
     * asks the user to confirm signing out or to retry. The callback gets true on a successful
     * login, false on cancel or confirmed sign-out, and nothing while the user is still retrying.
     */
    public static void showLoginDialog(String errorText, String hintText, final boolean showSignUp,
                                       final JsonResponder.BooleanCallback callback) {
        final Activity activity = Util.getCurrentActivity();
        final View view = activity.getLayoutInflater().inflate(R.layout.user_account_login, null);
        final EditText usernameText = view.findViewById(R.id.usernameText);
        final EditText passwordText = view.findViewById(R.id.passwordText);
        passwordText.setTypeface(Typeface.DEFAULT);
        final TextView messageText = view.findViewById(R.id.errorText);
        final Button signUpButton = view.findViewById(R.id.signUpButton);
        if (!showSignUp)
            signUpButton.setVisibility(View.GONE);

        final ProgressBar indicator = view.findViewById(R.id.loginActivityIndicator);

        signUpButton.setOnClickListener(UserAccount::openSignUp);
        if (errorText != null) {
            messageText.setVisibility(View.VISIBLE);
            messageText.setText(errorText);
        }

        // The buttons get null listeners here and their real handlers after show, so a click does
        // not dismiss the dialog on its own.
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.signIn)
                .setView(view)
                .setCancelable(false)
                .setPositiveButton(R.string.signIn, null)
                .setNegativeButton(R.string.cancel, null)
                .create();

        // AlertDialog creates its buttons only when shown, so getButton below depends on this call
        // coming first.
        dialog.show();

        final Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        final Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);

        final FieldWatcher watcher = new FieldWatcher(
                positiveButton);
        watcher.watch(usernameText, passwordText);

        positiveButton.setOnClickListener(v -> {
            String username = usernameText.getText().toString();
            String password = passwordText.getText().toString();

            indicator.setVisibility(View.VISIBLE);
            // The buttons stay disabled while the request is in flight, so a second tap cannot
            // start a second login.
            positiveButton.setEnabled(false);
            negativeButton.setEnabled(false);
            signUpButton.setEnabled(false);
            UserAccount.login(username, password, (result, error) -> {
                // The success callback runs in the login callback, before the UI-thread block that
                // dismisses the dialog and reloads the protocol table.
                if (result)
                    JsonResponder.respondBoolean(callback, true);

                activity.runOnUiThread(() -> {
                    if (result) {
                        dialog.dismiss();
                        DataManager.getInstance().protocolTable.reloadAccountInfo();
                    } else {
                        indicator.setVisibility(View.INVISIBLE);
                        positiveButton.setEnabled(true);
                        negativeButton.setEnabled(true);
                        signUpButton.setEnabled(true);
                        messageText.setVisibility(View.VISIBLE);
                        messageText.setText(error);
                    }
                });
            });
        });

        negativeButton.setOnClickListener(v -> {
            if (hintText == null)
                dialog.dismiss();
            else {
                // The second step hides the credential fields and uses the message area to show
                // the consequence given in hintText.
                usernameText.setVisibility(View.GONE);
                passwordText.setVisibility(View.GONE);
                negativeButton.setText(R.string.confirmSignOut);
                negativeButton.setEnabled(false);
                // The confirm button stays disabled for 3000 ms, so a quick second tap on the same
                // spot does not confirm the sign-out. The Handler binds to the looper of this
                // click listener, which is the UI thread.
                new Handler().postDelayed(() -> negativeButton.setEnabled(true), 3000);

                messageText.setVisibility(View.VISIBLE);
                messageText.setText(hintText);
                // The replacement listener dismisses the dialog and reports false. In fetchMyInfo
                // that leads to logout.
                negativeButton.setOnClickListener(innerView -> {
                    dialog.dismiss();
                    JsonResponder.respondBoolean(callback, false);
                });
                positiveButton.setText(R.string.retry);
                positiveButton.setEnabled(true);
                // Retry dismisses this dialog and opens a new one with the same arguments, which
                // brings back the fields and the original button handlers.
                positiveButton.setOnClickListener(innerView -> {
                    dialog.dismiss();
                    showLoginDialog(errorText, hintText, showSignUp, callback);
                });
                // Returning here keeps the false callback below from firing before the user
                // chooses in the second step.
                return;
            }

            JsonResponder.respondBoolean(callback, false);
        });
    }

    /**
     * A null set returns false, and acknowledgeReceipt treats false as already satisfied.
     */
    public static boolean needsAcknowledgment(ProtocolSet pset) {
        // No acknowledgment is needed when the meta filter is off, for acknowledgmentSetID 0, for sets
        // without QA or Verified access, or for sets marked skipLogging.
        if (pset == null)
            return false;
        else if (!Util.isMetaFilterEnabled() || (pset.acknowledgmentSetID == 0) || !UserAccount.hasAccess(pset) ||
                pset.skipLogging)
            return false;
        // Exempt users never need an acknowledgment. A set counts as acknowledged once its
        // acknowledgmentSetID is in _acks.
        return !getInstance()._acks.contains(pset.acknowledgmentSetID) && !getInstance()._exemptFromAck;
    }

    /**
     * Same rules as needsAcknowledgment, keyed by primaryKey and without the exemption check.
     */
    public static boolean needsDownloadLog(ProtocolSet pset) {
        // sendDownloadLog treats false as success and sends no request.
        if (pset == null)
            return false;
        else if (!Util.isMetaFilterEnabled() || (pset.primaryKey == 0) || !UserAccount.hasAccess(pset) ||
                pset.skipLogging)
            return false;
        return !getInstance()._downloadLogs.contains(pset.primaryKey);
    }

    /**
     * Writes the token under the same key getToken reads. A false result makes login report a
     * keychain failure.
     */
    public static boolean saveToken(String token) {
        final SecureStorage.Companion store = SecureStorage.Companion;
        store.storeBytes(token);
        return store.write("__django_token_key", token);
    }

    /**
     * Synchronized, so concurrent first calls load account.dat only once. A missing file gives a
     * new empty account, which is saved at once. A file that cannot be read or deserialized is
     * logged and replaced with a new saved account.
     */
    public static synchronized UserAccount getInstance() {
        if (instance == null) {
            FileInputStream fis = null;
            ObjectInputStream ois;

            try {
                File dataFile = Util.getFile("account.dat", Util.StorageLocation.Internal);
                fis = new FileInputStream(dataFile);
                ois = new ObjectInputStream(fis);
                instance = (UserAccount) ois.readObject();
                ois.close();
                fis.close();
            } catch (FileNotFoundException e) {
                // This is ok - means the file has not been created yet.
                instance = new UserAccount();
                // instance is assigned before save because save serializes the static field.
                instance.save();
            } catch (IOException | ClassNotFoundException e) {
                Util.logException(e);
                IOUtils.closeQuietly(fis);
                instance = new UserAccount();
                instance.save();
            }
        }

        return instance;
    }

    /**
     * Drops the loaded account, so the next getInstance() reads account.dat again.
     */
    public void reload() {
        // Locks the class object, the same lock the static synchronized getInstance uses, so
        // clearing cannot overlap a load.
        synchronized (UserAccount.class) {
            instance = null;
        }
    }

    public void clearAccount() {
        // Read before reset clears _username, which would always make it look logged out.
        final boolean wasLoggedIn = _username != null;
        final ProtocolSet activeSet = Util.getCurrentProtocolSet();
        // Without a meta filter, a logged-in user or a current set, the session is marked inactive
        // on the UI thread. Otherwise the current protocol set is updated in the protocol table.
        if (!Util.isMetaFilterEnabled() || !wasLoggedIn || activeSet == null) {
            final Activity activity = Util.getMainActivity();
            activity.runOnUiThread(UserAccount::setSessionInactive);
        } else
            DataManager.getInstance().protocolTable.updateProtocolSet(activeSet);

        reset();
        save();
    }

    /**
     * Every collection gets an empty value, not null, because needsAcknowledgment,
     * needsDownloadLog and the response handlers call methods on them directly.
     */
    public void reset() {
        _permissions = new HashMap<>();
        _acks = new ArrayList<>();
        _downloadLogs = new ArrayList<>();
        _username = null;
        _firstName = null;
        _lastName = null;
        _exemptFromAck = false;
    }

    /**
     * Serializes the static instance through AtomicFile: the data goes to a temporary file that
     * finishWrite puts in place, so account.dat holds either the old contents or the complete new
     * ones.
     */
    public void save() {
        AtomicFile atom = new AtomicFile(Util.getFile(
                "account.dat", Util.StorageLocation.Internal));
        FileOutputStream fos = null;
        ObjectOutputStream oos;
        try {
            fos = atom.startWrite();
            oos = new ObjectOutputStream(fos);
            oos.writeObject(UserAccount.instance);
            oos.flush();
            oos.close();
            atom.finishWrite(fos);
            fos.close();
            Util.logInfo("UserAccount has been saved.");
        } catch (IOException e) {
            Util.logException(e);
            // Closes the stream and drops the partial file, keeping the last saved account.
            atom.failWrite(fos);
        }
    }

    public static String getToken() {
        // Returns null when no token is stored; isLoggedIn relies on that.
        return SecureStorage.Companion.readString("__django_token_key");
    }

    private static void setSessionActive() {
        // Scheduled by applyMyInfo after every account update.
        DataManager.getInstance().revokeInaccessibleSets(true);
    }

    private static void setSessionInactive() {
        // Run by clearAccount on the UI thread when there is no current set to update.
        DataManager.getInstance().revokeInaccessibleSets(false);
    }

    // Request acknowledgment functionality.

    private static void showAckFailure(final ProtocolSet pset, String localizedError,
                                       final JsonResponder.BooleanCallback callback) {
        // With no current activity there is nowhere to show the error, so the callback gets false
        // at once.
        final Context context = Util.getCurrentActivity();
        if (context == null) {
            JsonResponder.respondBoolean(callback, false);
            return;
        }
        Activity activity = Util.getMainActivity();
        activity.runOnUiThread(() -> showAckErrorDialog(context, localizedError, pset, callback));
    }

    /**
     * Submit logs in with the entered credentials, which replaces the stored token and account. It
     * then sends the acknowledgment for the set's acknowledgmentSetID. Any failure at either step
     * goes to showAckFailure, and success shows a confirmation alert and reports true. Both
     * buttons use builder listeners, so the dialog closes on either click before the request
     * finishes.
     */
    private static void showAckDialog(final Context context, final View view, final EditText username,
                                      final EditText password, final ProtocolSet pset,
                                      final JsonResponder.BooleanCallback callback) {
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.receiptAckSubject)
                .setView(view)
                .setCancelable(false)
                .setPositiveButton(R.string.submit, (dialog1, button) -> {
                    // Now actually remote-post what they entered into this view.
                    UserAccount.login(username.getText().toString(), password.getText().toString(),
                            (valid, localizedError) -> {
                                if (valid) {
                                    sendAcknowledgment(pset.acknowledgmentSetID, (result, error) -> {
                                        if (result) {
                                            Util.showAlert(R.string.alertSubject,
                                                    R.string.receiptAckSuccessful,
                                                    null, false, false, false, false);
                                            JsonResponder.respondBoolean(callback, true);
                                        } else
                                            showAckFailure(pset, error, callback);
                                    });
                                } else
                                    showAckFailure(pset, localizedError, callback);
                            });
                })
                .setNegativeButton(R.string.later, (dialog1, button) -> {
                    Util.showAlert(R.string.alertSubject, R.string.receiptAckUnsuccessful,
                            null, false, false, false, false);
                    JsonResponder.respondBoolean(callback, false);
                })
                .create();

        dialog.show();
        final FieldWatcher watcher = new FieldWatcher(
                dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        // Only the password field is watched; the username is filled in from the saved account.
        watcher.watch(password);
    }

    /**
     * Shows the given error, or a generic retry message when there is none. Yes runs
     * acknowledgeReceipt again from the start, which checks needsAcknowledgment again and builds a
     * new credential view. Later shows a failure alert and reports false.
     */
    private static void showAckErrorDialog(Context context, String localizedError,
                                           final ProtocolSet pset,
                                           final JsonResponder.BooleanCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.failedSubject)
                .setMessage(localizedError == null ? Util.getString(
                        R.string.failedAcknowledgingReceiptRetry) : Util.getString(
                        R.string.errorDisplayRedWithRetry, localizedError))
                .setPositiveButton(R.string.yes, (dialog2, button) ->
                        UserAccount.acknowledgeReceipt(pset, callback)
                )
                .setNegativeButton(R.string.later, (dialog1, button) -> {
                    Util.showAlert(R.string.alertSubject, R.string.failedAcknowledgingReceipt,
                            null, false, false, false,false);
                    JsonResponder.respondBoolean(callback, false);
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private static void openSignUp(View v) {
        // "signup" is appended straight to portalUrl with no separator added.
        Util.openUrl(DataManager.getInstance().portalUrl + "signup");
    }

    /**
     * Checks canQA, then isVerified, then isPending, so a set listed under both canQA and
     * isVerified is QA. A missing list makes requireNonNull throw, and the catch turns that into
     * Guest before the later lists are read. For example, with no "canQA" key, a set listed in
     * isVerified still comes back Guest. The empty map after reset gives Guest for every set.
     */
    public static AccessStatus getAccessStatus(int set) {
        try {
            ArrayList<PermissionObject> cansQA = getInstance()._permissions.get("canQA");
            Objects.requireNonNull(cansQA);
            if (containsPermission(set, cansQA)) {
                return AccessStatus.QA;
            }

            ArrayList<PermissionObject> isVerifieds = getInstance()._permissions.get("isVerified");
            Objects.requireNonNull(isVerifieds);
            if (containsPermission(set, isVerifieds)) {
                return AccessStatus.Verified;
            }

            ArrayList<PermissionObject> isPendings = getInstance()._permissions.get("isPending");
            Objects.requireNonNull(isPendings);
            if (containsPermission(set, isPendings)) {
                return AccessStatus.Pending;
            }

            return AccessStatus.Guest;
        } catch (Exception e) {
            return AccessStatus.Guest;
        }
    }

    /**
     * Each label is looked up once, when the enum class is first initialized, and does not change
     * after that.
     */
    enum AccessStatus {
        Verified(Util.getString(R.string.verified)),
        QA(Util.getString(R.string.qaUser)),
        Pending(Util.getString(R.string.pending)),
        Guest(Util.getString(R.string.guest));

        private final String _readable;

        AccessStatus(String s) {
            _readable = s;
        }

        String getReadable() {
            return _readable;
        }
    }

    /**
     * Gson fills these fields by their names from each my_permissions entry. The class is
     * Serializable because the objects are saved inside _permissions in account.dat.
     */
    static class PermissionObject implements Serializable {
        private static final long serialVersionUID = 1113792334609996200L;

        Integer id;
        String region;
        String name;
    }
}
