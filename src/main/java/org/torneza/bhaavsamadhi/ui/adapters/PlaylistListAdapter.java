/*
 * Lists the user's cached playlists so that one track can be added to one of them. Each row shows
 * the playlist name and a marker when the track is already there, and only rows without it get a
 * click handler. A click calls ConstantsNUtils.addSongToUserPlaylist and then, when a user object
 * is cached, POSTs the playlist record with a semicolon-joined track id string to the update
 * endpoint. On success it enqueues UserPlaylistsDownloaderService with this adapter as receiver,
 * and on DATA_DOWNLOADED it reloads the list and broadcasts TRACK_ADDED. With no cached user it
 * reloads and broadcasts at once.
 */
package org.torneza.bhaavsamadhi.ui.adapters;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.CustomKeysAndValues;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;

import org.torneza.bhaavsamadhi.R;
import org.torneza.bhaavsamadhi.models.BhaavSamadhiAudioTrack;
import org.torneza.bhaavsamadhi.models.BhaavSamadhiPlaylistView;
import org.torneza.bhaavsamadhi.models.BhaavSamadhiUser;
import org.torneza.bhaavsamadhi.services.ServiceResultReceiver;
import org.torneza.bhaavsamadhi.services.UserPlaylistsDownloaderService;
import org.torneza.bhaavsamadhi.utils.ConstantsNUtils;

public class PlaylistListAdapter extends RecyclerView.Adapter<PlaylistListAdapter.MyViewHolder> implements ServiceResultReceiver.Receiver{

    /**
     * Replaced as a whole by each reload rather than changed in place, so notifyDataSetChanged
     * must follow every assignment.
     */
    private ArrayList<BhaavSamadhiPlaylistView> dataSet;
    private final FragmentActivity activity;
    /**
     * The track offered for adding: its _id is matched, ignoring case, against each playlist's
     * tracks, and its track_id is appended to the id string sent to the server.
     */
    private BhaavSamadhiAudioTrack trackToAdd;


    public PlaylistListAdapter(FragmentActivity activity, BhaavSamadhiAudioTrack trackToAdd) {
        // Initial rows come straight from the local cache, before any server refresh.
        this.dataSet = ConstantsNUtils.getUserPlaylists(activity.getApplicationContext());
        this.activity = activity;
        this.trackToAdd = trackToAdd;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Create a new view.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_playlist_listitem, parent, false);

        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        holder.playListName.setText(dataSet.get(position).getPlaylist_name());
        // A null track list counts as not containing the track, so the marker is hidden for it.
        if(dataSet.get(position).getPlayListsTracks()!=null && trackInPlaylist(dataSet.get(position).getPlayListsTracks())){
            holder.tracksExistsInPlaylist.setVisibility(View.VISIBLE);
        }else{
            holder.tracksExistsInPlaylist.setVisibility(View.GONE);
        }
        if(dataSet.get(position).getPlayListsTracks()!=null){
            if(!trackInPlaylist(dataSet.get(position).getPlayListsTracks())){
                // The listener reads dataSet at click time using the position captured at bind
                // time, so each reload calls notifyDataSetChanged to rebind every row.
                holder.playlistClickableContainer.setOnClickListener(v -> addTrackToPlaylist(dataSet.get(position)));
            }else{
                // a recycled holder must not keep the listener of an earlier binding
                holder.playlistClickableContainer.setOnClickListener(null);
            }
        }else{
            // A playlist with no track list cannot already hold the track, so its row is always
            // clickable.
            holder.playlistClickableContainer.setOnClickListener(v -> addTrackToPlaylist(dataSet.get(position)));
        }

    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView playListName;
        ImageView tracksExistsInPlaylist;
        ConstraintLayout playlistClickableContainer;

        public MyViewHolder(View itemView) {
            super(itemView);
            playListName = itemView.findViewById(R.id.playListName);
            tracksExistsInPlaylist = itemView.findViewById(R.id.tracksExistsInPlaylist);
            playlistClickableContainer = itemView.findViewById(R.id.playlistClickableContainer);

            // The holder is stored as the row view's tag, so code holding only the view can reach
            // its child views.
            itemView.setTag(this);

        }


    }

    /**
     * Linear scan that stops at the first match; an empty list returns false.
     */
    private boolean trackInPlaylist(ArrayList<BhaavSamadhiAudioTrack> trackArrayList){
        boolean exists = false;
        for(BhaavSamadhiAudioTrack track: trackArrayList){
            if(track.get_id().equalsIgnoreCase(trackToAdd.get_id())){
                exists=true;
                break;
            }
        }
        return exists;
    }

    /**
     * Adds trackToAdd to the chosen playlist, first in the local cache and then on the server when
     * a user is cached; the list is refreshed only after success, or directly when there is no
     * user.
     */
    private void addTrackToPlaylist(BhaavSamadhiPlaylistView viewedPlaylist) {
        ConstantsNUtils.addSongToUserPlaylist(activity.getApplicationContext(), viewedPlaylist, trackToAdd);
        // The cached object under key "BhaavSamadhiUser" decides the path: when it is null, no
        // request is made and only the local change is shown.
        BhaavSamadhiUser user = (BhaavSamadhiUser) ConstantsNUtils.getObjectFromCache(activity.getApplicationContext(), "BhaavSamadhiUser");
        if(user!=null){

            // track ids joined with ";"
            StringBuilder trackIds = new StringBuilder();
            if(viewedPlaylist.getPlayListsTracks()!=null && !viewedPlaylist.getPlayListsTracks().isEmpty()){
                int counter = 0;
                for (BhaavSamadhiAudioTrack playlistTrack : viewedPlaylist.getPlayListsTracks()) {
                    trackIds.append(playlistTrack.getTrack_id());
                    // The separator goes only between existing ids, and the new id is appended
                    // after one more ";". Example: tracks a and b give "a;b", then "a;b;c" for new
                    // track c. A null or empty list gives just "c".
                    if (counter < viewedPlaylist.getPlayListsTracks().size() - 1) {
                        trackIds.append(";");
                    }
                    counter++;
                }
                trackIds.append(";").append(trackToAdd.getTrack_id());
            }else{
                trackIds.append(trackToAdd.getTrack_id());
            }


            // The whole playlist record is sent again, with only playlist_track_ids extended by
            // the new track.
            JsonObject playlistObject = new JsonObject();
            playlistObject.addProperty("_id", viewedPlaylist.get_id());
            playlistObject.addProperty("playlist_id", viewedPlaylist.getPlaylist_id());
            playlistObject.addProperty("playlist_name", viewedPlaylist.getPlaylist_name());
            playlistObject.addProperty("playlist_order", viewedPlaylist.getPlaylist_order());
            playlistObject.addProperty("playlist_track_ids", trackIds.toString());
            playlistObject.addProperty("playlist_type", viewedPlaylist.getPlaylist_type());
            playlistObject.addProperty("playlist_user_id", viewedPlaylist.getPlaylist_user_id());

            JsonArray playlistArray = new JsonArray();
            playlistArray.add(playlistObject);

            // Update request: collection name, itemId set to the playlist's _id, the record
            // wrapped in a one-element array, and the shared request context.
            JsonObject updatePlaylistObject = new JsonObject();
            updatePlaylistObject.addProperty("collectionName", "bhaav_samadhi_playlists");
            updatePlaylistObject.addProperty("itemId", viewedPlaylist.get_id());
            updatePlaylistObject.add("item", playlistArray);
            updatePlaylistObject.add("requestContext", ConstantsNUtils.getRequestContext());

            // Asynchronous, so the method returns before the server answers; the list is refreshed
            // only from the callback path.
            Ion.with(activity.getApplicationContext())
                    .load("POST", ConstantsNUtils.SERVER_ADDRESS_UPDATE)
                    .setJsonObjectBody(updatePlaylistObject)
                    .asJsonObject()
                    .setCallback((e, result) -> {
                        if(e==null){
                            // The receiver sends the downloader's result back to onReceiveResult
                            // on this adapter.
                            ServiceResultReceiver serviceResultReceiver = new ServiceResultReceiver(new Handler());
                            serviceResultReceiver.setReceiver(this);

                            UserPlaylistsDownloaderService.enqueueWork(activity.getApplicationContext(), serviceResultReceiver);
                        }else{
                            e.printStackTrace();

                            // Messages over 100 characters are cut to their first 99, for example
                            // 150 characters become 99; a null message stays null.
                            String logs = e.getMessage();
                            if(e.getMessage()!=null){
                                if(e.getMessage().length()>100){
                                    logs = e.getMessage().substring(0, 99);
                                }
                            }

                            CustomKeysAndValues keysAndValues = new CustomKeysAndValues.Builder()
                                    .putString("class", "PlaylistListAdapter")
                                    .putString("method", "addTrackToPlaylist")
                                    .putString("logs", logs)
                                    .build();
                            // On failure, the error is recorded as Crashlytics keys and the user is
                            // told. There is no refresh and no TRACK_ADDED broadcast.
                            FirebaseCrashlytics.getInstance().setCustomKeys(keysAndValues);
                            ConstantsNUtils.showCustomToastMessage(activity, activity.getString(R.string.message_request_failed));
                        }
                    });
        }else{
            // Without a user there is no server round trip, so the list is reloaded from the local
            // cache right away.
            dataSet = ConstantsNUtils.getUserPlaylists(activity.getApplicationContext());
            notifyDataSetChanged();
            // Local broadcast action TRACK_ADDED tells listeners in the same process that the
            // track was added, on both the offline path and after the download.
            Intent intent = new Intent("TRACK_ADDED");
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        }
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // Only DATA_DOWNLOADED refreshes, from the playlists the downloader has just cached.
        if (UserPlaylistsDownloaderService.DATA_DOWNLOADED == resultCode) {
            dataSet = ConstantsNUtils.getUserPlaylists(activity.getApplicationContext());
            notifyDataSetChanged();
            Intent intent = new Intent("TRACK_ADDED");
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        }
    }
}
