/*
 * Shows one playlist for editing: its name in a text field and its tracks in a swipeable list, all
 * working on a copy of the playlist passed in. Swiping a track removes it from the copy's track
 * list and rebuilds the adapter, with an undo that puts it back at the same index. Save and delete
 * first change the locally stored playlists. With a cached user they then post to the server, and
 * only after that call succeeds and the playlist downloader service reports back through
 * onReceiveResult is the result sent and the dialog closed; without a user the result goes out at
 * once. Close, save, delete and onReceiveResult all report to the parent under the key
 * EDIT_PLAYLIST_DIALOG, carrying DONE with NEW_NAME, or DELETED.
 */
package org.torneza.bhaavsamadhi.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.CustomKeysAndValues;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.future.ResponseFuture;

import org.torneza.bhaavsamadhi.R;
import org.torneza.bhaavsamadhi.models.BhaavSamadhiAudioTrack;
import org.torneza.bhaavsamadhi.models.BhaavSamadhiPlaylistView;
import org.torneza.bhaavsamadhi.models.BhaavSamadhiUser;
import org.torneza.bhaavsamadhi.services.ServiceResultReceiver;
import org.torneza.bhaavsamadhi.services.UserPlaylistsDownloaderService;
import org.torneza.bhaavsamadhi.ui.adapters.EditPlaylistListAdapter;
import org.torneza.bhaavsamadhi.utils.ConstantsNUtils;
import org.torneza.bhaavsamadhi.utils.SwipeDismissTouchListener;
import org.torneza.bhaavsamadhi.utils.SwipeToDeleteCallback;

public class EditPlaylistDialog extends DialogFragment implements ServiceResultReceiver.Receiver
{

    /**
     * Puts the playlist in the arguments as a Serializable under "Playlist"; onCreate reads it
     * back from there, so it is still available when the fragment is recreated.
     */
    public static EditPlaylistDialog newInstance(BhaavSamadhiPlaylistView playlist)
    {
        EditPlaylistDialog f = new EditPlaylistDialog();
        Bundle args = new Bundle();
        args.putSerializable("Playlist", playlist);
        f.setArguments(args);

        return f;
    }

    private FragmentActivity activity;
    /**
     * The working copy made in onCreate; track removals, restores and the save request are all
     * built from it.
     */
    BhaavSamadhiPlaylistView playlist;
    /**
     * The cached signed-in user, or null; null makes save and delete stay local and close the
     * dialog at once.
     */
    BhaavSamadhiUser user;
    EditPlaylistListAdapter playlistListAdapter;
    EditText editPlaylistPlaylistName;
    RecyclerView editPlaylistRecyclerView;
    Button editPlaylistSaveButton, editPlaylistDialogCloseButton, editPlaylistDialogDeleteButton;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_BigDialog);

        activity = getActivity();
        if (getArguments() != null)
        {
            playlist = (BhaavSamadhiPlaylistView) getArguments().getSerializable("Playlist");
            // The argument is the playlist screen's own object. Edits go to a copy, so that a
            // dialog closed without saving leaves the screen's tracks as they were.
            playlist = new Gson().fromJson(new Gson().toJson(playlist), BhaavSamadhiPlaylistView.class);
        }

        // Read once here, so signing in or out while the dialog is open does not change which path
        // save and delete take.
        user = (BhaavSamadhiUser) ConstantsNUtils.getObjectFromCache(activity.getApplicationContext(), "BhaavSamadhiUser");

        ConstantsNUtils.showCustomToastMessage(activity, activity.getString(R.string.message_edit_playlist));
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Dialog dialog = getDialog();
        // Set again on every resume, replacing any earlier touch listener: a swipe across the
        // dialog's window dismisses it, and canDismiss never refuses.
        Window window = dialog.getWindow();

        // Setup any handling of incoming events
        window.getDecorView().setOnTouchListener(new SwipeDismissTouchListener(
                window.getDecorView(),
                null,
                new SwipeDismissTouchListener.DismissCallbacks()
                {
                    @Override
                    public boolean canDismiss(Object token)
                    {
                        return true;
                    }

                    @Override
                    public void onDismiss(View view, Object token)
                    {
                        dismiss();
                    }
                }));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.dialog_edit_playlist, container, false);

        editPlaylistRecyclerView = view.findViewById(R.id.editPlaylistRecyclerView);
        editPlaylistSaveButton = view.findViewById(R.id.editPlaylistSaveButton);
        editPlaylistDialogCloseButton = view.findViewById(R.id.editPlaylistDialogCloseButton);
        editPlaylistDialogDeleteButton = view.findViewById(R.id.editPlaylistDialogDeleteButton);
        editPlaylistPlaylistName = view.findViewById(R.id.editPlaylistPlaylistName);

        // Starts from the copy's current name; savePlaylist reads the edited text back from this
        // field.
        editPlaylistPlaylistName.setText(playlist.getPlaylist_name());

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        editPlaylistRecyclerView.setLayoutManager(linearLayoutManager);
        editPlaylistRecyclerView.setItemAnimator(new DefaultItemAnimator());
        editPlaylistRecyclerView.setAdapter(playlistListAdapter);

        editPlaylistSaveButton.setOnClickListener(v -> savePlaylist());

        // Closing sends DONE with the name held by the playlist object rather than the field's
        // text, so unsaved typing in the field is not reported.
        editPlaylistDialogCloseButton.setOnClickListener(v -> {
            Bundle result = new Bundle();
            result.putBoolean("DONE", true);
            result.putString("NEW_NAME", playlist.getPlaylist_name());
            getParentFragmentManager().setFragmentResult("EDIT_PLAYLIST_DIALOG", result);
            dismiss();
        });

        editPlaylistDialogDeleteButton.setOnClickListener(v -> deletePlaylist());

        // Order matters: populateViewWithTracks needs editPlaylistRecyclerView bound above, and
        // the swipe callback reads the adapter that call creates.
        populateViewWithTracks();
        enableSwipeToDeleteAndUndo();

        return view;
    }

    private void savePlaylist()
    {
        // Another playlist's name is refused, as CreatePlaylistDialog refuses it, since every
        // later lookup goes by name.
        for (BhaavSamadhiPlaylistView other : ConstantsNUtils.getUserPlaylists(activity.getApplicationContext()))
        {
            // The first test skips the playlist being edited, matched by its current name, so
            // keeping or re-casing its own name passes; the second compares the trimmed field
            // text. With playlists Morning and Evening, renaming Morning to "evening " is refused,
            // while renaming it to "MORNING" is allowed.
            if (!other.getPlaylist_name().equalsIgnoreCase(playlist.getPlaylist_name())
                    && other.getPlaylist_name().equalsIgnoreCase(editPlaylistPlaylistName.getText().toString().trim()))
            {
                AlertDialog alertDialog = new AlertDialog.Builder(requireContext(), R.style.AppTheme_AlertDialog).create();
                alertDialog.setMessage(getString(R.string.playlist_name_duplicate_error_message));
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.button_ok),
                        (dialog, which) -> dialog.dismiss());
                alertDialog.show();
                return;
            }
        }
        // The local store changes before any server call, so it keeps the new name and tracks even
        // if the request below fails; the untrimmed field text is passed here.
        ConstantsNUtils.updatePlaylist(activity.getApplicationContext(), playlist, editPlaylistPlaylistName.getText().toString());

        if (user != null)
        {
            // Track ids are joined with ';' and no trailing separator: ids 4, 7 and 9 give
            // "4;7;9", and a null or empty track list gives an empty string.
            StringBuilder trackIds = new StringBuilder();
            if(playlist.getPlayListsTracks() != null)
            {
                int index = 0;
                for (BhaavSamadhiAudioTrack track : playlist.getPlayListsTracks())
                {
                    trackIds.append(track.getTrack_id());
                    if(index < playlist.getPlayListsTracks().size() - 1)
                    {
                        trackIds.append(";");
                    }
                    index++;
                }
            }
            JsonObject jsonObject = new JsonObject();

            jsonObject.addProperty("_id", playlist.get_id());
            jsonObject.addProperty("playlist_id", playlist.getPlaylist_id());
            // Field text of two or more characters is sent; otherwise the current name goes
            // instead, so a one-letter entry such as "A" sends the old name.
            if(editPlaylistPlaylistName.getText() != null && editPlaylistPlaylistName.getText().length() > 1)
            {
                jsonObject.addProperty("playlist_name", editPlaylistPlaylistName.getText().toString());
            }
            else
            {
                jsonObject.addProperty("playlist_name", playlist.getPlaylist_name());
            }
            jsonObject.addProperty("playlist_order", playlist.getPlaylist_order());
            jsonObject.addProperty("playlist_track_ids", trackIds.toString());
            jsonObject.addProperty("playlist_type", playlist.getPlaylist_type());
            jsonObject.addProperty("playlist_user_id", playlist.getPlaylist_user_id());

            // The request wraps the single playlist object in an array under item and addresses it
            // by its _id as itemId in the bhaav_samadhi_playlists collection.
            JsonArray array = new JsonArray();
            array.add(jsonObject);

            JsonObject requestObject = new JsonObject();
            requestObject.addProperty("collectionName", "bhaav_samadhi_playlists");
            requestObject.addProperty("itemId", playlist.get_id());
            requestObject.add("item", array);
            requestObject.add("requestContext", ConstantsNUtils.getRequestContext());

            ResponseFuture<JsonObject> response = Ion.with(activity.getApplicationContext())
                    .load("POST", ConstantsNUtils.SERVER_ADDRESS_UPDATE)
                    .setJsonObjectBody(requestObject)
                    .asJsonObject();
            // On success the dialog stays open until the playlist downloader reports back through
            // onReceiveResult. On failure the user is told, and the dialog stays open.
            response.setCallback((e, result) ->
            {
                if (e == null)
                {
                    // The receiver hands results back to this dialog through onReceiveResult; the
                    // new Handler is tied to the looper of the thread running this callback.
                    ServiceResultReceiver mServiceResultReceiver = new ServiceResultReceiver(new Handler());
                    mServiceResultReceiver.setReceiver(this);
                    // Asks the downloader service to fetch the user's playlists again;
                    // onReceiveResult closes the dialog when it reports DATA_DOWNLOADED.
                    UserPlaylistsDownloaderService.enqueueWork(activity.getApplicationContext(), mServiceResultReceiver);
                }
                else
                {
                    e.printStackTrace();
                    String logs = e.getMessage();
                    // Messages over 100 characters are cut to their first 99 before going into the
                    // Crashlytics keys; a null message is passed on as it is.
                    if (e.getMessage() != null && e.getMessage().length() > 100)
                    {
                        logs = e.getMessage().substring(0, 99);
                    }
                    CustomKeysAndValues keysAndValues = new CustomKeysAndValues.Builder()
                            .putString("class", "EditPlaylistDialog")
                            .putString("method", "savePlaylist")
                            .putString("logs", logs)
                            .build();

                    FirebaseCrashlytics.getInstance().setCustomKeys(keysAndValues);
                    ConstantsNUtils.showCustomToastMessage(activity, activity.getString(R.string.message_request_failed));
                }
            });
        }
        else
        {
            // No user: the change stays local, so the result is sent and the dialog closed at
            // once, with the field text as NEW_NAME.
            Bundle result = new Bundle();
            result.putBoolean("DONE", true);
            result.putString("NEW_NAME", editPlaylistPlaylistName.getText().toString());
            getParentFragmentManager().setFragmentResult("EDIT_PLAYLIST_DIALOG", result);
            dismiss();
        }
    }

    private void deletePlaylist()
    {

        // The playlist is removed locally first, so it stays removed even when the server delete
        // below then fails.
        ConstantsNUtils.removePlaylist(activity.getApplicationContext(), playlist);

        if (user != null)
        {
            // Delete needs only the collection name and the item's _id, with no item body.
            JsonObject requestObject = new JsonObject();
            requestObject.addProperty("collectionName", "bhaav_samadhi_playlists");
            requestObject.addProperty("itemId", playlist.get_id());
            requestObject.add("requestContext", ConstantsNUtils.getRequestContext());

            ResponseFuture<JsonObject> response = Ion.with(activity.getApplicationContext())
                    .load("POST", ConstantsNUtils.SERVER_ADDRESS_DELETE)
                    .setJsonObjectBody(requestObject)
                    .asJsonObject();
            response.setCallback((e, result) ->
            {
                if (e == null)
                {
                    ServiceResultReceiver mServiceResultReceiver = new ServiceResultReceiver(new Handler());
                    mServiceResultReceiver.setReceiver(this);
                    // The delete variant of the downloader job; onReceiveResult checks its data
                    // for a DELETED flag to report a deletion rather than an edit.
                    UserPlaylistsDownloaderService.enqueueWorkDelete(activity.getApplicationContext(), mServiceResultReceiver);
                }
                else
                {
                    e.printStackTrace();
                    String logs = e.getMessage();
                    if (e.getMessage() != null && e.getMessage().length() > 100)
                    {
                        logs = e.getMessage().substring(0, 99);
                    }
                    CustomKeysAndValues keysAndValues = new CustomKeysAndValues.Builder()
                            .putString("class", "EditPlaylistDialog")
                            .putString("method", "deletePlaylist")
                            .putString("logs", logs)
                            .build();

                    FirebaseCrashlytics.getInstance().setCustomKeys(keysAndValues);
                    ConstantsNUtils.showCustomToastMessage(activity, activity.getString(R.string.message_request_failed));
                }
            });
        }
        else
        {
            // Without a user the deletion is local only and reported straight away.
            Bundle result = new Bundle();
            result.putBoolean("DELETED", true);
            getParentFragmentManager().setFragmentResult("EDIT_PLAYLIST_DIALOG", result);
            dismiss();
        }
    }

    /**
     * Only DATA_DOWNLOADED is acted on. Any other code leaves the dialog open and sends no
     * fragment result.
     */
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData)
    {
        // A dialog closed while the request ran has no fragment manager left to tell.
        if (!isAdded()) return;
        // the downloader service finished successfully
        if (UserPlaylistsDownloaderService.DATA_DOWNLOADED == resultCode)
        {
            // Either DELETED or DONE with NEW_NAME is sent, never both; NEW_NAME comes from the
            // field as the user left it.
            Bundle result = new Bundle();
            if(resultData.containsKey("DELETED") && resultData.getBoolean("DELETED"))
            {
                result.putBoolean("DELETED", true);
            }
            else
            {
                result.putString("NEW_NAME", editPlaylistPlaylistName.getText().toString());
                result.putBoolean("DONE", true);
            }
            getParentFragmentManager().setFragmentResult("EDIT_PLAYLIST_DIALOG", result);
            dismiss();
        }
    }

    private void enableSwipeToDeleteAndUndo()
    {
        SwipeToDeleteCallback swipeToDeleteCallback = new SwipeToDeleteCallback(requireContext()) {
            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int i) {

                // Position is read before removal so undo can put the track back at the same
                // index: removing C from A, B, C, D leaves A, B, D, and undo restores A, B, C, D.
                final int position = viewHolder.getAdapterPosition();
                final BhaavSamadhiAudioTrack track = playlistListAdapter.getData().get(position);

                // The swiped row is dropped from the adapter, then removeTrackFromList removes the
                // track from the playlist copy and builds a new adapter over it.
                playlistListAdapter.removeItem(position);
                removeTrackFromList(track);

                Snackbar snackbar = Snackbar
                        .make(
                                getView(),
                                "Item was removed from the list.",
                                Snackbar.LENGTH_LONG
                        );
                // Undo reinserts the track into the copy's list, rebuilds the adapter, and scrolls
                // so the restored row is in view.
                snackbar.setAction("UNDO", v -> {

                    restoreTrackInList(track, position);
                    editPlaylistRecyclerView.scrollToPosition(position);});
                snackbar.setActionTextColor(Color.YELLOW);
                snackbar.show();
            }
        };

        ItemTouchHelper itemTouchhelper = new ItemTouchHelper(swipeToDeleteCallback);
        itemTouchhelper.attachToRecyclerView(editPlaylistRecyclerView);
    }

    /**
     * Each call puts a new adapter over the copy's track list in place of the old one, so the list
     * view shows that list after each removal or restore.
     */
    private void populateViewWithTracks()
    {
        playlistListAdapter = new EditPlaylistListAdapter(requireActivity(), playlist.getPlayListsTracks());
        editPlaylistRecyclerView.setAdapter(playlistListAdapter);
    }

    private void removeTrackFromList(BhaavSamadhiAudioTrack track)
    {
        // List.remove(Object) drops only the first element equal to the track, so an equal track
        // later in the list stays.
        playlist.getPlayListsTracks().remove(track);
        populateViewWithTracks();
    }

    private void restoreTrackInList(BhaavSamadhiAudioTrack track, int position)
    {
        // Inserting at the captured index shifts the track at that index, and every one after it,
        // one place down.
        playlist.getPlayListsTracks().add(position, track);
        populateViewWithTracks();
    }
}
