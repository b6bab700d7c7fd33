/*
 * Lists tracks as rows showing track name, album name and cover art. A tap starts playback of just
 * that one track through the hosting MainActivity, so the host activity must be of that type. No
 * navigation or fragment change happens here.
 */
package org.torneza.bhaavsamadhi.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.Objects;

import org.torneza.bhaavsamadhi.MainActivity;
import org.torneza.bhaavsamadhi.R;
import org.torneza.bhaavsamadhi.models.BhaavSamadhiAudioTrack;

public class DialogTracksListAdapter extends RecyclerView.Adapter<DialogTracksListAdapter.MyViewHolder> {

    /**
     * Rows read this list by index at bind and tap time, so positions must match the list's
     * current contents.
     */
    private ArrayList<BhaavSamadhiAudioTrack> dataSet;
    private final FragmentActivity activity;

    /* constructor */
    public DialogTracksListAdapter(ArrayList<BhaavSamadhiAudioTrack> data, FragmentActivity activity) {
        this.dataSet = data;
        this.activity = activity;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        RoundedImageView dialogTrackListAlbumArt;
        TextView dialogTrackListTrackName;
        TextView dialogTrackListAlbumName;
        ConstraintLayout dialogClickableContainer;

        public MyViewHolder(View itemView) {
            super(itemView);
            dialogTrackListTrackName = itemView.findViewById(R.id.dialogTrackListTrackName);
            dialogTrackListAlbumName = itemView.findViewById(R.id.dialogTrackListAlbumName);
            dialogTrackListAlbumArt = itemView.findViewById(R.id.dialogTrackListAlbumArt);
            dialogClickableContainer = itemView.findViewById(R.id.dialogClickableContainer);
            itemView.setTag(this);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_dialog_tracks_listitem, parent, false);

        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int listPosition) {

        holder.dialogTrackListAlbumName.setText(dataSet.get(listPosition).getAlbum_name());
        holder.dialogTrackListTrackName.setText(dataSet.get(listPosition).getTrack_name());
        // Shows a spinner drawable while loading and the logo if the URL is null or fails to load.
        Glide.with(activity).load(dataSet.get(listPosition).getAlbum_art_url()).centerCrop().placeholder(R.drawable.rotate_animation).error(R.drawable.sun_logo).into(holder.dialogTrackListAlbumArt);

        holder.dialogClickableContainer.setOnClickListener(v -> {

            // Builds a one-track queue so playAudio starts at index 0 with only the tapped track.
            // The cast throws ClassCastException if the host activity is not MainActivity, and
            // requireNonNull throws NullPointerException if activity is null.
            ArrayList<BhaavSamadhiAudioTrack> list = new ArrayList<>();
            list.add(dataSet.get(listPosition));
            ((MainActivity) Objects.requireNonNull(activity)).playAudio(0, list);

        });
    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }
}
