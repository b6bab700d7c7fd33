package org.torneza.bhaavsamadhi.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds one audio track as sent by the server. getAudioTracks builds instances with Gson from a
 * reply's "items" array, and the class can travel as either a Parcelable or a Serializable. The
 * Parcel constructor and writeToParcel must agree on field order: one int, seven strings, three
 * ints, then one string. SplashScreenActivity parses and caches the track list through
 * getAudioTracks.
 */
public class BhaavSamadhiAudioTrack implements Parcelable, Serializable {

    /**
     * Gson fills these fields from JSON keys of exactly the same names; a key missing from an item
     * leaves its field at 0 or null.
     */
    private int track_id;
    private String _id;
    private String album_name;
    private String album_art_url;
    private String album_type;
    private String track_name;
    private String track_artist;
    private String track_url;
    private int album_order;
    private int track_order;
    private int new_album;
    private String track_tags;

    public int getTrack_id() {
        return track_id;
    }

    public void setTrack_id(int track_id) {
        this.track_id = track_id;
    }

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getAlbum_name() {
        return album_name;
    }

    public void setAlbum_name(String album_name) {
        this.album_name = album_name;
    }

    public String getAlbum_art_url() {
        return album_art_url;
    }

    public void setAlbum_art_url(String album_art_url) {
        this.album_art_url = album_art_url;
    }

    public String getAlbum_type() {
        return album_type;
    }

    public void setAlbum_type(String album_type) {
        this.album_type = album_type;
    }

    public String getTrack_name() {
        return track_name;
    }

    public void setTrack_name(String track_name) {
        this.track_name = track_name;
    }

    public String getTrack_artist() {
        return track_artist;
    }

    public void setTrack_artist(String track_artist) {
        this.track_artist = track_artist;
    }

    public String getTrack_url() {
        return track_url;
    }

    public void setTrack_url(String track_url) {
        this.track_url = track_url;
    }

    public int getAlbum_order() {
        return album_order;
    }

    public void setAlbum_order(int album_order) {
        this.album_order = album_order;
    }

    public int getTrack_order() {
        return track_order;
    }

    public void setTrack_order(int track_order) {
        this.track_order = track_order;
    }

    public int getNew_album() {
        return new_album;
    }

    public void setNew_album(int new_album) {
        this.new_album = new_album;
    }

    public String getTrack_tags() {
        return track_tags;
    }

    public void setTrack_tags(String track_tags) {
        this.track_tags = track_tags;
    }

    /**
     * Sets only track_name and leaves every other field at 0 or null.
     */
    public BhaavSamadhiAudioTrack(String track_name){
        this.track_name = track_name;
    }

    /**
     * Reads in the order writeToParcel writes: track_id, _id, album_name, album_art_url,
     * album_type, track_name, track_artist, track_url, album_order, track_order, new_album,
     * track_tags. Moving or adding a field in only one of the two methods shifts every value after
     * it.
     */
    protected BhaavSamadhiAudioTrack(Parcel in) {
        track_id = in.readInt();
        _id = in.readString();
        album_name = in.readString();
        album_art_url = in.readString();
        album_type = in.readString();
        track_name = in.readString();
        track_artist = in.readString();
        track_url = in.readString();
        album_order = in.readInt();
        track_order = in.readInt();
        new_album = in.readInt();
        track_tags = in.readString();
    }

    /**
     * Android uses this to rebuild tracks, and arrays of tracks, from a Parcel.
     */
    public static final Creator<BhaavSamadhiAudioTrack> CREATOR = new Creator<BhaavSamadhiAudioTrack>() {
        @Override
        public BhaavSamadhiAudioTrack createFromParcel(Parcel in) {
            return new BhaavSamadhiAudioTrack(in);
        }

        @Override
        public BhaavSamadhiAudioTrack[] newArray(int size) {
            return new BhaavSamadhiAudioTrack[size];
        }
    };

    /**
     * Requires the reply to contain an "items" array. Each element becomes one track, in array
     * order, so an empty array gives an empty list. SplashScreenActivity caches the returned list
     * under "BhaavSamadhiAudioTracks".
     */
    public static List<BhaavSamadhiAudioTrack> getAudioTracks(JsonObject jsonObj){
        JsonArray jsonArray = jsonObj.get("items").getAsJsonArray();
        List<BhaavSamadhiAudioTrack> bhaavSamadhiAudioTracks = new ArrayList<>();
        // serializeNulls, disableHtmlEscaping and serializeSpecialFloatingPointValues change only
        // how JSON is written, so reading with fromJson here behaves as a plain Gson would.
        Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().serializeSpecialFloatingPointValues().create();
        if(jsonArray != null && jsonArray.size() > 0){
            for(int i = 0; i < jsonArray.size(); i++){
                bhaavSamadhiAudioTracks.add(gson.fromJson(jsonArray.get(i),BhaavSamadhiAudioTrack.class));
            }
        }
        return bhaavSamadhiAudioTracks;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here is the contract the Parcel constructor relies on; keep the two in step.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(getTrack_id());
        parcel.writeString(get_id());
        parcel.writeString(getAlbum_name());
        parcel.writeString(getAlbum_art_url());
        parcel.writeString(getAlbum_type());
        parcel.writeString(getTrack_name());
        parcel.writeString(getTrack_artist());
        parcel.writeString(getTrack_url());
        parcel.writeInt(getAlbum_order());
        parcel.writeInt(getTrack_order());
        parcel.writeInt(getNew_album());
        parcel.writeString(getTrack_tags());
    }
}
