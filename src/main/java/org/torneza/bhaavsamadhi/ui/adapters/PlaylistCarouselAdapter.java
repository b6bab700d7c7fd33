/*
 * Shows each playlist as one cover image in a horizontal list and opens the playlist screen on
 * tap. The cover comes from the playlist's first track, with the bundled logo as fallback. The tap
 * passes the whole playlist object to a new PlaylistFragment placed in nav_host_fragment.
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
import org.torneza.bhaavsamadhi.models.BhaavSamadhiPlaylistView;
import org.torneza.bhaavsamadhi.ui.fragments.partials.PlaylistFragment;

public class PlaylistCarouselAdapter extends RecyclerView.Adapter<PlaylistCarouselAdapter.MyViewHolder> {

    /**
     * Held by reference, so clear and addAll change the caller's list as well.
     */
    private List<BhaavSamadhiPlaylistView> dataSet;
    private FragmentActivity activity;

    public PlaylistCarouselAdapter(List<BhaavSamadhiPlaylistView> dataSet, FragmentActivity activity) {
        this.dataSet = dataSet;
        this.activity = activity;
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {

        ImageView albumArt;

        public MyViewHolder(View v) {
            super(v);
            albumArt = v.findViewById(R.id.coverFlowImage);
        }
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_coverflow, viewGroup, false);

        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder myViewHolder, int i) {
        // Only track 0's art is used. A null or empty track list, or a first track with no URL,
        // falls through to the logo, so get(0) is reached only when at least one track exists.
        if (dataSet.get(i).getPlayListsTracks() != null && !dataSet.get(i).getPlayListsTracks().isEmpty() && dataSet.get(i).getPlayListsTracks().get(0).getAlbum_art_url() != null) {
            Glide.with(activity).load(dataSet.get(i).getPlayListsTracks().get(0).getAlbum_art_url()).centerCrop().placeholder(R.drawable.sun_logo).error(R.drawable.sun_logo).into(myViewHolder.albumArt);
        }
        else {
            // Loaded through Glide so that a recycled view drops any URL request left over from
            // its earlier binding.
            Glide.with(activity).load(R.drawable.sun_logo).centerCrop().placeholder(R.drawable.sun_logo).error(R.drawable.sun_logo).into(myViewHolder.albumArt);
        }

        myViewHolder.albumArt.setOnClickListener(v -> {

            //Handle playlist click here
            Bundle bundle = new Bundle();
            // The whole playlist view object is passed, not just its tracks. This compiles only
            // because BhaavSamadhiPlaylistView is Serializable. The origin is marked as HOME, with
            // no TYPE flag.
            bundle.putSerializable("BhaavSamadhiPlaylist", dataSet.get(i));
            bundle.putString("RETURN", "HOME");

            PlaylistFragment fragment = new PlaylistFragment();
            fragment.setArguments(bundle);

            FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
            // Slides in from the right on enter and out to the right on pop-exit. The zeros give
            // no animation for exit and pop-enter.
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
     * Both methods mutate the shared list and redraw all rows, since notifyDataSetChanged does not
     * say which items changed.
     */
    public void clear() {
        dataSet.clear();
        notifyDataSetChanged();
    }

    public void addAll(List<BhaavSamadhiPlaylistView> list) {
        dataSet.addAll(list);
        notifyDataSetChanged();
    }

}
