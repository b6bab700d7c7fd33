/*
 * Holds one playlist record from the server, with its tracks given only as the string
 * playlist_track_ids. getPlaylists builds instances with Gson from a reply's "items" array, and
 * SplashScreenActivity caches the result under "BhaavSamadhiPlaylists". As a Parcelable, the
 * Parcel constructor and writeToParcel must agree on field order: one int, three strings, one int,
 * then two strings.
 */
package org.torneza.bhaavsamadhi.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class BhaavSamadhiPlaylist implements Parcelable {

    /**
     * Field names double as JSON keys for Gson. The splash request only asks for records whose
     * playlist_type is "default", "featured" or "new_release".
     */
    private int playlist_id;
    private String _id;
    private String playlist_name;
    private String playlist_track_ids;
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

    public String getPlaylist_track_ids() {
        return playlist_track_ids;
    }

    public void setPlaylist_track_ids(String playlist_track_ids) {
        this.playlist_track_ids = playlist_track_ids;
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
    /**
     * Only this constructor is declared, so code can create instances just through a Parcel or
     * through Gson. The read order must match writeToParcel: playlist_id, _id, playlist_name,
     * playlist_track_ids, playlist_order, playlist_type, playlist_user_id.
     */
    protected BhaavSamadhiPlaylist(Parcel in) {
        playlist_id = in.readInt();
        _id = in.readString();
        playlist_name = in.readString();
        playlist_track_ids = in.readString();
        playlist_order = in.readInt();
        playlist_type = in.readString();
        playlist_user_id = in.readString();
    }

    public static final Creator<BhaavSamadhiPlaylist> CREATOR = new Creator<BhaavSamadhiPlaylist>() {
        @Override
        public BhaavSamadhiPlaylist createFromParcel(Parcel in) {
            return new BhaavSamadhiPlaylist(in);
        }

        @Override
        public BhaavSamadhiPlaylist[] newArray(int size) {
            return new BhaavSamadhiPlaylist[size];
        }
    };

    /**
     * Requires an "items" array in the reply. Each element is converted in order, and an empty
     * array yields an empty list.
     */
    public static List<BhaavSamadhiPlaylist> getPlaylists(JsonObject jsonObj){
        JsonArray jsonArray = jsonObj.get("items").getAsJsonArray();
        List<BhaavSamadhiPlaylist> bhaavSamadhiPlaylists = new ArrayList<>();
        Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().serializeSpecialFloatingPointValues().create();
        if(jsonArray != null && jsonArray.size() > 0){
            for(int i = 0; i < jsonArray.size(); i++){
                bhaavSamadhiPlaylists.add(gson.fromJson(jsonArray.get(i),BhaavSamadhiPlaylist.class));
            }
        }
        return bhaavSamadhiPlaylists;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes in the same order the Parcel constructor reads; change the two together.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(getPlaylist_id());
        parcel.writeString(get_id());
        parcel.writeString(getPlaylist_name());
        parcel.writeString(getPlaylist_track_ids());
        parcel.writeInt(getPlaylist_order());
        parcel.writeString(getPlaylist_type());
        parcel.writeString(getPlaylist_user_id());
    }
}
