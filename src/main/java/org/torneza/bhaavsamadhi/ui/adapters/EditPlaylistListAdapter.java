/*
 * Shows a playlist's tracks as name-and-cover rows for editing. Rows have no click handling.
 * Changes are made from outside through removeItem, and the edited list is read back with getData.
 */
package org.torneza.bhaavsamadhi.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;

import org.torneza.bhaavsamadhi.R;
import org.torneza.bhaavsamadhi.models.BhaavSamadhiAudioTrack;

public class EditPlaylistListAdapter extends RecyclerView.Adapter<EditPlaylistListAdapter.MyViewHolder> {

    /**
     * Shared with the caller by reference: removeItem edits it in place, and getData returns this
     * same object.
     */
    private ArrayList<BhaavSamadhiAudioTrack> dataSet;
    private final FragmentActivity activity;

    /* constructor */
    public EditPlaylistListAdapter(FragmentActivity activity, ArrayList<BhaavSamadhiAudioTrack> data) {
        this.dataSet = data;
        this.activity = activity;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        RoundedImageView playlistTrackAlbumArt;
        TextView playlistTrackName;

        public MyViewHolder(View itemView) {
            super(itemView);
            playlistTrackAlbumArt = itemView.findViewById(R.id.playlistTrackAlbumArt);
            playlistTrackName = itemView.findViewById(R.id.playlistTrackName);
            itemView.setTag(this);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_edit_playlist_tracks_listitem, parent, false);

        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int listPosition) {

        // Binding only sets text and image. Since no position is captured here, rows shifted by
        // removals stay correct without being rebound.
        holder.playlistTrackName.setText(dataSet.get(listPosition).getTrack_name());
        Glide.with(activity).load(dataSet.get(listPosition).getAlbum_art_url()).centerCrop().placeholder(R.drawable.rotate_animation).error(R.drawable.sun_logo).into(holder.playlistTrackAlbumArt);
    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }

    /**
     * pos must be a valid index, or ArrayList.remove throws IndexOutOfBoundsException.
     * notifyItemRemoved animates just that row away instead of redrawing the whole list.
     */
    public void removeItem(int pos) {
        dataSet.remove(pos);
        this.notifyItemRemoved(pos);
    }

    /**
     * Returns the live list, not a copy, so it reflects every removal made so far.
     */
    public ArrayList<BhaavSamadhiAudioTrack> getData() {
        return dataSet;
    }
}
