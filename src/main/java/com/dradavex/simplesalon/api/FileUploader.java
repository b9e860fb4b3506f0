/*
 * Uploads a bitmap as a JPEG request body on a background thread and reports the result to a
 * listener on the main thread. uploadClientImage builds a PUT task. doInBackground turns the HTTP
 * status into a boolean, and onPostExecute routes that boolean to the listener. An AsyncTask runs
 * once per instance, so each upload needs a new uploader.
 */
package com.dradavex.simplesalon.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileUploader extends AsyncTask<FileUploadTask, Void, Boolean> {

    /**
     * When null, the result is dropped.
     */
    public FileUploaderListener listener;

    public void uploadClientImage(Context context, String url, Bitmap bitmap) {
        FileUploadTask  task = new FileUploadTask();
        task.image = bitmap;
        task.url = url;
        task.method = "PUT";
        task.contentType = "image/jpeg";
        this.execute(task);
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected Boolean doInBackground(FileUploadTask... fileTasks) {
        try {
            FileUploadTask task = fileTasks[0];

            HttpURLConnection conn = (HttpURLConnection) new URL(task.url).openConnection();
            conn.setRequestMethod(task.method);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", task.contentType);

            // upload the image
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Quality 70 on Android's 0–100 scale; the whole image is buffered in memory
                // first.
                task.image.compress(Bitmap.CompressFormat.JPEG, 70, out);
                byte[] imgData = out.toByteArray();

                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                wr.write(imgData);
                wr.flush();
            } catch (Exception e) {
                // A failed write is only logged, and the status is still read.
                Log.e("ERROR", "Error whilst writing bitmap: " + e.getMessage(), e);
            }

            try
            {
                int resCode = conn.getResponseCode();
                // Only 200 counts as success; any other code, including other 2xx codes, reports
                // failure.
                if (resCode == HttpURLConnection.HTTP_OK) {
                    return true;
                } else {
                    return false;
                }
            }
            finally
            {
                // Releases the connection after the status is read or reading it throws.
                conn.disconnect();
            }
        }
        catch (Exception e)
        {
            // Errors opening the connection or reading the status end here as failure.
            Log.e("ERROR",e.getMessage(),e);
            return false;
        }
    }

    @Override
    protected void onProgressUpdate(Void... values) {

    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (success) {
            if (listener != null) {
                listener.didUploadFile();
            }
        } else {
            if (listener != null) {
                listener.didFailUploadFile();
            }
        }
    }
}
