/*
 * Shows a small dialog that creates a named playlist, either only in the local cache or on the
 * server. onCreate loads the cached user and playlists, and onCreateView wires the sync switch and
 * the save button. savePlaylist validates the input and then takes one of three routes: a cached
 * user saves straight to the server, a new user who wants sync is looked up by email (and created
 * if missing) first, and everyone else gets a local-only playlist. Every server route ends by
 * enqueuing UserPlaylistsDownloaderService with this dialog as its receiver. onReceiveResult then
 * posts the "ADD_PLAYLIST_DIALOG" fragment result and closes the dialog, while any failed request
 * goes through showRequestFailed.
 */
package org.torneza.bhaavsamadhi.ui.dialogs;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.firebase.crashlytics.CustomKeysAndValues;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.torneza.bhaavsamadhi.R;
import org.torneza.bhaavsamadhi.models.BhaavSamadhiPlaylistView;
import org.torneza.bhaavsamadhi.models.BhaavSamadhiUser;
import org.torneza.bhaavsamadhi.services.ServiceResultReceiver;
import org.torneza.bhaavsamadhi.services.UserPlaylistsDownloaderService;
import org.torneza.bhaavsamadhi.utils.ConstantsNUtils;

public class CreatePlaylistDialog extends DialogFragment implements ServiceResultReceiver.Receiver {
    EditText editTextPlaylistName;
    SwitchMaterial syncAcrossDevicesSwitch;
    ProgressBar savingProgress;
    EditText editTextFullName;
    EditText editTextEmailAddress;
    Button savePlaylist;
    /**
     * Null means no user was cached. checkUserAndSavePlaylist fills it once the email lookup finds
     * a match, and that decides whether the sync controls are shown.
     */
    BhaavSamadhiUser user;
    /**
     * Read from the cache in onCreate. It serves both as the list checked for duplicate names and
     * as the list appended to and re-stored on a local-only save.
     */
    ArrayList<BhaavSamadhiPlaylistView> existingPlaylists;
    /**
     * Mirrors the sync switch. savePlaylist uses it both to require name and email and to choose
     * the lookup route over the local-only save.
     */
    boolean wantToSync = false;
    /**
     * Captured once in onCreate. The network callbacks use its application context and strings
     * rather than the fragment's own context.
     */
    private FragmentActivity activity;
    private final Gson gson = new Gson();

    public CreatePlaylistDialog() {}

    /**
     * Takes no arguments, because everything the dialog needs is read from the cache in onCreate.
     */
    public static CreatePlaylistDialog newInstance() {
        return new CreatePlaylistDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_SmallDialog);
        this.activity = getActivity();
        // The user is stored under its class's simple name, the same key checkUserAndSavePlaylist
        // writes after a successful lookup.
        user = (BhaavSamadhiUser) ConstantsNUtils.getObjectFromCache(activity.getApplicationContext(), BhaavSamadhiUser.class.getSimpleName());
        existingPlaylists = ConstantsNUtils.getUserPlaylists(activity.getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_create_playlist, container, false);

        editTextPlaylistName = root.findViewById(R.id.editTextPlaylistName);
        syncAcrossDevicesSwitch = root.findViewById(R.id.syncAcrossDevicesSwitch);
        savingProgress = root.findViewById(R.id.savingProgress);
        editTextFullName = root.findViewById(R.id.editTextFullName);
        editTextEmailAddress = root.findViewById(R.id.editTextEmailAddress);
        savePlaylist = root.findViewById(R.id.savePlaylist);

        TextView fullNameLabel = root.findViewById(R.id.fullNameLabel);
        TextView emailAddressLabel = root.findViewById(R.id.emailAddressLabel);

        savingProgress.setVisibility(View.GONE);
        // A cached user always saves to the server, so the sync choice and the identity fields are
        // hidden. Without one, only the switch shows, and the name and email fields appear once it
        // is turned on.
        if (user != null) {
            syncAcrossDevicesSwitch.setVisibility(View.GONE);
            editTextFullName.setVisibility(View.GONE);
            editTextEmailAddress.setVisibility(View.GONE);
            fullNameLabel.setVisibility(View.GONE);
            emailAddressLabel.setVisibility(View.GONE);
        } else {
            syncAcrossDevicesSwitch.setVisibility(View.VISIBLE);
            editTextFullName.setVisibility(View.GONE);
            editTextEmailAddress.setVisibility(View.GONE);
            fullNameLabel.setVisibility(View.GONE);
            emailAddressLabel.setVisibility(View.GONE);

            syncAcrossDevicesSwitch.setEnabled(true);
        }

        // Besides toggling the name and email fields, this sets wantToSync. That flag makes
        // savePlaylist demand valid details and send the request through checkUserAndSavePlaylist.
        syncAcrossDevicesSwitch.setOnCheckedChangeListener((switchView, isChecked) -> {
            if (switchView.isChecked()) {
                wantToSync = true;
                editTextFullName.setVisibility(View.VISIBLE);
                editTextEmailAddress.setVisibility(View.VISIBLE);
                fullNameLabel.setVisibility(View.VISIBLE);
                emailAddressLabel.setVisibility(View.VISIBLE);
            } else {
                wantToSync = false;
                editTextFullName.setVisibility(View.GONE);
                editTextEmailAddress.setVisibility(View.GONE);
                fullNameLabel.setVisibility(View.GONE);
                emailAddressLabel.setVisibility(View.GONE);
            }
        });

        savePlaylist.setOnClickListener(view -> {
            savePlaylist();
        });

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Posts the result with an empty bundle whenever the view goes away, including a cancel.
        // Listeners therefore refresh even when nothing was saved.
        getParentFragmentManager().setFragmentResult("ADD_PLAYLIST_DIALOG", new Bundle());
        // A configuration change rebuilds the view, so the dialog stays then.
        if (!requireActivity().isChangingConfigurations()) dismissAllowingStateLoss();
    }

    private void savePlaylist() {
        boolean bypass = false;
        String errorToShow = null;
        // All three checks run, and each failure overwrites errorToShow, so the last failing check
        // wins. For example, an empty name with sync on and a blank email shows the user-details
        // message, not the empty-name one.
        if (editTextPlaylistName.getText().toString().trim().isEmpty()) {
            bypass = true;
            errorToShow = getString(R.string.playlist_name_empty_error_message);
        }

        if (existingPlaylists != null && !existingPlaylists.isEmpty()) {
            for (BhaavSamadhiPlaylistView localPlaylist : existingPlaylists) {
                // The duplicate check compares trimmed input without regard to case. For example,
                // " morning " collides with an existing "Morning".
                if (localPlaylist.getPlaylist_name().equalsIgnoreCase(editTextPlaylistName.getText().toString().trim())) {
                    bypass = true;
                    errorToShow = getString(R.string.playlist_name_duplicate_error_message);
                }
            }
        }

        // Only applies when sync is on. The email must be non-blank and match Android's
        // Patterns.EMAIL_ADDRESS, and the full name must be non-blank.
        if (wantToSync && (editTextFullName.getText().toString().trim().isEmpty() ||
                editTextEmailAddress.getText().toString().trim().isEmpty() ||
                !Patterns.EMAIL_ADDRESS.matcher(editTextEmailAddress.getText().toString().trim()).matches())) {
            bypass = true;
            errorToShow = getString(R.string.user_details_empty_error_message);
        }

        if (bypass) {
            // The error alert cannot be cancelled and only has an OK button. The create dialog
            // itself stays open so the input can be corrected.
            AlertDialog alertDialog = new AlertDialog.Builder(this.requireContext(), R.style.AppTheme_AlertDialog).create();
            alertDialog.setMessage(errorToShow);
            alertDialog.setCancelable(false);
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.button_ok),
                    (dialog, which) -> dialog.dismiss());
            alertDialog.show();
        } else {
            // Showing progress and disabling the button blocks repeated saves while requests run.
            // showRequestFailed is what turns the button back on.
            savingProgress.setVisibility(View.VISIBLE);
            savePlaylist.setEnabled(false);
            if (user != null) {
                savePlaylistForLoggedIn();
            } else {
                if (wantToSync) {
                    checkUserAndSavePlaylist();
                } else {
                    // The local-only route builds a playlist of type "user" with an empty track
                    // list. It appends this to the cached list and re-stores it under
                    // "UserPlaylists" without any network call.
                    BhaavSamadhiPlaylistView playlistView = new BhaavSamadhiPlaylistView();
                    playlistView.setPlaylist_name(editTextPlaylistName.getText().toString().trim());
                    playlistView.setPlayListsTracks(new ArrayList<>());
                    playlistView.setPlaylist_type("user");
                    existingPlaylists.add(playlistView);

                    ConstantsNUtils.storeObjectToCache(activity.getApplicationContext(), "UserPlaylists", existingPlaylists);

                    savingProgress.setVisibility(View.GONE);
                    // Local saves post the fragment result themselves because no downloader
                    // service runs to trigger onReceiveResult.
                    getParentFragmentManager().setFragmentResult("ADD_PLAYLIST_DIALOG", new Bundle());
                    dismiss();
                }
            }
        }
    }

    private void savePlaylistForLoggedIn() {
        // Builds a one-item insert for the playlists collection. "_id" and "playlist_track_ids"
        // are sent as the literal string "null", playlist_id is 0, and the order is 1. Ownership
        // comes from user.get_id(), so user must be set before this runs.
        JsonObject playlist = new JsonObject();
        playlist.addProperty("_id", "null");
        playlist.addProperty("playlist_id", 0);
        playlist.addProperty("playlist_name", editTextPlaylistName.getText().toString().trim());
        playlist.addProperty("playlist_order", 1);
        playlist.addProperty("playlist_track_ids", "null");
        playlist.addProperty("playlist_type", "user");
        playlist.addProperty("playlist_user_id", user.get_id());
        JsonArray playlists = new JsonArray();
        playlists.add(playlist);

        JsonObject requestParams = new JsonObject();
        requestParams.addProperty("collectionName", "bhaav_samadhi_playlists");
        requestParams.add("item", playlists);
        requestParams.add("requestContext", ConstantsNUtils.getRequestContext());

        // The insert response body is never read. Success instead refreshes the user's playlists
        // through the downloader service, whose result reaches onReceiveResult via a receiver
        // bound to a Handler on the current thread's looper.
        Ion.with(activity.getApplicationContext())
                .load("POST", ConstantsNUtils.SERVER_ADDRESS_INSERT)
                .setJsonObjectBody(requestParams)
                .asJsonObject()
                .setCallback((e, result) -> {
                    if (e == null) {
                        ServiceResultReceiver serviceResultReceiver = new ServiceResultReceiver(new Handler());
                        serviceResultReceiver.setReceiver(this);
                        UserPlaylistsDownloaderService.enqueueWork(activity.getApplicationContext(), serviceResultReceiver);
                    } else {
                        e.printStackTrace();
                        String exceptionString = e.getMessage();
                        // Keeps log text short: a message over 100 characters is cut to its first
                        // 99. For example, a 150-character message logs 99 characters, exactly 100
                        // passes unchanged, and null passes as null.
                        if (e.getMessage() != null && e.getMessage().length() > 100) {
                            exceptionString = e.getMessage().substring(0, 99);
                        }
                        CustomKeysAndValues customKeysAndValues = new CustomKeysAndValues.Builder()
                                .putString("class", CreatePlaylistDialog.class.getSimpleName())
                                .putString("method", "savePlaylistForLoggedIn")
                                .putString("logs", exceptionString)
                                .build();
                        // Only attaches custom keys to later Crashlytics reports and does not send
                        // a report itself. showRequestFailed then resets the dialog.
                        FirebaseCrashlytics.getInstance().setCustomKeys(customKeysAndValues);
                        showRequestFailed();
                    }
                });
    }

    private void checkUserAndSavePlaylist() {
        // Queries the users collection for an exact email_id match on the trimmed email, taking up
        // to 500 records from the start.
        HashMap<String, String> filterMap = new HashMap<>();
        filterMap.put("operator", "$eq");
        filterMap.put("fieldName", "email_id");
        filterMap.put("value", editTextEmailAddress.getText().toString().trim());

        JsonObject requestParams = new JsonObject();
        requestParams.addProperty("collectionName", "bhaav_samadhi_users");
        requestParams.addProperty("skip", 0);
        requestParams.addProperty("limit", 500);
        requestParams.add("filter", ConstantsNUtils.getFilterObject(filterMap));
        requestParams.add("requestContext", ConstantsNUtils.getRequestContext());

        Ion.with(activity.getApplicationContext())
                .load("POST", ConstantsNUtils.SERVER_ADDRESS)
                .setJsonObjectBody(requestParams)
                .asJsonObject()
                .setCallback((e, result) -> {
                    if (e == null) {
                        List<BhaavSamadhiUser> existingUsers = BhaavSamadhiUser.getUsers(result);
                        // The first match becomes the cached user, so later dialogs open in the
                        // logged-in layout, and the playlist is then saved under that user's id.
                        if (!existingUsers.isEmpty()) {
                            ConstantsNUtils.storeObjectToCache(activity.getApplicationContext(), BhaavSamadhiUser.class.getSimpleName(), existingUsers.get(0));
                            user = existingUsers.get(0);
                            savePlaylistForLoggedIn();
                        } else {
                            // No user has this email yet, so one is created first.
                            createUserAndSavePlaylist();
                        }
                    } else {
                        e.printStackTrace();
                        String exceptionString = e.getMessage();
                        if (e.getMessage() != null && e.getMessage().length() > 100) {
                            exceptionString = e.getMessage().substring(0, 99);
                        }
                        CustomKeysAndValues customKeysAndValues = new CustomKeysAndValues.Builder()
                                .putString("class", CreatePlaylistDialog.class.getSimpleName())
                                .putString("method", "checkUserAndSavePlaylist")
                                .putString("logs", exceptionString)
                                .build();
                        FirebaseCrashlytics.getInstance().setCustomKeys(customKeysAndValues);
                        showRequestFailed();
                    }
                });
    }

    private void createUserAndSavePlaylist() {
        // This local JsonObject shadows the user field. The field stays null until the follow-up
        // lookup fills it.
        JsonObject user = new JsonObject();
        user.addProperty("_id", "null");
        user.addProperty("user_id", 0);
        user.addProperty("full_name", editTextFullName.getText().toString().trim());
        user.addProperty("email_id", editTextEmailAddress.getText().toString().trim());
        JsonArray users = new JsonArray();
        users.add(user);

        JsonObject requestParams = new JsonObject();
        requestParams.addProperty("collectionName", "bhaav_samadhi_users");
        requestParams.add("item", users);
        requestParams.add("requestContext", ConstantsNUtils.getRequestContext());

        Ion.with(activity.getApplicationContext())
                .load("POST", ConstantsNUtils.SERVER_ADDRESS_INSERT)
                .setJsonObjectBody(requestParams)
                .asJsonObject()
                .setCallback((e, result) -> {
                    if (e == null) {
                        // Rather than reading the insert response, this searches by email again.
                        // The stored user then comes from the lookup result, and the flow
                        // continues through savePlaylistForLoggedIn.
                        checkUserAndSavePlaylist();
                    } else {
                        e.printStackTrace();
                        String exceptionString = e.getMessage();
                        if (e.getMessage() != null && e.getMessage().length() > 100) {
                            exceptionString = e.getMessage().substring(0, 99);
                        }
                        CustomKeysAndValues customKeysAndValues = new CustomKeysAndValues.Builder()
                                .putString("class", CreatePlaylistDialog.class.getSimpleName())
                                .putString("method", "createUserAndSavePlaylist")
                                .putString("logs", exceptionString)
                                .build();
                        FirebaseCrashlytics.getInstance().setCustomKeys(customKeysAndValues);
                        showRequestFailed();
                    }
                });
    }

    /**
     * A request that failed leaves the dialog ready to save again, and says so.
     */
    private void showRequestFailed() {
        savingProgress.setVisibility(View.GONE);
        savePlaylist.setEnabled(true);
        // Uses the activity captured in onCreate, since this runs from network callbacks that may
        // fire after the fragment has changed state.
        ConstantsNUtils.showCustomToastMessage(activity, activity.getString(R.string.message_request_failed));
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // A dialog closed while the request ran has no fragment manager left to tell.
        if (!isAdded()) return;
        savingProgress.setVisibility(View.GONE);
        // The user id is read before the result code is checked. It is only forwarded when the
        // downloader reports DATA_DOWNLOADED.
        final String userId = resultData.getString("USER_ID");

        // Only react to the playlist downloader's result code.
        if (UserPlaylistsDownloaderService.DATA_DOWNLOADED == resultCode) {
            // "UpdatedUserID" tells the parent listener whose playlists were just refreshed. This
            // differs from the empty bundle sent by local saves and onDestroyView.
            Bundle resultInfo = new Bundle();
            resultInfo.putString("UpdatedUserID", userId);
            getParentFragmentManager().setFragmentResult("ADD_PLAYLIST_DIALOG", resultInfo);
            dismiss();
        }
    }
}
