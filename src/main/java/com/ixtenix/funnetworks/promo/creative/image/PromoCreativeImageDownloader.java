/*
 * Downloads the bytes behind a single URL on a new background thread and reports the result
 * through a TaskFeedback. downloadDataAsync picks the feedback to use and spawns the thread.
 * downloadImage then calls onStart, opens a URLConnection with connect and read timeouts, reads
 * the whole stream into memory, and ends with onError or onFinish.
 */
package com.ixtenix.funnetworks.promo.creative.image;

import android.net.Uri;
import android.os.Looper;

import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.talkingfriends.task.HandlerTaskFeedbackWrapper;
import com.ixtenix.talkingfriends.task.TaskFeedback;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.springframework.util.Assert;
import org.springframework.util.FileCopyUtils;

public class PromoCreativeImageDownloader {

    protected final String TAG = getClass().getSimpleName();


    protected final String url;


    public PromoCreativeImageDownloader(String url) {
        super();

        Assert.hasText(url, "url must not be empty");

        this.url = url;
    }


    public void downloadDataAsync(TaskFeedback<byte[]> feedback) {

        Assert.notNull(feedback, "feedback must not be null");

        // On a thread with a Looper the feedback is wrapped in a HandlerTaskFeedbackWrapper; on
        // any other thread the raw feedback is called directly from the download thread.
        final TaskFeedback<byte[]> feedbackWrapper = Looper.myLooper() != null ? new HandlerTaskFeedbackWrapper<byte[]>(feedback) : feedback;

        // Each call starts its own unpooled thread, and no handle is kept for cancelling it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                downloadImage(feedbackWrapper);
            }
        }).start();

    }

    protected void downloadImage(TaskFeedback<byte[]> feedback) {

        feedback.onStart();


        // The URL string goes through Uri parsing and rebuilding before java.net.URL sees it.
        Uri uri = Uri.parse(url);

        uri = uri.buildUpon().build();


        // Download

        URL imageUrl;

        try {
            imageUrl = new URL(uri.toString());
        } catch (MalformedURLException e) {
            Log.d(TAG, "MalformedURLException: " + url + "\nexception: " + e.getMessage());
            feedback.onError(e);
            return;
        }

        byte[] bytes = null;

        try {
            URLConnection connection = imageUrl.openConnection();
            // Both timeouts are 30 * 1000 = 30000 milliseconds.
            connection.setConnectTimeout(30 * 1000);
            connection.setReadTimeout(30 * 1000);
            connection.connect();

            InputStream inputStream = connection.getInputStream();
            try {
                bytes = FileCopyUtils.copyToByteArray(inputStream);
            } finally {
                inputStream.close();
            }

        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
            feedback.onError(e);
            return;

        }

        // Done

        if (bytes == null) {
            feedback.onError(new Exception("Downloaded data is null"));
            return;
        }

        feedback.onFinish(bytes);

    }

}
