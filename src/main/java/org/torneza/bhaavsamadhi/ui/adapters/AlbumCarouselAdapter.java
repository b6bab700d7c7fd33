/*
 * Shows each album as one cover image in a horizontal list and opens that album's tracks when the
 * cover is tapped. onBindViewHolder takes the cover from the album's first track, falling back to
 * the bundled logo. The click handler packs the album's tracks and two routing flags into a Bundle
 * and swaps a TracksListFragment into the activity's nav_host_fragment container.
 */
package org.torneza.bhaavsamadhi.ui.adapters;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

import org.torneza.bhaavsamadhi.R;
import org.torneza.bhaavsamadhi.models.BhaavSamadhiAlbum;
import org.torneza.bhaavsamadhi.ui.fragments.partials.TracksListFragment;

public class AlbumCarouselAdapter extends RecyclerView.Adapter<AlbumCarouselAdapter.MyViewHolder> {

    /**
     * Held by reference, not copied, so clear and addAll below change the caller's own list.
     */
    private List<BhaavSamadhiAlbum> dataSet;
    private FragmentActivity activity;

    public AlbumCarouselAdapter(List<BhaavSamadhiAlbum> dataSet, FragmentActivity activity) {
        this.dataSet = dataSet;
        this.activity = activity;
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {

        ImageView albumArt;

        public MyViewHolder(View v) {
            super(v);
            albumArt = v.findViewById(R.id.albumCoverFlowImage);
        }
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.album_coverflow, viewGroup, false);

        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder myViewHolder, int i) {
        // The art URL comes only from track 0. An album whose track list is null or empty, or
        // whose first track has no URL, takes the logo branch, so get(0) never runs on an empty
        // list.
        if (dataSet.get(i).getAudioTracks() != null && !dataSet.get(i).getAudioTracks().isEmpty() && dataSet.get(i).getAudioTracks().get(0).getAlbum_art_url() != null) {
            Glide.with(activity).load(dataSet.get(i).getAudioTracks().get(0).getAlbum_art_url()).centerCrop().placeholder(R.drawable.sun_logo).error(R.drawable.sun_logo).into(myViewHolder.albumArt);
        }
        else {
            // Loading the logo through Glide, rather than setting it on the view directly,
            // replaces any earlier URL request still tied to this recycled view.
            Glide.with(activity).load(R.drawable.sun_logo).centerCrop().placeholder(R.drawable.sun_logo).error(R.drawable.sun_logo).into(myViewHolder.albumArt);
        }

        myViewHolder.albumArt.setOnClickListener(v -> {

            //Handle album art click here
            Bundle bundle = new Bundle();
            // Sends the album's full track list, with string flags marking the origin as HOME and
            // the content as ALBUM.
            bundle.putParcelableArrayList("BhaavSamadhiTracks", dataSet.get(i).getAudioTracks());
            bundle.putString("RETURN", "HOME");
            bundle.putString("TYPE", "ALBUM");

            TracksListFragment fragment = new TracksListFragment();
            fragment.setArguments(bundle);

            FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
            // The enter animation slides in from the right, exit and pop-enter have none (0), and
            // pop-exit slides out to the right.
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, 0,0,R.anim.slide_out_right);
            fragmentTransaction.replace(R.id.nav_host_fragment, fragment);
            fragmentTransaction.commit();
        });
    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }

    /**
     * Both methods change the shared list in place and then redraw every row, because
     * notifyDataSetChanged carries no per-item detail.
     */
    public void clear() {
        dataSet.clear();
        notifyDataSetChanged();
    }

    public void addAll(List<BhaavSamadhiAlbum> list) {
        dataSet.addAll(list);
        notifyDataSetChanged();
    }

}
