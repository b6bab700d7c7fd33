/*
 * Collects a name and email, validates them, and looks the user up on the server by email with a
 * POST built from ConstantsNUtils helpers. If a match comes back, the first user is cached and
 * UserPlaylistsDownloaderService is queued with a result receiver pointing back at this dialog. If
 * no match comes back, the user is inserted and the lookup repeats. The service's result lands in
 * onReceiveResult, which posts the user ID as a "SYNC_PROFILE_DIALOG" fragment result and closes.
 * Request failures are logged to Crashlytics, re-enable the form and show a toast.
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

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.crashlytics.CustomKeysAndValues;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;

import java.util.HashMap;
import java.util.List;

import org.torneza.bhaavsamadhi.R;
import org.torneza.bhaavsamadhi.models.BhaavSamadhiUser;
import org.torneza.bhaavsamadhi.services.ServiceResultReceiver;
import org.torneza.bhaavsamadhi.services.UserPlaylistsDownloaderService;
import org.torneza.bhaavsamadhi.utils.ConstantsNUtils;

public class SyncProfileDialog extends DialogFragment implements ServiceResultReceiver.Receiver {
    private FragmentActivity activity;

    String userID;

    ProgressBar profileLoginSavingProgress;
    EditText profileLoginEditTextFullName;
    EditText profileLoginEditTextEmailAddress;
    Button profileLogin;

    public static SyncProfileDialog newInstance() {
        return new SyncProfileDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_SmallDialog);
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_sync_profile, container, false);
        profileLoginSavingProgress = view.findViewById(R.id.profileLoginSavingProgress);
        profileLoginEditTextFullName = view.findViewById(R.id.profileLoginEditTextFullName);
        profileLoginEditTextEmailAddress = view.findViewById(R.id.profileLoginEditTextEmailAddress);
        profileLogin = view.findViewById(R.id.profileLogin);

        profileLoginSavingProgress.setVisibility(View.GONE);

        profileLogin.setOnClickListener(v -> {
            syncProfile();
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // An empty bundle under "SYNC_PROFILE_DIALOG" is posted every time the view is destroyed,
        // so the parent hears of each close even when no user ID came back.
        getParentFragmentManager().setFragmentResult("SYNC_PROFILE_DIALOG", new Bundle());
        // A configuration change rebuilds the view, so the dialog stays then.
        if (!requireActivity().isChangingConfigurations()) dismissAllowingStateLoss();
    }

    private void syncProfile() {
        String errorMessage = null;
        // Both fields must be non-blank after trimming, and the email must match
        // Patterns.EMAIL_ADDRESS. For example, "a@b" has no dot in its domain, so it fails the
        // pattern check and only the alert is shown; nothing is sent.
        if(profileLoginEditTextFullName.getText().toString().trim().isEmpty()
            || profileLoginEditTextEmailAddress.getText().toString().trim().isEmpty()
        ) {
            errorMessage = getString(R.string.user_details_empty_error_message);
        }
        // The errorMessage == null guard skips the pattern check once a blank field has already
        // been found.
        if(errorMessage == null && !Patterns.EMAIL_ADDRESS.matcher(profileLoginEditTextEmailAddress.getText().toString().trim()).matches()) {
            errorMessage = getString(R.string.user_details_empty_error_message);
        }

        if(errorMessage != null) {
            AlertDialog alertDialog = new AlertDialog.Builder(requireContext(), R.style.AppTheme_AlertDialog).create();
            alertDialog.setMessage(errorMessage);
            alertDialog.setCancelable(false);
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.button_ok),
                    (dialog, which) -> dialog.dismiss());
            alertDialog.show();
        } else {
            // The button stays disabled until showRequestFailed runs or the dialog closes, so
            // repeated taps can't start parallel requests.
            profileLoginSavingProgress.setVisibility(View.VISIBLE);
            profileLogin.setEnabled(false);
            // Check user in DB::
            checkUserAndSyncPlaylist();
        }
    }

    private void checkUserAndSyncPlaylist() {
        // The filter is operator "$eq" on email_id with the trimmed address, wrapped by
        // ConstantsNUtils.getFilterObject. Skip 0 and limit 500 request the first page of matches.
        HashMap<String, String> patternMap = new HashMap<>();
        patternMap.put("operator", "$eq");
        patternMap.put("fieldName", "email_id");
        patternMap.put("value", profileLoginEditTextEmailAddress.getText().toString().trim());

        JsonObject searchJson = new JsonObject();
        searchJson.addProperty("collectionName", "bhaav_samadhi_users");
        searchJson.addProperty("skip", 0);
        searchJson.addProperty("limit", 500);
        JsonObject patternObject = ConstantsNUtils.getFilterObject(patternMap);
        searchJson.add("filter", patternObject);
        JsonObject requestContext = ConstantsNUtils.getRequestContext();
        searchJson.add("requestContext", requestContext);

        Ion.with(activity.getApplicationContext())
                .load("POST", ConstantsNUtils.SERVER_ADDRESS)
                .setJsonObjectBody(searchJson)
                .asJsonObject()
                .setCallback((e, result) -> {
                    if(e == null) {
                        List<BhaavSamadhiUser> bhaavSamadhiUsers = BhaavSamadhiUser.getUsers(result);
                        // Only the first match is cached, under "BhaavSamadhiUser". An empty list
                        // means no user record has this email yet.
                        if(!bhaavSamadhiUsers.isEmpty()) {
                            // Update User in Cache:
                            ConstantsNUtils.storeObjectToCache(activity.getApplicationContext(), "BhaavSamadhiUser", bhaavSamadhiUsers.get(0));

                            // Sync up playlists and update new/updated playlists if any::
                            ServiceResultReceiver serviceResultReceiver = new ServiceResultReceiver(new Handler());
                            // Inside the lambda, this is the dialog itself, so the service's
                            // result arrives in onReceiveResult below. The Handler binds delivery
                            // to the looper of the thread running this callback.
                            serviceResultReceiver.setReceiver(this);
                            UserPlaylistsDownloaderService.enqueueWork(activity.getApplicationContext(), serviceResultReceiver);
                        } else {
                            // After the insert succeeds, the lookup runs again so caching and
                            // playlist sync go through the found-user branch above.
                            createUserAndSyncPlaylist();
                        }
                    } else {
                        e.printStackTrace();
                        String logs = e.getMessage();
                        // Messages over 100 characters are cut to their first 99. For example, a
                        // 150-character message keeps characters 0 through 98.
                        if(e.getMessage() != null && e.getMessage().length() > 100) {
                            logs = e.getMessage().substring(0, 99);
                        }
                        CustomKeysAndValues customKeysAndValues = new CustomKeysAndValues.Builder()
                                .putString("class", "SyncProfileDialog")
                                .putString("method", "checkUserAndSyncPlaylist")
                                .putString("logs", logs)
                                .build();
                        // The custom keys are attached to later Crashlytics reports. The exception
                        // is not rethrown; showRequestFailed restores the form instead.
                        FirebaseCrashlytics.getInstance().setCustomKeys(customKeysAndValues);
                        showRequestFailed();
                    }
                });
    }

    private void createUserAndSyncPlaylist() {
        JsonObject userObject = new JsonObject();
        // The record is sent as a one-item array under "item". It carries these fixed field values
        // as given, plus the trimmed name and email from the form.
        userObject.addProperty("_id", "null");
        userObject.addProperty("user_id", 0);
        userObject.addProperty("full_name", profileLoginEditTextFullName.getText().toString().trim());
        userObject.addProperty("email_id", profileLoginEditTextEmailAddress.getText().toString().trim());

        JsonArray addRequests = new JsonArray();
        addRequests.add(userObject);

        JsonObject requestJson = new JsonObject();
        requestJson.addProperty("collectionName", "bhaav_samadhi_users");
        requestJson.add("item", addRequests);
        JsonObject requestContext = ConstantsNUtils.getRequestContext();
        requestJson.add("requestContext", requestContext);

        Ion.with(activity.getApplicationContext())
                .load("POST", ConstantsNUtils.SERVER_ADDRESS_INSERT)
                .setJsonObjectBody(requestJson)
                .asJsonObject()
                .setCallback((e, result) -> {
                    if( e == null){
                        // The insert response body is not read; success just repeats the lookup to
                        // fetch the stored user.
                        checkUserAndSyncPlaylist();
                    } else {
                        e.printStackTrace();
                        String logs = e.getMessage();
                        if(e.getMessage() != null && e.getMessage().length() > 100) {
                            logs = e.getMessage().substring(0, 99);
                        }
                        CustomKeysAndValues customKeysAndValues = new CustomKeysAndValues.Builder()
                                .putString("class", "SyncProfileDialog")
                                .putString("method", "createUserAndSyncPlaylist")
                                .putString("logs", logs)
                                .build();
                        FirebaseCrashlytics.getInstance().setCustomKeys(customKeysAndValues);
                        showRequestFailed();
                    }
                });
    }

    /**
     * A request that failed leaves the dialog ready to connect again, and says so.
     */
    private void showRequestFailed() {
        profileLoginSavingProgress.setVisibility(View.GONE);
        profileLogin.setEnabled(true);
        ConstantsNUtils.showCustomToastMessage(activity, activity.getString(R.string.message_request_failed));
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // A dialog closed while the request ran has no fragment manager left to tell.
        if (!isAdded()) return;
        profileLoginSavingProgress.setVisibility(View.GONE);
        dismiss();
        // "USER_ID" is read from the service's bundle, so resultData is expected to be non-null
        // here.
        String userID = resultData.getString("USER_ID");
        // Only DATA_DOWNLOADED posts "UpdatedUserID" to the parent. Any other code just closes,
        // leaving only the empty result that onDestroyView sends.
        if(UserPlaylistsDownloaderService.DATA_DOWNLOADED == resultCode) {
            Bundle bundle = new Bundle();
            bundle.putString("UpdatedUserID", userID);
            getParentFragmentManager().setFragmentResult("SYNC_PROFILE_DIALOG", bundle);
            dismiss();
        }
    }
}
