// Part of the PRDownloader stand-in (see PRDownloader): why a download failed.
package com.downloader;

public class Error {

    private final String serverErrorMessage;

    Error(String serverErrorMessage) {
        this.serverErrorMessage = serverErrorMessage;
    }

    /**
     * Here I/O failures also arrive as this text; PRDownloader's Error reports connection errors
     * separately.
     */
    public String getServerErrorMessage() {
        return serverErrorMessage;
    }
}
