/*
 * A small untitled dialog that shows PlaylistListAdapter for the track passed in its arguments.
 * newInstance stores the track in a Bundle; onCreate reads it back and starts listening on the
 * local broadcast manager, and onDestroy stops listening. The receiver does nothing but dismiss,
 * so adding the track to a playlist is left entirely to the adapter.
 */
package org.torneza.bhaavsamadhi.ui.dialogs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.torneza.bhaavsamadhi.R;
import org.torneza.bhaavsamadhi.models.BhaavSamadhiAudioTrack;
import org.torneza.bhaavsamadhi.ui.adapters.PlaylistListAdapter;

/**
 * Lists the user's playlists so the track can be added to one. PlaylistListAdapter announces
 * TRACK_ADDED once the track is in, and the dialog then closes.
 */
public class AddToPlaylistDialog extends DialogFragment {

    private BhaavSamadhiAudioTrack track;

    public static AddToPlaylistDialog newInstance(BhaavSamadhiAudioTrack track) {
        AddToPlaylistDialog dialog = new AddToPlaylistDialog();
        Bundle args = new Bundle();
        // Kept in the arguments rather than a field, because a recreated fragment is built with
        // the empty constructor and gets back only its arguments.
        args.putParcelable("Track", track);
        dialog.setArguments(args);
        return dialog;
    }

    private final BroadcastReceiver trackAddedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // State loss is allowed because the broadcast can arrive after the activity has saved
            // its state, when a plain dismiss would throw.
            dismissAllowingStateLoss();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_SmallDialog);
        if (getArguments() != null) {
            track = getArguments().getParcelable("Track");
        }
        // Registered in onCreate and unregistered in onDestroy, so the listener lives as long as
        // the fragment itself, not only its view.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(trackAddedReceiver, new IntentFilter("TRACK_ADDED"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_add_to_playlist, container, false);
        RecyclerView playlists = view.findViewById(R.id.addToPlaylistRecyclerView);
        playlists.setLayoutManager(new LinearLayoutManager(getActivity()));
        playlists.setAdapter(new PlaylistListAdapter(requireActivity(), track));
        return view;
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(trackAddedReceiver);
        super.onDestroy();
    }
}
