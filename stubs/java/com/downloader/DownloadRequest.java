// Part of the PRDownloader stand-in (see PRDownloader): one download, run once by start().
package com.downloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class DownloadRequest {

    public interface OnStartOrResumeListener {
        void onStartOrResume();
    }

    public interface OnPauseListener {
        void onPause();
    }

    public interface OnCancelListener {
        void onCancel();
    }

    public interface OnProgressListener {
        void onProgress(Progress progress);
    }

    private final String url;
    private final File file;
    private final File temp;
    private OnStartOrResumeListener startListener;
    private OnPauseListener pauseListener;
    private OnCancelListener cancelListener;
    private OnProgressListener progressListener;
    private boolean cancelled;
    private boolean finished;

    DownloadRequest(String url, String dirPath, String fileName) {
        this.url = url;
        this.file = new File(dirPath, fileName);
        this.temp = new File(dirPath, fileName + ".temp");
    }

    public DownloadRequest setOnStartOrResumeListener(OnStartOrResumeListener listener) {
        startListener = listener;
        return this;
    }

    /**
     * The listener is kept but never called, since nothing in this stub pauses; in PRDownloader,
     * PRDownloader.pause(id) stops the download and calls it.
     */
    public DownloadRequest setOnPauseListener(OnPauseListener listener) {
        pauseListener = listener;
        return this;
    }

    public DownloadRequest setOnCancelListener(OnCancelListener listener) {
        cancelListener = listener;
        return this;
    }

    public DownloadRequest setOnProgressListener(OnProgressListener listener) {
        progressListener = listener;
        return this;
    }

    /**
     * Starts the download in the background and returns its id at once.
     */
    public int start(OnDownloadListener listener) {
        // The id comes from a counter, so every start gets a new one; PRDownloader instead derives
        // it from url, dirPath and fileName, so the same three give the same id.
        int id = PRDownloader.nextId();
        PRDownloader.RUNNING.put(id, this);
        PRDownloader.EXECUTOR.execute(() -> {
            try {
                run(listener);
            } finally {
                PRDownloader.RUNNING.remove(id);
            }
        });
        return id;
    }

    /**
     * Writes into fileName.temp and renames it to fileName when complete, so a partial file never
     * shows under its own name. After a cancel it stops quietly at its next read.
     */
    private void run(OnDownloadListener listener) {
        if (startListener != null) {
            PRDownloader.MAIN.post(startListener::onStartOrResume);
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            int code = connection.getResponseCode();
            if (code >= 400) {
                String message = read(connection.getErrorStream());
                fail(listener, new Error(message.isEmpty() ? code + " " + connection.getResponseMessage() : message));
                return;
            }
            long total = connection.getContentLengthLong();
            long current = 0;
            int lastPercent = -1;
            byte[] buffer = new byte[8192];
            // Each run writes the temp file from its first byte and sends no Range request, so
            // nothing resumes here; PRDownloader can resume a paused download from the bytes
            // already in its temp file.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                for (int n; !isCancelled() && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    current += n;
                    int percent = total > 0 ? (int) (current * 100 / total) : 0;
                    if (progressListener != null && percent != lastPercent) {
                        lastPercent = percent;
                        Progress progress = new Progress(current, total);
                        PRDownloader.MAIN.post(() -> progressListener.onProgress(progress));
                    }
                }
                // Android's HttpURLConnection throws here; the JDK's just ends the stream.
                if (!isCancelled() && total > 0 && current < total) {
                    throw new IOException("unexpected end of stream");
                }
            }
            if (finish()) {
                if (temp.renameTo(file)) {
                    PRDownloader.MAIN.post(listener::onDownloadComplete);
                } else {
                    temp.delete();
                    PRDownloader.MAIN.post(() -> listener.onError(new Error("Cannot rename " + temp)));
                }
            }
        } catch (IOException e) {
            fail(listener, new Error(e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (isCancelled()) {
                temp.delete();
            }
        }
    }

    private synchronized boolean isCancelled() {
        return cancelled;
    }

    /** Returns false when cancelled; else no cancel can follow. */
    private synchronized boolean finish() {
        finished = !cancelled;
        return finished;
    }

    /** A cancel deletes the partial file and tells its listener at once. */
    void cancel() {
        synchronized (this) {
            if (finished) {
                return;
            }
            cancelled = true;
        }
        temp.delete();
        if (cancelListener != null) {
            PRDownloader.MAIN.post(cancelListener::onCancel);
        }
    }

    private void fail(OnDownloadListener listener, Error error) {
        if (finish()) {
            temp.delete();
            PRDownloader.MAIN.post(() -> listener.onError(error));
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
