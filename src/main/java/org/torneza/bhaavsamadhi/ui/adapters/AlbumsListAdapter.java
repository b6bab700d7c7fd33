/*
 * Lists albums as rows with name and cover, for either a tabbed library screen or a search result
 * screen. The constructor used decides the routing state (tab indexes, search query, search flag).
 * A tap copies that state into the Bundle handed to a new TracksListFragment, which replaces the
 * content of nav_host_fragment.
 */
package org.torneza.bhaavsamadhi.ui.adapters;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;

import org.torneza.bhaavsamadhi.R;
import org.torneza.bhaavsamadhi.models.BhaavSamadhiAlbum;
import org.torneza.bhaavsamadhi.ui.fragments.partials.TracksListFragment;

public class AlbumsListAdapter extends RecyclerView.Adapter<AlbumsListAdapter.MyViewHolder> {

    private final ArrayList<BhaavSamadhiAlbum> dataSet;
    private final FragmentActivity activity;
    /**
     * topTabIndex stays 0 unless a tab constructor sets it, and searchQuery stays null unless the
     * search constructor sets it.
     */
    private int topTabIndex;
    private int secondTabIndex = 0;
    private String searchQuery;
    private boolean fromSearch = false;

    /* constructor */
    public AlbumsListAdapter(ArrayList<BhaavSamadhiAlbum> data, FragmentActivity activity, int topTabIndex) {
        this.dataSet = data;
        this.activity = activity;
        this.topTabIndex = topTabIndex;
    }

    /**
     * For search results: topTabIndex keeps its default of 0. Passing isFromSearch as false still
     * yields RETURN of LIBRARY on tap.
     */
    public AlbumsListAdapter(ArrayList<BhaavSamadhiAlbum> data, FragmentActivity activity, String searchQuery, boolean isFromSearch) {
        this.dataSet = data;
        this.activity = activity;
        this.searchQuery = searchQuery;
        this.fromSearch = isFromSearch;
    }

    /**
     * For nested tabs, which records both the outer and the inner tab index.
     */
    public AlbumsListAdapter(ArrayList<BhaavSamadhiAlbum> data, FragmentActivity activity, int topTabIndex, int secondTabIndex) {
        this.dataSet = data;
        this.activity = activity;
        this.topTabIndex = topTabIndex;
        this.secondTabIndex = secondTabIndex;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        RoundedImageView albumListAlbumArt;
        TextView albumListAlbumName;
        ConstraintLayout albumListClickableItem;
        public MyViewHolder(View itemView) {
            super(itemView);
            albumListAlbumName = itemView.findViewById(R.id.albumListAlbumName);
            albumListAlbumArt = itemView.findViewById(R.id.albumListAlbumArt);
            albumListClickableItem = itemView.findViewById(R.id.albumListClickableItem);
            itemView.setTag(this);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_albums_listitem, parent, false);

        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int listPosition) {

        holder.albumListAlbumName.setText(dataSet.get(listPosition).getAlbumName());
        // The rotate_animation drawable shows while the URL loads, and the logo replaces it if the
        // load fails.
        Glide.with(activity).load(dataSet.get(listPosition).getAlbumArtUrl()).centerCrop().placeholder(R.drawable.rotate_animation).error(R.drawable.sun_logo).into(holder.albumListAlbumArt);

        holder.albumListClickableItem.setOnClickListener(view -> {
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("BhaavSamadhiTracks", dataSet.get(listPosition).getAudioTracks());

            // The origin flag is chosen only from fromSearch: SEARCH when true, otherwise LIBRARY.
            if(fromSearch) {
                bundle.putString("RETURN", "SEARCH");
            }
            else {
                bundle.putString("RETURN", "LIBRARY");
            }

            bundle.putString("TYPE", "ALBUM");
            // All three context values are always written, even when unset. A tab-built adapter
            // sends SEARCH_QUERY as null, and a search-built one sends TOP and SECOND as 0.
            bundle.putInt("TOP", topTabIndex);
            bundle.putInt("SECOND", secondTabIndex);
            bundle.putString("SEARCH_QUERY", searchQuery);

            TracksListFragment fragment = new TracksListFragment();
            fragment.setArguments(bundle);

            FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
            // Same transition as the carousel: slide in from the right on enter and slide out to
            // the right on pop-exit, with no animation for the other two slots.
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, 0,0,R.anim.slide_out_right);
            fragmentTransaction.replace(R.id.nav_host_fragment, fragment);
            fragmentTransaction.commit();
        });
    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }
}
