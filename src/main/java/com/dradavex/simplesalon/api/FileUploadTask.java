package com.dradavex.simplesalon.api;

import android.graphics.Bitmap;

/**
 * Request description read by FileUploader: URL, HTTP method, content type and image.
 */
public class FileUploadTask {
    public String url;
    public String method;
    String contentType;
    public Bitmap image;
}
