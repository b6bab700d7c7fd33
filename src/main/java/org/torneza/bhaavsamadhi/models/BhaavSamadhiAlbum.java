/*
 * Holds one album as the screens show it. The final name and type fix its identity, while art URL,
 * order, new flag and track list are set after construction. equals and hashCode read only name
 * and type, so two albums that differ in tracks or art still count as one entry in a set or in a
 * list lookup.
 */
package org.torneza.bhaavsamadhi.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;

/**
 * An album built on the device from the tracks that share its name and type. It travels to
 * ShowAlbumDialog as a Serializable, so its tracks are kept in an ArrayList.
 */
public class BhaavSamadhiAlbum implements Serializable {

    private final String albumName;
    private final String albumType;
    private String albumArtUrl;
    private int albumOrder;
    private boolean newAlbum;
    /**
     * Null until setAudioTracks is called; the getter returns this same list, so a caller's
     * changes show in the album.
     */
    private ArrayList<BhaavSamadhiAudioTrack> audioTracks;

    public BhaavSamadhiAlbum(String albumName, String albumType) {
        this.albumName = albumName;
        this.albumType = albumType;
    }

    public String getAlbumName() {
        return albumName;
    }

    public String getAlbumArtUrl() {
        return albumArtUrl;
    }

    public void setAlbumArtUrl(String albumArtUrl) {
        this.albumArtUrl = albumArtUrl;
    }

    public void setAlbumOrder(int albumOrder) {
        this.albumOrder = albumOrder;
    }

    public void setNewAlbum(boolean newAlbum) {
        this.newAlbum = newAlbum;
    }

    public ArrayList<BhaavSamadhiAudioTrack> getAudioTracks() {
        return audioTracks;
    }

    public void setAudioTracks(ArrayList<BhaavSamadhiAudioTrack> audioTracks) {
        this.audioTracks = audioTracks;
    }

    /**
     * Two albums are the same when name and type match, so the screens keep one entry per pair.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BhaavSamadhiAlbum that = (BhaavSamadhiAlbum) o;
        return Objects.equals(albumName, that.albumName) && Objects.equals(albumType, that.albumType);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal albums always get equal hash
        // codes.
        return Objects.hash(albumName, albumType);
    }
}
