/*
 * Downloads one URL into dir/name on OkHttp's background thread and reports back through one
 * Handler bound to the main looper, so listener calls run on the main thread. getInstance hands
 * out one shared object, whose single OkHttpClient serves every download. A transport error, a
 * non-2xx status or a read or write error each end in onDownloadFailed. A finished download gives
 * zero or more onDownloading calls, then onDownloadSuccess.
 */
package com.example.fanglala.Utils;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads a file over HTTP into a folder, telling the listener the progress in percent and the
 * outcome on the main thread.
 */
public class DownloadUtils {
    /**
     * Created on the first getInstance call; that method is synchronized, so two threads calling
     * it at once still get the same object.
     */
    private static DownloadUtils instance;
    private final OkHttpClient client = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface OnDownloadListener {
        void onDownloadSuccess(File file);

        void onDownloading(int progress);

        void onDownloadFailed(Exception e);
    }

    public static synchronized DownloadUtils getInstance() {
        if (instance == null) {
            instance = new DownloadUtils();
        }
        return instance;
    }

    public void download(String url, String dir, String name, final OnDownloadListener listener) {
        final File file = new File(dir, name);
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                failed(listener, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        // A non-2xx status is turned into an IOException so that it takes the same
                        // failure path as a broken read.
                        throw new IOException("HTTP " + response.code());
                    }
                    // contentLength is -1 when the server sends no length; progress then stays 0
                    // until success is posted.
                    long total = response.body().contentLength();
                    long done = 0;
                    file.getParentFile().mkdirs();
                    try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            out.write(buffer, 0, n);
                            done += n;
                            // Percent of bytes written so far, e.g. 512 KB of 2048 KB gives 25.
                            // done * 100 is computed in long before the division, so large files
                            // do not overflow and small fractions are not lost.
                            final int progress = total > 0 ? (int) (done * 100 / total) : 0;
                            // progress is a new final variable each pass, so each posted lambda
                            // carries the value of its own chunk.
                            mainHandler.post(() -> listener.onDownloading(progress));
                        }
                    }
                    // Posted only after try-with-resources has closed both streams, so the file is
                    // complete when the listener gets it.
                    mainHandler.post(() -> listener.onDownloadSuccess(file));
                } catch (IOException e) {
                    failed(listener, e);
                }
            }
        });
    }

    private void failed(final OnDownloadListener listener, final Exception e) {
        mainHandler.post(() -> listener.onDownloadFailed(e));
    }
}
