/*
 * Holds a playlist ready for display: its tracks are a list of track objects rather than the id
 * string kept by the plain playlist record. Instances are equal, and hash alike, by playlist_name
 * ignoring case, while sorting goes by _id. It is Serializable but not Parcelable.
 */
package org.torneza.bhaavsamadhi.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

public class BhaavSamadhiPlaylistView implements Comparable<BhaavSamadhiPlaylistView>, Serializable {

    private int playlist_id;
    private String _id;
    private String playlist_name;
    /**
     * Holds resolved track objects; the list itself must be serializable for the view to
     * serialize, which ArrayList and the Serializable track class allow.
     */
    private ArrayList<BhaavSamadhiAudioTrack> playListsTracks;
    private int playlist_order;
    private String playlist_type;
    private String playlist_user_id;

    public int getPlaylist_id() {
        return playlist_id;
    }

    public void setPlaylist_id(int playlist_id) {
        this.playlist_id = playlist_id;
    }

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getPlaylist_name() {
        return playlist_name;
    }

    public void setPlaylist_name(String playlist_name) {
        this.playlist_name = playlist_name;
    }

    public ArrayList<BhaavSamadhiAudioTrack> getPlayListsTracks() {
        return playListsTracks;
    }

    public void setPlayListsTracks(ArrayList<BhaavSamadhiAudioTrack> playListsTracks) {
        this.playListsTracks = playListsTracks;
    }

    public int getPlaylist_order() {
        return playlist_order;
    }

    public void setPlaylist_order(int playlist_order) {
        this.playlist_order = playlist_order;
    }

    public String getPlaylist_type() {
        return playlist_type;
    }

    public void setPlaylist_type(String playlist_type) {
        this.playlist_type = playlist_type;
    }

    public String getPlaylist_user_id() {
        return playlist_user_id;
    }

    public void setPlaylist_user_id(String playlist_user_id) {
        this.playlist_user_id = playlist_user_id;
    }
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BhaavSamadhiPlaylistView that = (BhaavSamadhiPlaylistView) o;
        // Compares names ignoring case, so views named "Morning" and "morning" are equal even when
        // their ids differ. A null name on the other view throws NullPointerException.
        return that.playlist_name.equalsIgnoreCase(this.playlist_name);
    }
    /**
     * Hashes the lower-case name, so that names equal ignoring case hash alike. Throws if
     * playlist_name is null.
     */
    @Override
    public int hashCode() {
        return playlist_name.toLowerCase(Locale.ROOT).hashCode();
    }
    @Override
    public int compareTo(BhaavSamadhiPlaylistView another) {
        // Orders by _id and not by name. With names "A" and "a" and ids "x1" and "x2", equals
        // returns true while compareTo is negative, so sorted collections treat the two as
        // distinct. A null _id on either side throws.
        return this.get_id().compareTo(another.get_id());
    }
}
