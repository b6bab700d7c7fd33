/*
 * Holds one user record that can be passed between Android components as a Parcelable or built
 * from a server JSON response. Reading and writing the Parcel use one fixed field order, and
 * getUsers fills the fields from each entry of a response's "items" array by their exact JSON key
 * names.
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

public class BhaavSamadhiUser implements Parcelable {

    private int user_id;
    private String _id;
    private String full_name;
    private String email_id;

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getFull_name() {
        return full_name;
    }

    public void setFull_name(String full_name) {
        this.full_name = full_name;
    }

    public String getEmail_id() {
        return email_id;
    }

    public void setEmail_id(String email_id) {
        this.email_id = email_id;
    }


    /**
     * Reads in the order writeToParcel writes: one int, then _id, full_name and email_id.
     * Reordering only one side puts values into the wrong fields.
     */
    protected BhaavSamadhiUser(Parcel in) {
        user_id = in.readInt();
        _id = in.readString();
        full_name = in.readString();
        email_id = in.readString();
    }

    public static final Creator<BhaavSamadhiUser> CREATOR = new Creator<BhaavSamadhiUser>() {
        @Override
        public BhaavSamadhiUser createFromParcel(Parcel in) {
            return new BhaavSamadhiUser(in);
        }

        @Override
        public BhaavSamadhiUser[] newArray(int size) {
            return new BhaavSamadhiUser[size];
        }
    };


    /**
     * Gson matches each item's keys to the field names as spelled here, so user_id, _id, full_name
     * and email_id are filled and other keys are ignored. An empty array yields an empty list.
     */
    public static List<BhaavSamadhiUser> getUsers(JsonObject response){

        JsonArray apiResponseArray = response.get("items").getAsJsonArray();
        List<BhaavSamadhiUser> apiResponse = new ArrayList<BhaavSamadhiUser>();
        // These builder options only change how JSON is written; this instance is used only for
        // reading.
        Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().serializeSpecialFloatingPointValues().create();
        if (apiResponseArray != null && apiResponseArray.size()>0){
            for (int i = 0; i < apiResponseArray.size(); i++) {
                apiResponse.add(gson.fromJson(apiResponseArray.get(i), BhaavSamadhiUser.class));
            }
        }

        return apiResponse;

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(getUser_id());
        dest.writeString(get_id());
        dest.writeString(getFull_name());
        dest.writeString(getEmail_id());
    }
}
