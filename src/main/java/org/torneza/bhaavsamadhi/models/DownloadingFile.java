/*
 * Mutable holder for one file being downloaded: its name, a download id, its current progress and
 * its position in a list. The constructor sets all four, and the setters replace them one at a
 * time without any checks.
 */
package org.torneza.bhaavsamadhi.models;

public class DownloadingFile {
    private String fileName;
    private int downloadID;
    private int currentProgress;
    private int listPosition;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getDownloadID() {
        return downloadID;
    }

    public void setDownloadID(int downloadID) {
        this.downloadID = downloadID;
    }

    public int getCurrentProgress() {
        return currentProgress;
    }

    public void setCurrentProgress(int currentProgress) {
        this.currentProgress = currentProgress;
    }

    public int getListPosition() {
        return listPosition;
    }

    public void setListPosition(int listPosition) {
        this.listPosition = listPosition;
    }

    /**
     * Arguments follow field order and are stored as given, so no range is enforced on progress or
     * position.
     */
    public DownloadingFile(String fileName, int downloadID, int currentProgress, int listPosition) {
        this.fileName = fileName;
        this.downloadID = downloadID;
        this.currentProgress = currentProgress;
        this.listPosition = listPosition;
    }
}
