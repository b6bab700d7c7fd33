// Stand-in for the PRDownloader library, which no registry here serves: only the members that
// FileDownloaderService and TracksListAdapter call. It downloads over HTTP on a background
// thread into dirPath/fileName (through fileName.temp, renamed when complete) and reports on the
// main thread.
package com.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class PRDownloader {

    static final Handler MAIN = new Handler(Looper.getMainLooper());
    static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);
    static final Map<Integer, DownloadRequest> RUNNING = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private PRDownloader() {
    }

    /**
     * Does nothing and ignores context here, unlike PRDownloader, which sets up its configuration
     * and request queue.
     */
    public static void initialize(Context context) {
    }

    public static DownloadRequestBuilder download(String url, String dirPath, String fileName) {
        return new DownloadRequestBuilder(url, dirPath, fileName);
    }

    /**
     * Stops the download with this id; its partial file is deleted and its cancel listener told.
     */
    public static void cancel(int downloadId) {
        DownloadRequest request = RUNNING.remove(downloadId);
        if (request != null) {
            request.cancel();
        }
    }

    static int nextId() {
        return NEXT_ID.getAndIncrement();
    }
}
