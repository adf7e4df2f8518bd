package com.bradavan.net;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Download task to be used for asynchronous downloads with AsyncTask.
 */
public class DownloadTask extends AsyncTask<Void, Integer, String> {

    /**
     * Performs a single GET of mRequestInfo's URL with HttpURLConnection and streams the body into
     * mOutputFile. Post parameters and headers are not sent.
     */
    private Context context;
    private PowerManager.WakeLock mWakeLock;
    private IDownloadManagerCallback mListener = null;
    private String mOutputFile;
    private DownloadRequestInfo mRequestInfo = null;

    public DownloadTask(Context context, String outputFile, DownloadRequestInfo requestInfo, IDownloadManagerCallback callback) {
        this.context = context;
        mListener = callback;
        this.mOutputFile = outputFile;
        this.mRequestInfo = requestInfo;
    }

    @Override
    protected String doInBackground(Void... params) {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        try {
            //Destination URL
            URL url = mRequestInfo.getUrl();
            // Opens a connection to URL
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // This message becomes the task result; the check runs before the output file is
                // opened, so no file is created.
                return "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage();
            }

            // This is -1 when the server sends no length, which suppresses progress. Otherwise
            // 1024 of 4096 bytes reports 25.
            int fileLength = connection.getContentLength();

            // download the file
            input = connection.getInputStream();
            byte data[] = new byte[4096];
            long total = 0;
            int count;

            output = new FileOutputStream(mOutputFile);
            while ((count = input.read(data)) != -1) {
                // allow canceling
                if (isCancelled()) {
                    // Cancelling leaves the partially written file in place.
                    input.close();
                    return null;
                }
                total += count;
                // publishing the progress....
                if (fileLength > 0) // only if total length is known
                    publishProgress((int) (total * 100 / fileLength));
                output.write(data, 0, count);
            }
        } catch (Exception e) {
            return e.toString();
        } finally {
            // Output is closed before input; IOExceptions from either close are ignored.
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }

            if (connection != null)
                connection.disconnect();
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // keep the CPU running during the download
        PowerManager pm = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen may turn off. It needs the
        // WAKE_LOCK permission and must be released in onPostExecute, or in onCancelled.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        mWakeLock.acquire();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        // Runs on the UI thread with a value from 0 to 100.
        mListener.onProgress(progress[0]);
    }

    @Override
    protected void onCancelled(String result) {
        mWakeLock.release();
    }

    @Override
    protected void onPostExecute(String result) {
        mWakeLock.release();
        // A result is the text of a failure, which reaches the listener as an error response.
        DownloadResponseInfo responseInfo = result == null ? new DownloadResponseInfo(mRequestInfo, null, mOutputFile) : new DownloadResponseInfo(new Exception(result));
        mListener.onSuccess(responseInfo);
    }
}
