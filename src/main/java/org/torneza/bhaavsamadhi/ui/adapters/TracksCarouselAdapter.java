/*
 * Shows album art for a list of tracks as carousel items. Tapping an item plays just that track by
 * passing a one-element list with start index 0 to MainActivity.playAudio. The adapter keeps the
 * caller's own list, and clear and addAll change that list in place before rebinding.
 */
package org.torneza.bhaavsamadhi.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.torneza.bhaavsamadhi.MainActivity;
import org.torneza.bhaavsamadhi.R;
import org.torneza.bhaavsamadhi.models.BhaavSamadhiAudioTrack;

public class TracksCarouselAdapter extends RecyclerView.Adapter<TracksCarouselAdapter.MyViewHolder> {

    /**
     * The same list object the caller passed in, so clear and addAll also change the caller's
     * list.
     */
    private List<BhaavSamadhiAudioTrack> dataSet;
    private FragmentActivity activity;

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView albumArt;

        public MyViewHolder(View itemView) {
            super(itemView);
            albumArt = itemView.findViewById(R.id.coverFlowImage);
        }
    }

    public TracksCarouselAdapter(List<BhaavSamadhiAudioTrack> data, FragmentActivity activityInstance) {
        this.dataSet = data;
        this.activity = activityInstance;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Create a new view.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_coverflow, parent, false);
        return new MyViewHolder(v);

    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        // A null art URL loads the logo directly; the logo is also the placeholder while loading
        // and the image shown on error.
        if(dataSet.get(position).getAlbum_art_url()!=null){
            Glide.with(activity)
                    .load(dataSet.get(position).getAlbum_art_url())
                    .centerCrop()
                    .placeholder(R.drawable.sun_logo)
                    .error(R.drawable.sun_logo)
                    .into(holder.albumArt);
        }else{
            Glide.with(activity)
                    .load(R.drawable.sun_logo)
                    .centerCrop()
                    .placeholder(R.drawable.sun_logo)
                    .error(R.drawable.sun_logo)
                    .into(holder.albumArt);
        }

        // The clicked track is read using the position captured at bind time; the activity must be
        // a MainActivity or the cast fails.
        holder.albumArt.setOnClickListener(v -> {
            ArrayList<BhaavSamadhiAudioTrack> returnTracks = new ArrayList<>();
            returnTracks.add(dataSet.get(position));
            ((MainActivity)Objects.requireNonNull(activity)).playAudio(0, returnTracks);
        });
    }


    @Override
    public int getItemCount() {
        return dataSet.size();
    }

    /**
     * Empties the shared list and rebinds all rows.
     */
    public void clear() {
        dataSet.clear();
        notifyDataSetChanged();
    }

    /**
     * Appends to the shared list and rebinds all rows, not just the new ones.
     */
    public void addAll(List<BhaavSamadhiAudioTrack> list) {
        dataSet.addAll(list);
        notifyDataSetChanged();
    }

}
