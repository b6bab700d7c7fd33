/*
 * Holds one lyrics record for an audio entry, filled by Gson from a server reply and sent between
 * components as a Parcelable. getLyrics turns each element of the reply's "items" array into an
 * instance. writeToParcel and the Parcel constructor must handle the fields in the same order, two
 * ints then three strings.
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

public class BhaavSamadhiAudioLyrics implements Parcelable {

    /**
     * Gson matches these fields to JSON keys by their exact names, so renaming a field stops that
     * key from being read.
     */
    private int lyrics_id;
    private int audio_id;
    private String _id;
    private String lyrics_object;
    private String hindi_lyrics;

    public int getLyrics_id() {
        return lyrics_id;
    }

    public void setLyrics_id(int lyrics_id) {
        this.lyrics_id = lyrics_id;
    }

    public int getAudio_id() {
        return audio_id;
    }

    public void setAudio_id(int audio_id) {
        this.audio_id = audio_id;
    }


    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getLyrics_object() {
        return lyrics_object;
    }

    public void setLyrics_object(String lyrics_object) {
        this.lyrics_object = lyrics_object;
    }

    public String getHindi_lyrics() {
        return hindi_lyrics;
    }

    public void setHindi_lyrics(String hindi_lyrics) {
        this.hindi_lyrics = hindi_lyrics;
    }

    /**
     * The read order must match writeToParcel exactly: lyrics_id, audio_id, _id, lyrics_object,
     * hindi_lyrics. Adding a field means adding it at the same position in both places.
     */
    protected BhaavSamadhiAudioLyrics(Parcel in) {
        lyrics_id = in.readInt();
        audio_id = in.readInt();
        _id = in.readString();
        lyrics_object = in.readString();
        hindi_lyrics = in.readString();
    }

    public static final Creator<BhaavSamadhiAudioLyrics> CREATOR = new Creator<BhaavSamadhiAudioLyrics>() {
        @Override
        public BhaavSamadhiAudioLyrics createFromParcel(Parcel in) {
            return new BhaavSamadhiAudioLyrics(in);
        }

        @Override
        public BhaavSamadhiAudioLyrics[] newArray(int size) {
            return new BhaavSamadhiAudioLyrics[size];
        }
    };

    /**
     * Requires jsonObj to have an "items" array. An empty array gives an empty list, and each
     * element is converted in array order. The builder options only affect writing JSON, so they
     * make no difference to fromJson here.
     */
    public static List<BhaavSamadhiAudioLyrics> getLyrics(JsonObject jsonObj){
        JsonArray jsonArray = jsonObj.get("items").getAsJsonArray();
        List<BhaavSamadhiAudioLyrics> bhaavSamadhiAudioLyrics = new ArrayList<>();
        Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().serializeSpecialFloatingPointValues().create();
        if(jsonArray != null && jsonArray.size() > 0){
            for(int i = 0; i < jsonArray.size(); i++){
                bhaavSamadhiAudioLyrics.add(gson.fromJson(jsonArray.get(i),BhaavSamadhiAudioLyrics.class));
            }
        }
        return bhaavSamadhiAudioLyrics;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(getLyrics_id());
        parcel.writeInt(getAudio_id());
        parcel.writeString(get_id());
        parcel.writeString(getLyrics_object());
        parcel.writeString(getHindi_lyrics());
    }
}
